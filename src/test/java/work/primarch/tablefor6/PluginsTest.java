package work.primarch.tablefor6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    @Test
    public void theAppOpensWithBothPlugins() {
        Page page = new Page();
        assertNotNull(page.activity.getBridge().getPlugin("TableWatch"));
        assertNotNull(page.activity.getBridge().getPlugin("KeepAwake"));
    }
}
