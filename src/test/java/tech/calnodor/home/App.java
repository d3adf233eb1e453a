package tech.calnodor.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import feed.UpdateFeed;

/**
 * Runs the app under Robolectric as Android starts it, and talks to it as a page does: calls through
 * Capacitor's androidBridge, replies and events from window.Capacitor.fromNative.
 */
final class App {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    ActivityController<MainActivity> controller;
    WebView webView;
    /** Every reply and event that reached the page, in order. */
    final List<JSONObject> replies = new ArrayList<>();
    private String lastScript;
    private int nextId;

    App() {
        start();
    }

    private void start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        lastScript = null;
        settle();
    }

    /** Ends this start of the app and starts it anew. */
    void restart() {
        controller.pause().stop().destroy();
        start();
    }

    WebUpdatePlugin plugin() {
        return (WebUpdatePlugin) controller.get().getBridge().getPlugin("WebUpdate").getInstance();
    }

    /** Where the plug-in unpacks version. */
    File versionDir(String version) {
        return new File(controller.get().getFilesDir(), "web-update/" + version);
    }

    /** The folder Capacitor serves from now. */
    String served() {
        return controller.get().getBridge().getServerBasePath();
    }

    /** Makes the app a debug build (only this call sets it) and points it at feed. */
    void useFeed(String feed) throws Exception {
        controller.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        call("setFeedForTest", new JSONObject().put("url", feed));
    }

    /** Sends a page's call; @return its callback id. */
    String post(String method, JSONObject options) throws Exception {
        String id = String.valueOf(++nextId);
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", "WebUpdate")
                .put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** A page's call and the reply to it. */
    JSONObject send(String method, JSONObject options) throws Exception {
        String id = post(method, options);
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            settle();
            for (JSONObject r : replies) {
                if (id.equals(r.optString("callbackId"))) return r;
            }
            assertTrue("no reply to " + method, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** A page's call that must succeed; @return the data it resolved with. */
    JSONObject call(String method, JSONObject options) throws Exception {
        JSONObject reply = send(method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    JSONObject call(String method) throws Exception {
        return call(method, new JSONObject());
    }

    /** Lets time pass on Robolectric's clock, then lets the app finish what that started. */
    void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /** Runs what the plug-in's threads and the main thread have to do now. */
    void settle() {
        try {
            Field worker = WebUpdatePlugin.class.getDeclaredField("worker");
            worker.setAccessible(true);
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            for (int i = 0; i < 3; i++) {
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper.getThread().getName().equals("CapacitorPlugins") && looper.getThread().isAlive()) {
                        shadowOf(looper).idle();
                    }
                }
                ((ExecutorService) worker.get(plugin())).submit(() -> { }).get(60, TimeUnit.SECONDS);
                while (!main.isIdle()) {
                    main.runOneTask();
                    String js = shadowOf(webView).getLastEvaluatedJavascript();
                    if (js != null && js != lastScript && js.startsWith(FROM_NATIVE)) {
                        replies.add(new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1)));
                    }
                    lastScript = js;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A web build of the given version, zipped. */
    static byte[] webBuild(String version) throws Exception {
        Path dir = Files.createTempDirectory("web");
        Files.writeString(dir.resolve("index.html"), "<div id=\"q-app\"><p>" + version + "</p></div>");
        Files.createDirectories(dir.resolve("assets"));
        Files.writeString(dir.resolve("assets/app.js"), "console.log('" + version + "')");
        return UpdateFeed.zip(dir);
    }

    /** Publishes a web build of version on feed. */
    static void publish(UpdateFeed feed, String version, String... revoked) throws Exception {
        byte[] zip = webBuild(version);
        feed.publish(UpdateFeed.manifest(version, "1.0.0", zip, List.of(revoked)), zip);
    }
}
