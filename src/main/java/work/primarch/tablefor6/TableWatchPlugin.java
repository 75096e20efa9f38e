package work.primarch.tablefor6;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * TableWatchPlugin
 *
 * The bridge the table's screen uses to start and stop TableWatchService.
 *
 * This hands the service the server base, the token the page is signed in with,
 * the one sitting, and the table's name.
 *
 * start() with a sitting of zero, or anything missing, is rejected and nothing
 * is started.
 */
@CapacitorPlugin(name = "TableWatch")
public class TableWatchPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        String base = call.getString("base");
        String token = call.getString("token");
        Integer sitting = call.getInt("sitting");

        // A sitting of zero is refused because the service also reads zero as nothing to watch and
        // would stop at once.
        if (base == null || token == null || sitting == null || sitting == 0) {
            call.reject("A table, a server and a signed-in token are all needed.");
            return;
        }

        Intent go = new Intent(getContext(), TableWatchService.class);
        go.putExtra(TableWatchService.EXTRA_BASE, base);
        go.putExtra(TableWatchService.EXTRA_TOKEN, token);
        go.putExtra(TableWatchService.EXTRA_SITTING, sitting);
        go.putExtra(TableWatchService.EXTRA_NAME, call.getString("name", "your table"));
        // A lastSeen of zero makes the service's first ask a silent baseline. A higher value lets
        // the very first ask notify.
        go.putExtra(TableWatchService.EXTRA_LAST_SEEN, call.getInt("lastSeen", 0));

        try {
            // On Android 8 and later this starts a foreground service, which must call
            // startForeground soon after. The service does so in onStartCommand.
            ContextCompat.startForegroundService(getContext(), go);
        } catch (Exception e) {
            // If Android refuses to start the service, nothing watches, and the page is told so.
            call.reject("Android would not start the watch.");
            return;
        }

        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent go = new Intent(getContext(), TableWatchService.class);
        go.setAction(TableWatchService.ACTION_STOP);
        try {
            getContext().startService(go);
        } catch (Exception ignored) {
            // A failed stop request is ignored.
        }
        call.resolve();
    }
}
