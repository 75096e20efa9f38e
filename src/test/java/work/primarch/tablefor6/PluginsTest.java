/*
 * Checks both plugins along the path the page uses. Each test gets a fresh Page, sends plugin
 * calls and then inspects the answer JSON, the window's keep-screen-on flag or the queue of
 * services the app started.
 */
package work.primarch.tablefor6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * JUnit creates a new instance for each test, so every test opens its own activity with fresh
     * call ids.
     */
    private final Page page = new Page();

    @Test
    public void theAppOpensWithBothPlugins() {
        assertNotNull(page.activity.getBridge().getPlugin("TableWatch"));
        assertNotNull(page.activity.getBridge().getPlugin("KeepAwake"));
    }

    @Test
    public void keepAwakeKeepsTheScreenOn() throws Exception {
        assertTrue(page.call("KeepAwake", "keepAwake", "{}").getBoolean("success"));
        assertTrue(page.screenKeptOn());
    }

    @Test
    public void allowSleepLetsTheScreenSleep() throws Exception {
        page.call("KeepAwake", "keepAwake", "{}");
        // keepAwake runs first, so allowSleep has to clear a flag that is actually set.
        assertTrue(page.call("KeepAwake", "allowSleep", "{}").getBoolean("success"));
        assertFalse(page.screenKeptOn());
    }

    @Test
    public void startRunsTheWatchInTheForeground() throws Exception {
        JSONObject answer = page.call("TableWatch", "start",
                "{\"base\":\"http://127.0.0.1:9\",\"token\":\"ann\",\"sitting\":6}");
        assertTrue(answer.getBoolean("success"));
        // peek leaves the intent queued, so page.android can still deliver it below.
        Intent started = shadowOf(page.activity.getApplication()).peekNextStartedService();
        assertEquals("http://127.0.0.1:9", started.getStringExtra(TableWatchService.EXTRA_BASE));
        assertEquals("ann", started.getStringExtra(TableWatchService.EXTRA_TOKEN));
        assertEquals(6, started.getIntExtra(TableWatchService.EXTRA_SITTING, 0));
        // No lastSeen was sent, and it arrives as 0; the default of -1 would show that the extra
        // was missing altogether.
        assertEquals(0, started.getIntExtra(TableWatchService.EXTRA_LAST_SEEN, -1));
        // page.android(null) creates the service and hands it the queued intent. With no "name" in
        // the options, the title says "At your table".
        Notification ongoing = shadowOf(page.android(null).get()).getLastForegroundNotification();
        assertEquals("At your table", ongoing.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void startRejectsAMissingValueOrSittingZero() throws Exception {
        // The first options have no token and the second have sitting 0; both get the same
        // rejection message.
        for (String options : new String[] {
                "{\"base\":\"http://127.0.0.1:9\",\"sitting\":6}",
                "{\"base\":\"http://127.0.0.1:9\",\"token\":\"ann\",\"sitting\":0}"}) {
            JSONObject answer = page.call("TableWatch", "start", options);
            assertFalse(answer.getBoolean("success"));
            assertEquals("A table, a server and a signed-in token are all needed.",
                    answer.getJSONObject("error").getString("message"));
        }
        // A rejected call leaves nothing in the queue of started services.
        assertNull(shadowOf(page.activity.getApplication()).getNextStartedService());
    }
}
