/*
 * Stands in for the page and for Android in tests. The constructor opens MainActivity behind a
 * faked WebView package. call() posts a plugin message through the bridge's JavaScript interface
 * and reads the answer back from the last JavaScript the bridge evaluated. android() and
 * tapStopWatching() deliver intents to TableWatchService through a ServiceController. callbackId
 * and startId keep counting for the Page's life, so every message and start command gets a new id.
 * An intent only reaches the service once call() has queued it and android() is then called.
 */
package work.primarch.tablefor6;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The two parts that aren't the app's, played on Robolectric: the page, which sends plugin calls to
 * the bridge exactly as it does in the WebView, and Android, which runs the service it is asked to.
 */
public class Page {

    /** Robolectric has no WebView provider behind this; Capacitor only hands it a client. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        /**
         * Replaces the static factory, so Capacitor gets an instance that has no worker settings
         * and ignores the client it is handed.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** The id under which the service posts its table-talk notice. */
    static final int TALK = 7002;

    final MainActivity activity;
    final WebView webView;
    /**
     * Pre-incremented, so the first call carries callbackId "1".
     */
    private int callbackId = 0;
    /**
     * Pre-incremented in both android() and tapStopWatching(), so start ids run 1, 2, 3 across
     * both.
     */
    private int startId = 0;

    Page() {
        // Capacitor checks the WebView's major version before it loads the page.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        // From here on, ShadowWebView reports this package as the current WebView.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist before the tests touch them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Sends one plugin call and returns what the page is answered: success, data or error. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        // The shadow keeps every interface added to the WebView, and the bridge's handler is found
        // under the name "androidBridge".
        MessageHandler androidBridge =
                (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        androidBridge.postMessage(new JSONObject().put("type", "message")
                .put("callbackId", String.valueOf(++callbackId)).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        // Plugin methods run on the bridge's own thread, then answer through the main thread.
        CountDownLatch done = new CountDownLatch(1);
        // This task queues behind the call's work on the bridge thread, so the latch opens only
        // after the plugin method has run.
        activity.getBridge().execute(done::countDown);
        // After 5 seconds the wait gives up without failing, and the answer read below is then
        // whatever was evaluated last.
        done.await(5, SECONDS);
        // Draining the main looper makes the bridge evaluate its answer into the WebView.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Keeps the text between the first '(' and the last ')'; a script of the form
        // x({"success":true}) yields {"success":true}.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    boolean screenKeptOn() {
        return (activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Hands the service the next intent the app started, creating it where none runs yet. */
    ServiceController<TableWatchService> android(ServiceController<TableWatchService> running) {
        // getNextStartedService removes the intent from the queue, so each start is delivered
        // once.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        if (intent == null) return running;
        // The service is created only once; later intents reach the same instance, as they do when
        // a service is already running.
        if (running == null) running = Robolectric.buildService(TableWatchService.class).create();
        return running.withIntent(intent).startCommand(0, ++startId);
    }

    /** The person taps "Stop watching" on the ongoing notice. */
    void tapStopWatching(ServiceController<TableWatchService> running) {
        // Requires a running service whose last foreground notice has at least one action. The
        // saved intent of that action's PendingIntent is sent as a new start command.
        Intent stop = shadowOf(shadowOf(running.get()).getLastForegroundNotification()
                .actions[0].actionIntent).getSavedIntent();
        running.withIntent(stop).startCommand(0, ++startId);
    }
}
