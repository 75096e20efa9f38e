/*
 * Runs TableWatchService against an HttpServer on a free loopback port. Each test sets the
 * server's answers per path, and the server records every request path with its Authorization
 * header. watch() starts the service as the app does, with a page call followed by Page.android.
 * Tests then either poll with waitFor for the first request or notice, or call the private read
 * method directly by reflection with a parsed body. notices shadows the notification manager, so
 * the checks cover both the ongoing notice and the table-talk notice posted under Page.TALK.
 */
package work.primarch.tablefor6;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** The watch as Android runs it, against a table server inside the test. */
@RunWith(RobolectricTestRunner.class)
public class TableWatchServiceTest {

    private final Page page = new Page();
    private final ShadowNotificationManager notices =
            shadowOf(page.activity.getSystemService(NotificationManager.class));
    /** Each sitting's path and the answer to it: a status code, a space, then the body. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * The server's handler threads write these while the test thread reads them, which is why
     * concurrent collections are used.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which watch() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path without an answer gets "404 {}".
            String answer = answers.getOrDefault(exchange.getRequestURI().getPath(), "404 {}");
            // The answer "200 {...}" splits into status 200 from its first three characters and
            // the body from index 4, so a status must be exactly three digits.
            byte[] body = answer.substring(4).getBytes(UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // An entry is recorded only after the answer is sent, so a non-empty list means the
            // service has had its reply.
            asked.add(exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization"));
        });
        server.start();
    }

    @After
    public void close() {
        server.stop(0);
    }

    private static String sitting(String status, String messages) {
        // message() leaves a trailing comma that this strips, so joined messages form a valid
        // array; an empty string gives [].
        return "200 {\"sitting\":{\"status\":\"" + status + "\"},\"messages\":["
                + messages.replaceAll(",$", "") + "]}";
    }

    private static String message(int id, String kind, boolean isYou) {
        return "{\"id\":" + id + ",\"kind\":\"" + kind + "\",\"is_you\":" + isYou
                + ",\"text\":\"pass the salt\"},";
    }

    /** The page starts the watch, and Android runs the service it asked for. */
    private ServiceController<TableWatchService> watch(int sitting, int lastSeen) throws Exception {
        // The port comes from the bound server because it was chosen at random.
        page.call("TableWatch", "start", new JSONObject()
                .put("base", "http://127.0.0.1:" + server.getAddress().getPort())
                .put("token", "ann").put("sitting", sitting).put("name", "Table six")
                .put("lastSeen", lastSeen).toString());
        // Passing null makes every watch() build a separate service, which the four-service test
        // relies on.
        return page.android(null);
    }

    /** Waits for as long as the service's first ask (2 s) needs, and a little more. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 40 waits of 100 ms, about 4 s; it returns quietly when time runs out, and the
        // assertions that follow decide.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) Thread.sleep(100);
    }

    private String talk() {
        Notification n = notices.getNotification(Page.TALK);
        // Null while no table-talk notice has been posted.
        return n == null ? null : n.extras.getCharSequence(EXTRA_TEXT).toString();
    }

    @Test
    public void theWatchTellsOfNewsInFixedWords() throws Exception {
        // With lastSeen 40, message 41 from another person counts as news.
        answers.put("/sittings/6", sitting("open", message(41, "chat", false)));
        ServiceController<TableWatchService> service = watch(6, 40);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("At Table six", ongoing.extras.getString(EXTRA_TITLE));
        assertEquals("Stop watching", ongoing.actions[0].title.toString());
        assertEquals(MainActivity.class.getName(), shadowOf(ongoing.contentIntent)
                .getSavedIntent().getComponent().getClassName());

        waitFor(() -> talk() != null);
        // The first request asks for the sitting's path and carries the token as a Bearer header.
        assertEquals("/sittings/6 Bearer ann", asked.get(0));
        Notification n = notices.getNotification(Page.TALK);
        assertEquals("table-talk", n.getChannelId());
        assertEquals("Table six", n.extras.getString(EXTRA_TITLE));
        assertEquals("Somebody said something", talk());
        service.destroy();
    }

    @Test
    public void theFirstAnswerIsOnlyABaselineWhenNothingWasSeen() throws Exception {
        answers.put("/sittings/6", sitting("open", message(41, "chat", false)));
        ServiceController<TableWatchService> service = watch(6, 0);
        // It waits for the first request and then 500 ms more, time for a notice to appear if one
        // were coming.
        waitFor(() -> !asked.isEmpty());
        Thread.sleep(500);
        assertNull(talk());
        service.destroy();
    }

    @Test
    public void countsOnlyNewLinesAndArrivalsFromOthersAndNeverSaysWhat() throws Exception {
        // Polls get 500, so the table-talk notices checked here come from the direct read calls.
        answers.put("/sittings/6", "500 {}");
        ServiceController<TableWatchService> service = watch(6, 40);
        // read is private and takes the parsed body, so it is reached by reflection.
        Method read = TableWatchService.class.getDeclaredMethod("read", JSONObject.class);
        read.setAccessible(true);
        // Traced with lastSeen 40: 40 is not new, 41 chat counts, 42 is the person's own, 43 is an
        // arrival and 44 reaction is not counted, giving one line and one arrival. After that, 45
        // toast alone is said as "Somebody said something", 46 recommend and 47 chat make two
        // lines, and 49 and 50 are two arrivals.
        String[][] told = {
            {message(40, "chat", false) + message(41, "chat", false) + message(42, "chat", true)
                    + message(43, "arrival", false) + message(44, "reaction", false),
                "1 new line, and somebody sat down"},
            {message(45, "toast", false), "Somebody said something"},
            {message(46, "recommend", false) + message(47, "chat", false), "2 new lines"},
            {message(48, "arrival", false), "Somebody sat down"},
            {message(49, "arrival", false) + message(50, "arrival", false), "2 people sat down"},
        };
        for (String[] news : told) {
            // substring(4) drops the "200 " status prefix, leaving the JSON body.
            read.invoke(service.get(), new JSONObject(sitting("open", news[0]).substring(4)));
            assertEquals(news[1], talk());
        }
        // Nothing new leaves the notice as it was, and a newer notice replaced each older one.
        Notification last = notices.getNotification(Page.TALK);
        // Repeating the batch with 49 and 50 brings nothing newer than 50, so the notice object
        // must stay the same.
        read.invoke(service.get(), new JSONObject(sitting("open", told[4][0]).substring(4)));
        assertSame(last, notices.getNotification(Page.TALK));
        // Only two notices remain, so each table-talk notice replaced the last one under the same
        // id instead of piling up.
        assertEquals(2, notices.size());
        assertFalse(last.extras.toString().contains("pass the salt"));
        service.destroy();
    }

    @Test
    public void aClosedSittingEndsTheWatch() throws Exception {
        answers.put("/sittings/6", sitting("closed", ""));
        ServiceController<TableWatchService> service = watch(6, 40);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, notices.size());
    }

    @Test
    public void onlySignedOutRemovedOrGoneEndsTheWatch() throws Exception {
        // Sitting 1 gets 401, 3 gets 403, 4 has no answer and so gets 404, and 5 gets 500.
        answers.put("/sittings/1", "401 {}");
        answers.put("/sittings/3", "403 {}");
        answers.put("/sittings/5", "500 {}");
        ServiceController<?>[] services = {watch(1, 40), watch(3, 40), watch(4, 40), watch(5, 40)};
        // Waits until each of the four services has been answered once.
        waitFor(() -> asked.size() == services.length);
        Thread.sleep(500);
        for (int i = 0; i < services.length; i++) {
            // Only the first three stop themselves, and the recorded requests are printed if that
            // fails; the one still running is destroyed below.
            assertEquals(asked.toString(), i < 3,
                    shadowOf((TableWatchService) services[i].get()).isStoppedBySelf());
        }
        services[3].destroy();
    }

    @Test
    public void stopFromThePageEndsTheWatchAndItsNotices() throws Exception {
        answers.put("/sittings/6", sitting("open", message(41, "chat", false)));
        ServiceController<TableWatchService> service = watch(6, 40);
        waitFor(() -> talk() != null);
        assertTrue(page.call("TableWatch", "stop", "{}").getBoolean("success"));
        // The stop call only queues an intent, and page.android delivers it to the running
        // service.
        page.android(service);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, notices.size());
    }

    @Test
    public void theNoticeButtonAndARestartWithoutIntentEndTheWatch() throws Exception {
        ServiceController<TableWatchService> tapped = watch(6, 40);
        page.tapStopWatching(tapped);
        assertTrue(shadowOf(tapped.get()).isStoppedBySelf());

        ServiceController<TableWatchService> restarted = watch(6, 40);
        // A null intent, as on a restart that carries none, also makes the service stop itself.
        restarted.get().onStartCommand(null, 0, 2);
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
    }
}
