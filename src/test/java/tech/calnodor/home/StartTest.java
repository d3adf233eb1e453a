package tech.calnodor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsWithThePluginAndAnswersGetStatus() throws Exception {
        App app = new App();
        JSONObject status = app.call("getStatus");

        assertEquals("1.0.0", status.getString("verze"));
        assertEquals("1.0.0", status.getString("verzeAplikace"));
        assertEquals("stable", status.getString("kanal"));
        assertTrue(status.isNull("pripraveno"));
        assertTrue(status.isNull("stahuje"));
        assertTrue(status.isNull("chyba"));
        assertFalse(status.getBoolean("kontrolaProbiha"));
        assertEquals("public", app.served());
    }
}
