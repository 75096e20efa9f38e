package work.primarch.tablefor6;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TableWatchService
 *
 * A foreground service that, while the person is away from the table, asks the
 * server on a fixed schedule: "Is there anything new at my table?"
 *
 * THE PRIVACY INVARIANT this file must not break: the notification only says
 * that something is there.  Never what is said.  The notification's words are
 * fixed.
 *
 * We ask for the same sitting the page already holds, with the same bearer
 * token.
 */
public class TableWatchService extends Service {

    private static final String CHANNEL_WATCHING = "at-a-table";
    private static final String CHANNEL_TALK = "table-talk";

    // The notice that exists only because the foreground service must keep
    // existing while we watch.  Silent and low.
    private static final int NOTICE_WATCHING = 7001;
    private static final int NOTICE_TALK = 7002;

    private static final long EVERY_SECONDS = 25L;

    public static final String ACTION_STOP = "work.primarch.tablefor6.STOP_WATCHING";
    public static final String EXTRA_BASE = "base";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SITTING = "sitting";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_LAST_SEEN = "lastSeen";

    private ScheduledExecutorService clock;
    private PowerManager.WakeLock wakeLock;

    // Set by each start on the main thread and read by the passes on the clock's thread.
    private volatile String base = "";
    private volatile String token = "";
    private volatile int sittingId = 0;
    private String tableName = "your table";
    private int lastSeen = 0;
    private int lastStart;

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        lastStart = startId;
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            // Either a restart without an intent, or an explicit stop.
            // Both end the same way: stop watching, and put the notice away.
            stopWatching();
            return START_NOT_STICKY;
        }

        base = intent.getStringExtra(EXTRA_BASE);
        token = intent.getStringExtra(EXTRA_TOKEN);
        sittingId = intent.getIntExtra(EXTRA_SITTING, 0);
        lastSeen = intent.getIntExtra(EXTRA_LAST_SEEN, 0);
        String nameHeard = intent.getStringExtra(EXTRA_NAME);
        if (nameHeard != null && !nameHeard.isEmpty()) tableName = nameHeard;

        if (base == null || token == null || sittingId == 0) {
            // Nothing at all to watch.
            stopWatching();
            return START_NOT_STICKY;
        }

        ensureChannels();
        startInForeground();
        begin();

        // If the system restarts a sticky service, it passes a null intent, and the first branch
        // treats that as a stop.
        return START_STICKY;
    }

    private void startInForeground() {
        Notification notice = new NotificationCompat.Builder(this, CHANNEL_WATCHING)
                .setContentTitle("At " + tableName)
                .setContentText("Watching for what is said. Tap to come back to the table.")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(openTheApp())
                .addAction(0, "Stop watching", stopItself())
                .build();

        // From API 34, startForeground is given a foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                    NOTICE_WATCHING,
                    notice,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTICE_WATCHING, notice);
        }
    }

    private void begin() {
        // A repeated start updates base, token, sitting and name, and each pass reads them afresh.
        // The one running schedule is kept.
        if (clock != null) return;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // Held only for the moment of the ask, re-armed every pass below.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tablefor6:watching");
        }

        clock = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, each ask starts 25 seconds after the last one ended, so asks on the
        // single thread never overlap. The first ask comes after 2 seconds.
        clock.scheduleWithFixedDelay(this::look, 2, EVERY_SECONDS, TimeUnit.SECONDS);
    }

    private void look() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            // The 30-second timeout outlasts the 12-second connect and read limits together, so
            // one ask cannot hold the lock without end. The finally block releases it sooner.
            wakeLock.acquire(30_000);
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base + "/sittings/" + sittingId).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setConnectTimeout(12_000);
            conn.setReadTimeout(12_000);

            int code = conn.getResponseCode();
            if (code == 401 || code == 403 || code == 404) {
                // Signed out, removed from the table, or the sitting is gone.
                // Ask no further.
                stopWatching();
                return;
            }
            // Any other status, such as 500, leaves the watch running, and the next tick asks
            // again.
            if (code != 200) return;

            StringBuilder body = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) body.append(line);
            }
            read(new JSONObject(body.toString()));

        } catch (Exception e) {
            // A failed ask is simply tried again on the next tick.
        } finally {
            if (conn != null) conn.disconnect();
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        }
    }

    private synchronized void read(JSONObject data) throws Exception {
        // A closed sitting ends the watch.
        JSONObject sitting = data.optJSONObject("sitting");
        if (sitting != null && "closed".equals(sitting.optString("status"))) {
            stopWatching();
            return;
        }

        JSONArray messages = data.optJSONArray("messages");
        if (messages == null) return;

        // Example: lastSeen 40 and ids 41 (chat from another), 42 (is_you) and 43 (arrival) give
        // fresh 1 and arrivals 1, and lastSeen becomes 43.
        int fresh = 0;
        int arrivals = 0;
        int highest = lastSeen;

        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;

            // A missing id reads as 0, so that message is never news once lastSeen is above zero.
            // Kinds other than the four listed raise highest but count in neither total.
            int id = m.optInt("id");
            if (id > highest) highest = id;

            // The person's own messages are not news.  Nor is anything seen
            // already.  Both still raise the highest id seen.
            if (id <= lastSeen) continue;
            if (m.optBoolean("is_you")) continue;

            String kind = m.optString("kind");
            if ("arrival".equals(kind)) {
                arrivals++;
            } else if ("chat".equals(kind) || "recommend".equals(kind) || "toast".equals(kind)) {
                fresh++;
            }
        }

        // A lastSeen of zero marks the first look. If no id above zero has been seen yet, the next
        // pass counts as first again.
        boolean firstLook = (lastSeen == 0);
        lastSeen = highest;

        // The first ask only tells us where the table stands.  No notice.
        if (firstLook) return;
        if (fresh == 0 && arrivals == 0) return;

        tell(fresh, arrivals);
    }

    /**
     * Say that something is there, never what was said.
     */
    private void tell(int words, int arrivals) {
        String said;
        if (words > 0 && arrivals > 0) {
            // Any count of arrivals above zero reads "somebody sat down" here. Example: 2 lines
            // and 3 arrivals give "2 new lines, and somebody sat down".
            said = words + (words == 1 ? " new line" : " new lines") + ", and somebody sat down";
        } else if (words > 0) {
            said = words == 1 ? "Somebody said something" : words + " new lines";
        } else {
            said = arrivals == 1 ? "Somebody sat down" : arrivals + " people sat down";
        }

        // Only counts and the table name reach this text, because message bodies are never read.
        // Reusing NOTICE_TALK replaces the earlier notice instead of adding another.
        Notification n = new NotificationCompat.Builder(this, CHANNEL_TALK)
                .setContentTitle(tableName)
                .setContentText(said)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(openTheApp())
                .build();

        try {
            NotificationManagerCompat.from(this).notify(NOTICE_TALK, n);
        } catch (SecurityException ignored) {
            // Notifications withheld: we still watch, we simply cannot be heard.
        }
    }

    private PendingIntent openTheApp() {
        Intent go = new Intent(this, MainActivity.class);
        go.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request codes 0 and 1 keep this intent and the stop intent apart.
        return PendingIntent.getActivity(this, 0, go,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent stopItself() {
        Intent go = new Intent(this, TableWatchService.class);
        go.setAction(ACTION_STOP);
        return PendingIntent.getService(this, 1, go,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void ensureChannels() {
        // Channels exist only from API 26, and earlier versions ignore the channel id. Creating a
        // channel that already exists keeps the user's own settings for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        NotificationChannel watching = new NotificationChannel(
                CHANNEL_WATCHING, "While you are at a table", NotificationManager.IMPORTANCE_LOW);
        watching.setDescription(
                "The notice Android shows while the app is watching your table for you.");
        watching.setShowBadge(false);
        nm.createNotificationChannel(watching);

        NotificationChannel talk = new NotificationChannel(
                CHANNEL_TALK, "Somebody spoke", NotificationManager.IMPORTANCE_DEFAULT);
        talk.setDescription(
                "That there is something new at your table — never what was said.");
        nm.createNotificationChannel(talk);
    }

    private synchronized void stopWatching() {
        if (clock != null) {
            clock.shutdownNow();
            clock = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();

        // Drop our own notices and let the Service fall, unless a newer start has come in.
        stopForeground(true);
        NotificationManagerCompat.from(this).cancel(NOTICE_TALK);
        stopSelf(lastStart);
    }

    @Override
    public void onDestroy() {
        stopWatching();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
