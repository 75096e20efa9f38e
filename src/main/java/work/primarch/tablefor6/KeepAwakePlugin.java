package work.primarch.tablefor6;

import android.app.Activity;
import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * KeepAwakePlugin
 *
 * A tiny bridge to the Android window flag that keeps the screen from sleeping.
 *
 * FLAG_KEEP_SCREEN_ON must be set and cleared on the UI thread, hence runOnUiThread.
 * If the activity is not yet ready the call is simply dropped, never thrown.
 */
@CapacitorPlugin(name = "KeepAwake")
public class KeepAwakePlugin extends Plugin {

    /**
     * The flag stays on until allowSleep clears it.
     */
    @PluginMethod
    public void keepAwake(PluginCall call) {
        setFlag(true);
        call.resolve();
    }

    @PluginMethod
    public void allowSleep(PluginCall call) {
        setFlag(false);
        call.resolve();
    }

    /**
     * Without an activity nothing changes, yet both calls still resolve, so the page cannot tell
     * that the flag was not set.
     */
    private void setFlag(boolean on) {
        Activity act = getActivity();
        if (act == null) return;
        act.runOnUiThread(() -> {
            if (on) {
                act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }
}
