package tech.calnodor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import feed.UpdateFeed;

/** check, apply, setFeedForTest and change events, as a page calls them, against the feed stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final String INVALID = "údaje o nové verzi jsou neplatné";
    private static final String NO_DOWNLOAD = "novou verzi nejde stáhnout";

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

    @Test
    public void checkDownloadsANewerVersionOnce() throws Exception {
        // the signature covers the canonical form: key order and spaces from the server don't matter
        byte[] zip = App.webBuild("1.0.1");
        JSONObject signed = new JSONObject(UpdateFeed.signed(UpdateFeed.manifest("1.0.1", "1.0.0", zip, List.of())));
        List<String> keys = new ArrayList<>();
        signed.keys().forEachRemaining(keys::add);
        Collections.reverse(keys);
        JSONObject reordered = new JSONObject();
        for (String key : keys) reordered.put(key, signed.get(key));
        feed.put("/android/1.0.1.zip", zip);
        feed.put(UpdateFeed.MANIFEST, reordered.toString(2).getBytes(StandardCharsets.UTF_8));
        JSONObject status = app.call("check");

        assertEquals("web", status.getJSONObject("pripraveno").getString("co"));
        assertEquals("1.0.1", status.getJSONObject("pripraveno").getString("verze"));
        assertFalse(status.isNull("posledniKontrola"));
        assertTrue(status.isNull("chyba"));
        assertTrue(new File(app.versionDir("1.0.1"), "index.html").isFile());
        assertTrue(new File(app.versionDir("1.0.1"), "assets/app.js").isFile());

        feed.put("/android/1.0.1.zip", null); // a second download would fail
        status = app.call("check");
        assertTrue(status.isNull("chyba"));
        assertEquals("1.0.1", status.getJSONObject("pripraveno").getString("verze"));
    }

    @Test
    public void applyLoadsTheWaitingVersion() throws Exception {
        assertTrue(app.call("apply").isNull("result"));

        App.publish(feed, "1.0.1");
        app.call("check");
        assertEquals("web", app.call("apply").getString("result"));

        String dir = app.versionDir("1.0.1").getAbsolutePath();
        assertEquals(dir, app.controller.get().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .getString("serverBasePath", null));
        assertEquals(dir, app.served());
        JSONObject status = app.call("getStatus");
        assertEquals("1.0.1", status.getString("verze"));
        assertTrue(status.isNull("pripraveno"));
        assertTrue(app.call("apply").isNull("result"));
    }

    @Test
    public void setFeedForTestWorksInDebugBuildsOnly() throws Exception {
        UpdateFeed other = new UpdateFeed();
        App.publish(other, "1.0.2");
        app.useFeed(other.start(0));
        try {
            assertEquals("1.0.2", app.call("check").getJSONObject("pripraveno").getString("verze"));
        } finally {
            other.stop();
        }
        // url null: back to calnodor_feed, where no feed runs during the tests
        app.call("setFeedForTest", new JSONObject().put("url", JSONObject.NULL));
        assertEquals("server teď není dostupný", app.call("check").getString("chyba"));

        app.controller.get().getApplicationInfo().flags &= ~android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        JSONObject reply = app.send("setFeedForTest", new JSONObject().put("url", "http://localhost:1/"));
        assertFalse(reply.getBoolean("success"));
        assertEquals("only in debug builds", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void changeListenersSeeACheck() throws Exception {
        String listener = app.post("addListener", new JSONObject().put("eventName", "change"));
        App.publish(feed, "1.0.1");
        app.call("check");

        List<JSONObject> events = new ArrayList<>();
        for (JSONObject r : app.replies) {
            if (listener.equals(r.optString("callbackId"))) events.add(r.getJSONObject("data"));
        }
        assertTrue(events.get(0).getBoolean("kontrolaProbiha"));
        JSONObject last = events.get(events.size() - 1);
        assertFalse(last.getBoolean("kontrolaProbiha"));
        assertEquals("1.0.1", last.getJSONObject("pripraveno").getString("verze"));
    }

    /** Checks what feed serves; nothing may become active. @return chyba */
    private Object checkRejected() throws Exception {
        JSONObject status = app.call("check");
        assertTrue(status.isNull("pripraveno"));
        assertFalse(new File(app.versionDir("1.0.1"), "index.html").exists());
        return status.get("chyba");
    }

    private Object checkRejected(Map<String, Object> manifest, byte[] zip) throws Exception {
        feed.publish(manifest, zip);
        return checkRejected();
    }

    @Test
    public void checkRejectsInvalidManifests() throws Exception {
        byte[] zip = App.webBuild("1.0.1");
        Map<String, Object> m = UpdateFeed.manifest("1.0.1", "1.0.0", zip, List.of());
        String signed = UpdateFeed.signed(m);

        feed.put("/android/1.0.1.zip", zip);
        feed.put(UpdateFeed.MANIFEST, signed.replace("\"minShell\":\"1.0.0\"", "\"minShell\":\"0.9.0\"")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(INVALID, checkRejected());

        JSONObject shortSignature = new JSONObject(signed).put("signature", "AAAA");
        feed.put(UpdateFeed.MANIFEST, shortSignature.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(INVALID, checkRejected());

        m.put("channel", "beta");
        assertEquals(INVALID, checkRejected(m, zip));
        m.put("channel", "stable");
        m.put("platform", "ios");
        assertEquals(INVALID, checkRejected(m, zip));
        m.put("platform", "android");
        m.put("version", "v1.0.1");
        assertEquals(INVALID, checkRejected(m, zip));
    }

    @Test
    public void checkRejectsPackagesThatDoNotMatch() throws Exception {
        byte[] zip = App.webBuild("1.0.1");
        Map<String, Object> m = UpdateFeed.manifest("1.0.1", "1.0.0", zip, List.of());
        m.put("size", zip.length - 1);
        assertEquals(NO_DOWNLOAD, checkRejected(m, zip));

        m.put("size", zip.length);
        feed.publish(m, zip);
        byte[] other = zip.clone();
        other[other.length / 2] ^= 1;
        feed.put("/android/1.0.1.zip", other);
        assertEquals(NO_DOWNLOAD, checkRejected());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("index.html"));
            z.write("<div id=\"q-app\"></div>".getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("../1.0.1/index.html"));
            z.write("outside".getBytes(StandardCharsets.UTF_8));
        }
        byte[] escaping = out.toByteArray();
        assertEquals(NO_DOWNLOAD, checkRejected(UpdateFeed.manifest("1.0.1", "1.0.0", escaping, List.of()), escaping));
        assertFalse(new File(app.versionDir("1.0.1.tmp"), "index.html").exists());
    }

    @Test
    public void checkReportsServerFailuresAndSkipsWhatNeedsANewerApp() throws Exception {
        assertEquals("server odpověděl 404", checkRejected());

        feed.stop();
        assertEquals("server teď není dostupný", checkRejected());

        app.useFeed(feed.start(0));
        byte[] zip = App.webBuild("1.0.1");
        assertEquals(JSONObject.NULL, checkRejected(UpdateFeed.manifest("1.0.1", "1.1.0", zip, List.of()), zip));
        assertFalse(app.call("getStatus").isNull("posledniKontrola"));
    }

    @Test
    public void compareOrdersVersions() {
        assertTrue(WebUpdatePlugin.compare("1.0.10", "1.0.9") > 0);
        assertTrue(WebUpdatePlugin.compare("1.0.2", "1.0.2-rc") > 0);
        assertTrue(WebUpdatePlugin.compare("1.0.2-alpha", "1.0.2-beta") < 0);
        assertTrue(WebUpdatePlugin.compare("v2.0.0", "1.0.0") < 0);
    }
}
