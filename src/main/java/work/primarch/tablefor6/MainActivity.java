package work.primarch.tablefor6;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * MainActivity
 *
 * The app's own plugins are registered explicitly, here, before super.onCreate.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These are registered before super.onCreate so the bridge it builds already knows both
        // plugins.
        registerPlugin(TableWatchPlugin.class);
        registerPlugin(KeepAwakePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
