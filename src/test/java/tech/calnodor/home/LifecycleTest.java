package tech.calnodor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.ValueCallback;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import feed.UpdateFeed;

/** Start, automatic checks, background apply, render watchdog and revocation, as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    private final UpdateFeed feed = new UpdateFeed();
    private App app;

    @Before
    public void setUp() throws Exception {
        app = new App();
        app.useFeed(feed.start(0));
    }

    @After
    public void tearDown() {
        feed.stop();
    }

    private String verze() throws Exception {
        return app.call("getStatus").getString("verze");
    }

    private JSONObject pripraveno() throws Exception {
        return app.call("getStatus").optJSONObject("pripraveno");
    }

    /** The answers of the page to the plug-in's render checks, one a second. */
    @SuppressWarnings("unchecked")
    private void answerRenderChecks(String answer, int times) {
        for (int i = 0; i < times; i++) {
            app.advance(Duration.ofSeconds(1));
            String js = shadowOf(app.webView).getLastEvaluatedJavascript();
            assertTrue(js, js.contains("getElementById('q-app')"));
            ((ValueCallback<String>) shadowOf(app.webView).getLastEvaluatedJavascriptCallback()).onReceiveValue(answer);
            app.settle();
        }
    }

    @Test
    public void startServesTheDownloadedVersionForTwoUnconfirmedStarts() throws Exception {
        App.publish(feed, "1.0.1");
        app.call("check");

        for (int start = 1; start <= 2; start++) {
            app.restart();
            assertEquals(app.versionDir("1.0.1").getAbsolutePath(), app.served());
            assertEquals("1.0.1", verze());
        }
        app.restart();
        assertEquals("public", app.served());
        assertEquals("1.0.0", verze());
        assertEquals("", app.controller.get().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .getString("serverBasePath", null));
    }

    @Test
    public void startUnderAnotherAppVersionDropsDownloadedVersions() throws Exception {
        App.publish(feed, "1.0.1");
        app.call("check");

        shadowOf(app.controller.get().getPackageManager())
                .getInternalMutablePackageInfo(app.controller.get().getPackageName()).versionName = "1.0.5";
        app.restart();
        assertEquals("public", app.served());
        assertEquals("1.0.5", verze());
        assertFalse(app.versionDir("1.0.1").exists());
    }

    @Test
    public void checksRunFiveSecondsAfterStartThenHourly() throws Exception {
        App.publish(feed, "1.0.1");
        app.advance(Duration.ofMillis(4_900));
        assertTrue(app.call("getStatus").isNull("posledniKontrola"));
        app.advance(Duration.ofMillis(100));
        assertEquals("1.0.1", pripraveno().getString("verze"));

        App.publish(feed, "1.0.2");
        app.advance(Duration.ofMinutes(59));
        assertEquals("1.0.1", pripraveno().getString("verze"));
        app.advance(Duration.ofMinutes(1));
        assertEquals("1.0.2", pripraveno().getString("verze"));
    }

    @Test
    public void resumeChecksAMinuteAfterStartWhenTheLastCheckIsAnHourOld() throws Exception {
        app.controller.pause().resume();
        app.settle();
        assertTrue(app.call("getStatus").isNull("chyba")); // no check yet

        app.advance(Duration.ofSeconds(61)); // the 5 s check finds no manifest and stores no time
        App.publish(feed, "1.0.1");
        app.controller.pause().resume();
        app.settle();
        assertEquals("1.0.1", pripraveno().getString("verze"));

        App.publish(feed, "1.0.2");
        app.controller.pause().resume();
        app.settle();
        assertEquals("1.0.1", pripraveno().getString("verze"));
    }

    @Test
    public void goingToTheBackgroundLoadsTheWaitingVersion() throws Exception {
        App.publish(feed, "1.0.1");
        app.call("check");
        app.controller.pause().stop();
        app.settle();
        assertEquals(app.versionDir("1.0.1").getAbsolutePath(), app.served());
        assertEquals("1.0.1", verze());
    }

    @Test
    public void aDownloadThatEndsInTheBackgroundIsLoadedAtOnce() throws Exception {
        App.publish(feed, "1.0.1");
        app.controller.pause().stop();
        app.advance(Duration.ofSeconds(5));
        assertEquals(app.versionDir("1.0.1").getAbsolutePath(), app.served());
        assertEquals("1.0.1", verze());
    }

    @Test
    public void aRenderConfirmsTheLoadedVersion() throws Exception {
        App.publish(feed, "1.0.1");
        app.call("check");
        app.call("apply");
        assertTrue(app.call("getStatus").isNull("posledniAktualizace"));

        answerRenderChecks("true", 1);
        assertFalse(app.call("getStatus").isNull("posledniAktualizace"));
        for (int start = 1; start <= 3; start++) {
            app.restart();
            assertEquals("1.0.1", verze());
        }
    }

    @Test
    public void aVersionThatDoesNotRenderIn30SecondsIsDisabled() throws Exception {
        App.publish(feed, "1.0.1");
        app.call("check");
        app.call("apply");

        answerRenderChecks("false", 29);
        assertEquals("1.0.1", verze());
        answerRenderChecks("null", 1);
        assertEquals("public", app.served());
        assertEquals("1.0.0", verze());

        app.call("check"); // a disabled version is not downloaded again
        assertEquals(null, pripraveno());
    }

    @Test
    public void aRevokedRunningVersionGivesWayToTheBundledWeb() throws Exception {
        App.publish(feed, "1.0.1");
        app.call("check");
        app.call("apply");

        App.publish(feed, "1.0.1", "1.0.1");
        app.call("check");
        assertEquals("public", app.served());
        assertEquals("1.0.0", verze());

        App.publish(feed, "1.0.1");
        app.call("check");
        assertEquals(null, pripraveno());
        app.restart();
        assertEquals("1.0.0", verze());
    }
}
