/*
 * Drives the app by hand on Robolectric: each step from the "calls" property is sent through Page
 * as a plugin call, delivered as a tap on the ongoing notice's action, or used to poll for some
 * seconds. After every step look() prints any new ongoing or table-talk notice. Once the service
 * has stopped itself, look() destroys it and drops the controller, which also ends a running watch
 * loop. The controller is the shared state: Page.android creates it from the first start intent,
 * and later steps reuse it.
 */
package work.primarch.tablefor6;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/**
 * The app's start on Robolectric, left out of the tests: opens MainActivity and runs the steps in
 * the property "calls", separated by ";", printing what the page and the person would see. A step
 * is a page's call ("KeepAwake.keepAwake", "TableWatch.start {...}", "TableWatch.stop"), the
 * notice's "Stop watching", or "watch SECONDS".
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Page page = new Page();
    private ServiceController<TableWatchService> service;
    private Notification ongoing;
    private Notification told;

    @Test
    public void start() throws Exception {
        for (String step : System.getProperty("calls", "").split(";")) {
            step = step.trim();
            String[] words = step.split(" ", 2);
            // A step without options sends an empty JSON object, so "TableWatch.stop" sends {};
            // for "watch 30" the options are "30".
            String options = words.length > 1 ? words[1] : "{}";
            if (words[0].equals("watch")) {
                // For "watch 30" the loop polls until 30 000 ms from now.
                long end = System.currentTimeMillis() + 1000L * Integer.parseInt(options);
                // The loop ends early once look() has dropped a stopped service, and it never runs
                // when no service was started.
                while (service != null && System.currentTimeMillis() < end) {
                    Thread.sleep(200);
                    look();
                }
            } else if (step.equals("Stop watching")) {
                // Without a running service there is no notice to tap, so the step does nothing.
                if (service != null) page.tapStopWatching(service);
            } else {
                // The dot is escaped because split takes a regex; "TableWatch.start" gives plugin
                // "TableWatch" and method "start".
                String[] call = words[0].split("\\.");
                JSONObject answer = page.call(call[0], call[1], options);
                System.out.println(step + " -> " + (answer.getBoolean("success")
                        ? "resolved" : "rejected: " + answer.getJSONObject("error").get("message")));
                System.out.println("Screen kept on: " + page.screenKeptOn());
                // This must follow the call so that the intent the plugin just started reaches the
                // service; it returns the same controller when nothing was started.
                service = page.android(service);
            }
            look();
        }
    }

    /** Prints each notice as it comes, and the service's stop. */
    private void look() {
        if (service == null) return;
        ShadowService shadow = shadowOf(service.get());
        // The comparison is by identity, so each notice prints once; the assignment inside the
        // condition also records a null notice without printing it.
        if (shadow.getLastForegroundNotification() != ongoing
                && (ongoing = shadow.getLastForegroundNotification()) != null) {
            System.out.println("Ongoing notice: " + ongoing.extras.get(EXTRA_TITLE) + ", "
                    + ongoing.extras.get(EXTRA_TEXT) + " [" + ongoing.actions[0].title + "]");
        }
        Notification n = shadowOf(page.activity.getSystemService(NotificationManager.class))
                .getNotification(Page.TALK);
        if (n != null && n != told) {
            told = n;
            System.out.println("Notice on table-talk: " + n.extras.get(EXTRA_TITLE) + ": "
                    + n.extras.get(EXTRA_TEXT));
        }
        // Destroying and nulling the controller lets later steps and the watch loop see no
        // service, and the next start builds a fresh one.
        if (shadow.isStoppedBySelf()) {
            System.out.println("The watch stopped.");
            service.destroy();
            service = null;
        }
    }
}
