/*
 * Keeps the app's web content updatable without reinstalling it. A single worker thread fetches a
 * signed manifest from a feed, verifies it, downloads and hash-checks a zip, unpacks it into a
 * per-version folder under files/web-update, and records that version as active in shared
 * preferences. At the next start, load points Capacitor's stored server path at that folder,
 * counts unconfirmed starts and polls the WebView until the page renders; a version that times out
 * or fails to render in two starts is disabled. A prepared version is swapped in straight away
 * when the app goes to the background, or when JavaScript asks through the injected
 * window.calnodorHomeUpdates object. State is shared between the main thread and the worker
 * through volatile fields and preferences, and each change is pushed to JavaScript as a "change"
 * event carrying status().
 */
package tech.calnodor.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugin WebUpdate: stahuje, ověřuje a zavádí nové verze webové části aplikace.
 */
@CapacitorPlugin(name = "WebUpdate")
public class WebUpdatePlugin extends Plugin {

    private static final String TAG = "CalnodorWebUpdate";

    /**
     * PREFS is this plugin's own preference file. CAP_PREFS and CAP_SERVER_PATH are Capacitor's
     * WebView settings file and key: a folder path written there is served at the next start, and
     * an empty string means the bundled web.
     */
    private static final String PREFS = "CalnodorWebUpdate";
    private static final String CAP_PREFS = "CapWebViewSettings";
    private static final String CAP_SERVER_PATH = "serverBasePath";

    // klíče v preferencích

    private static final String K_ACTIVE = "active";          // verze, s níž se startuje
    /**
     * load increments this on each start while the version is unconfirmed. watchRender resets it
     * to 0 on render, download resets it to 0, and applyPending sets it to 1.
     */
    private static final String K_ATTEMPTS = "attempts";      // počet startů bez potvrzení
    /**
     * Set true only by the watchRender callback when the page check returns true, and reset to
     * false by each new download.
     */
    private static final String K_CONFIRMED = "confirmed";    // verze se aspoň jednou vykreslila
    /**
     * Stored as one comma-joined string; badVersions splits it and markBad rewrites it, keeping at
     * most 50 entries.
     */
    private static final String K_BAD = "bad";                // verze zakázané napořád
    /**
     * Holds an isoNow UTC string. It is written only after a manifest passes validate, and
     * handleOnResume compares its age with INTERVAL.
     */
    private static final String K_LAST_CHECK = "lastCheck";   // kdy jsme se naposledy ptali
    private static final String K_LAST_UPDATE = "lastUpdate"; // kdy se naposledy vykreslila stažená verze
    /**
     * load compares this with the current versionName; any difference wipes every stored key and
     * downloaded folder.
     */
    private static final String K_SHELL = "shell";            // verze aplikace, pro kterou stažené verze platí
    private static final String K_FEED_OVERRIDE = "feedOverride"; // jen pro zkoušku (test hook)

    /** Do kolika ms se musí verze vykreslit, jinak je zakázaná. */
    private static final long RENDER_LIMIT = 30_000L;

    /** Jak dlouho čekat po startu, než se poprvé zeptat. */
    private static final long START_DELAY = 5_000L;

    /** Jak často se ptát na pozadí. */
    private static final long INTERVAL = 60 * 60 * 1000L;

    /**
     * Matches major.minor.patch with an optional dash suffix. For example, "1.4.0-rc.1" yields
     * groups 1, 4, 0 and "rc.1". A "+build" part never matches.
     */
    private static final Pattern VERSION =
            Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)(?:-([0-9A-Za-z.-]+))?$");

    /**
     * Used both as a path segment of the manifest URL and as the value the manifest's platform
     * field must equal.
     */
    private static final String PLATFORM = "android";

    /** Největší přípustná velikost balíčku. */
    private static final int MAX_SIZE = 100 * 1024 * 1024;

    /**
     * Assigned in load; every method that reads it relies on load having run first.
     */
    private SharedPreferences prefs;
    /**
     * WebView calls, bridge changes, render polling and listener notifications run on this
     * main-thread handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued checks run one after another; runCheck is also synchronized.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Verze aplikace (versionName). */
    private String shell = "";

    /** S čím WebView běží právě teď; null = vestavěná verze. */
    private volatile String running = null;

    /** Stažená verze, která čeká na načtení. */
    private volatile String pending = null;

    /** Co se právě stahuje. */
    private volatile String downloading = null;

    /**
     * checking and error are only reported through status(); error keeps the last result of
     * checkAndDownload, so it becomes null again after a clean run.
     */
    private volatile boolean checking = false;
    private volatile boolean inBackground = false;
    private volatile String error = null;

    /**
     * Each watchRender takes a new id, and revertToBundled bumps it. A runnable or JavaScript
     * callback whose captured id is no longer current stops without acting.
     */
    private int watchId = 0;     // aby se starý watchdog nemíchal s novým
    /**
     * Measured with elapsedRealtime, so handleOnResume can hold off checks during the first minute
     * after load.
     */
    private long loadedAt = 0L;  // kdy se plugin načetl

    // ------------------------------------------------------------------ život

    @Override
    public void load() {
        prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        loadedAt = SystemClock.elapsedRealtime();

        // An empty string on failure makes every compare against shell invalid, so no downloaded
        // version is usable and none is downloaded.
        shell = versionName();

        // nová verze aplikace: stažené verze se zahodí
        if (!shell.equals(prefs.getString(K_SHELL, ""))) {
            // clear() also drops the bad list, active version and check times. Only the feed
            // override is carried over, and putString with null acts as a remove.
            String feed = prefs.getString(K_FEED_OVERRIDE, null); // test hook zůstává
            deleteRecursive(updateDir());
            prefs.edit().clear().putString(K_SHELL, shell)
                    .putString(K_FEED_OVERRIDE, feed).apply();
            log("app " + shell + ", downloaded versions removed");
        }

        // Stays empty unless the stored version passes every check below, so the fallback is
        // always the bundled web.
        String serverPath = "";
        String active = prefs.getString(K_ACTIVE, null);
        if (active != null) {
            // Worked example: download sets attempts to 0. Start one reads 0, runs and writes 1.
            // Start two reads 1, runs and writes 2. Start three reads 2 while still unconfirmed
            // and disables the version, so it gets exactly two starts to render.
            int attempts = prefs.getInt(K_ATTEMPTS, 0);
            if (!usable(active)) {
                // složka chybí, verze je zakázaná nebo už není novější než aplikace
                prefs.edit().remove(K_ACTIVE).apply();
            } else if (!prefs.getBoolean(K_CONFIRMED, false) && attempts >= 2) {
                // dva starty bez vykreslení: verze se zakáže
                markBad(active, "did not render in two starts");
            } else {
                // running is set so that cleanUp and markBad leave this folder on disk while it is
                // served.
                serverPath = versionDir(active).getAbsolutePath();
                running = active;
                if (!prefs.getBoolean(K_CONFIRMED, false)) {
                    prefs.edit().putInt(K_ATTEMPTS, attempts + 1).apply();
                }
                log("starting with " + active);
            }
        }

        // cesta pro Capacitor, prázdná = vestavěný web
        getContext().getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE)
                .edit().putString(CAP_SERVER_PATH, serverPath).apply();

        // Injected before any page loads, so the first page already has the shim.
        injectShim();

        // A gate of 0 accepts any page, because the page loaded at startup already comes from this
        // version's folder.
        if (running != null) {
            watchRender(running, 0);
        }

        // The first check comes five seconds after load; periodicCheck then reschedules itself
        // every INTERVAL.
        main.postDelayed(this::periodicCheck, START_DELAY);
    }

    // ------------------------------------------------------ to, co JS volá

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void check(PluginCall call) {
        // Queued behind any running check. The call resolves after runCheck finishes even when it
        // failed; the failure text reaches JavaScript in the chyba field.
        worker.execute(() -> {
            runCheck();
            call.resolve(status());
        });
    }

    @PluginMethod
    public void apply(PluginCall call) {
        // Posted to the main thread because applyPending changes the bridge. The result is "web"
        // when a version was loaded, otherwise null.
        main.post(() -> {
            JSObject result = new JSObject();
            result.put("result", applyPending("requested by the user") ? "web" : JSONObject.NULL);
            call.resolve(result);
        });
    }

    /**
     * Jen pro ruční zkoušku proti jinému serveru; funguje jen v debug buildu.
     */
    @PluginMethod
    public void setFeedForTest(PluginCall call) {
        boolean debuggable = (getContext().getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!debuggable) {
            call.reject("only in debug builds");
            return;
        }
        // A null url removes the key; feed() treats a missing or empty override as the bundled
        // feed.
        String url = call.getString("url"); // null = zpět na vestavěný server
        prefs.edit().putString(K_FEED_OVERRIDE, url).apply();
        call.resolve(status());
    }

    // ----------------------------------------- kdy se aktualizuje samo

    @Override
    protected void handleOnStop() {
        // A version prepared while the app is visible waits until this point, so the reload is not
        // seen by the user.
        inBackground = true;
        // v pozadí se připravená verze načte hned
        main.post(() -> applyPending("the app is in the background"));
    }

    @Override
    protected void handleOnStart() {
        // While inBackground is true, watchRender keeps polling without counting ticks.
        inBackground = false;
    }

    /**
     * The check runs only when 60 s have passed since load and lastCheck is at least an hour old.
     * A missing or unparsable lastCheck parses to 0, so its age is huge. Because lastCheck changes
     * only after a valid manifest, failed checks retry on every later resume.
     */
    @Override
    protected void handleOnResume() {
        // nejdřív minutu po spuštění a ne častěji než jednou za hodinu
        if (SystemClock.elapsedRealtime() - loadedAt >= 60_000L
                && System.currentTimeMillis() - parseTime(prefs.getString(K_LAST_CHECK, null)) >= INTERVAL) {
            worker.execute(this::runCheck);
        }
    }

    /**
     * Runs on the main thread and reschedules regardless of how the check ends, so the hourly loop
     * lasts as long as the handler.
     */
    private void periodicCheck() {
        worker.execute(this::runCheck);
        main.postDelayed(this::periodicCheck, INTERVAL);
    }

    // ---------------------------------------------------------------- motor

    private synchronized void runCheck() {
        // The state is broadcast before and after the check. The finally block also clears
        // downloading, so a failed download does not stay visible.
        checking = true;
        notifyChange();
        try {
            error = checkAndDownload();
        } finally {
            checking = false;
            downloading = null;
            notifyChange();
        }
    }

    /** @return popis chyby pro uživatele, nebo null. */
    private String checkAndDownload() {
        // The manifest is fetched, validated, stamped in lastCheck, its revocations applied, its
        // version compared, and only then downloaded. A user-facing message comes back for
        // network, validation or download failures; null covers both success and deliberate skips.
        URL base;
        JSONObject m;
        try {
            // feed() always ends in a slash, so this resolves to <feed>android/manifest.json.
            base = new URL(feed() + PLATFORM + "/manifest.json");
            HttpURLConnection conn = open(base);
            int code = conn.getResponseCode();
            if (code != 200) {
                log("manifest HTTP " + code);
                conn.disconnect();
                return "server odpověděl " + code;
            }
            // read caps the body near 1 MiB. Malformed JSON throws here and is reported as the
            // server being unreachable.
            m = new JSONObject(new String(read(conn, 1024 * 1024), StandardCharsets.UTF_8));
        } catch (Exception e) {
            log("check failed: " + e.getMessage());
            return "server teď není dostupný";
        }

        // Nothing from the manifest, including its revoked list, is acted on before validation
        // passes.
        String problem = validate(m);
        if (problem != null) {
            log("manifest rejected, " + problem);
            return "údaje o nové verzi jsou neplatné";
        }
        prefs.edit().putString(K_LAST_CHECK, isoNow()).apply();

        // verze stažené z oběhu
        List<String> revoked = new ArrayList<>();
        JSONArray rev = m.optJSONArray("revoked");
        if (rev != null) {
            for (int i = 0; i < rev.length(); i++) {
                revoked.add(rev.optString(i));
            }
        }
        // Runs before the version comparison, so a revoked running version is reverted even when
        // the server has nothing new.
        handleRevoked(revoked);

        String version = m.optString("version");
        String active = prefs.getString(K_ACTIVE, null);
        // The baseline is the stored version if still usable, otherwise the app version. For
        // example, server 1.2.0 against active 1.2.0 compares to 0, so nothing is fetched. An
        // unparsable side returns Integer.MIN_VALUE, which also lands in the nothing-new branch.
        if (active == null || !usable(active)) active = shell;
        if (compare(version, active) <= 0) {
            log("nothing new (server " + version + ", active " + active + ")");
            return null;
        }

        // Skipping here keeps a version disabled earlier from being downloaded again and again.
        if (badVersions().contains(version) || revoked.contains(version)) {
            log(version + " is marked bad, skipping");
            return null;
        }

        // verze vyžaduje novější aplikaci
        if (compare(m.optString("minShell"), shell) > 0) {
            // Reached when minShell is newer than the app; for example, minShell 2.1.0 with app
            // 2.0.5 compares to 1.
            log(version + " needs app " + m.optString("minShell") + ", this is " + shell);
            return null;
        }

        // Size, hash, unzip, missing index.html and rename failures all land in this catch as one
        // message.
        try {
            download(m, base);
        } catch (Exception e) {
            log("download of " + version + " failed: " + e.getMessage());
            return "novou verzi nejde stáhnout";
        }
        return null;
    }

    private void download(JSONObject m, URL base) throws Exception {
        String version = m.getString("version");
        int expected = m.getInt("size");
        // Shown by status() and used by cleanUp to spare the matching ".tmp" staging folder.
        downloading = version;
        notifyChange();
        log("downloading " + version + " (" + expected + " B)");

        // Resolved against the manifest URL: a relative path lands next to the manifest, and an
        // absolute URL is used as it is.
        URL url = new URL(base, m.getString("url"));
        HttpURLConnection conn = open(url);
        int code = conn.getResponseCode();
        if (code != 200) {
            conn.disconnect();
            throw new IOException("package HTTP " + code);
        }
        // Reads up to one byte past the declared size, so a longer body shows up as a length
        // mismatch instead of being truncated to match.
        byte[] data = read(conn, expected + 1);
        if (data.length != expected) throw new IOException("size " + data.length + " B instead of " + expected + " B");

        // hex gives lowercase, the same form that validate requires for the manifest's sha256.
        String sha = hex(MessageDigest.getInstance("SHA-256").digest(data));
        if (!sha.equals(m.getString("sha256"))) throw new IOException("sha256 doesn't match");

        // The ".tmp" suffix starts with the version, which is what cleanUp's startsWith test
        // relies on.
        File staging = new File(updateDir(), version + ".tmp");
        File target = versionDir(version);
        // Leftovers from an earlier failed attempt are removed first; otherwise mkdirs returns
        // false on an existing folder.
        deleteRecursive(staging);
        if (!staging.mkdirs()) throw new IOException("can't create " + staging);
        try {
            unzip(data, staging);
            if (!new File(staging, "index.html").isFile()) {
                throw new IOException("index.html missing in the package");
            }
            // běžící verzi nepřepisujeme
            if (version.equals(running)) throw new IOException("this version is running");
            // The target is replaced only after the unpacked tree has passed the checks. Staging
            // and target share the same parent, so renameTo is a move within one folder.
            deleteRecursive(target);
            if (!staging.renameTo(target)) throw new IOException("can't move " + staging);
        } finally {
            // After a successful rename, staging no longer exists; after a failure, this removes
            // the partial tree.
            deleteRecursive(staging);
        }

        // The new download becomes the start version with fresh confirmation state, so it gets its
        // two starts to render.
        prefs.edit().putString(K_ACTIVE, version)
                .putBoolean(K_CONFIRMED, false).putInt(K_ATTEMPTS, 0).apply();
        log(version + " downloaded and verified, used at the next start");

        // v pozadí se nová verze načte rovnou
        pending = version;
        // On the main thread, cleanUp drops folders that are now neither active nor running before
        // the change is announced.
        main.post(() -> {
            cleanUp();
            notifyChange();
            if (inBackground) applyPending("the app is in the background");
        });
    }

    // --------------------------------------------------------- co dělat

    /** Načte připravenou verzi; vrací false, když žádná není. */
    private boolean applyPending(String reason) {
        // The version is checked again because it may have been disabled, removed or outdated
        // since it was downloaded.
        if (pending == null || !usable(pending)) return false;
        String version = pending;
        pending = null;
        // running changes before the reload so that cleanUp and markBad keep this folder.
        running = version;

        String serverPath = versionDir(version).getAbsolutePath();
        getContext().getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE)
                .edit().putString(CAP_SERVER_PATH, serverPath).apply();
        // A value of 1 counts this in-session load as one start: if it never renders, the next
        // load runs it once more, writing 2, and the start after that disables it.
        prefs.edit().putInt(K_ATTEMPTS, 1).apply();
        log("loading " + version + " (" + reason + ")");

        // kontrola vykreslení přijme jen stránku načtenou po tomto okamžiku
        long renderGate = System.currentTimeMillis() - 1000;
        // The gate sits one second before now, so a page started in that second still passes,
        // while the page shown before, which began earlier, is normally rejected by the timeOrigin
        // test.
        getBridge().setServerBasePath(serverPath);
        watchRender(version, renderGate);
        notifyChange();
        return true;
    }

    /**
     * Každou sekundu zjišťuje, jestli se stránka vykreslila.
     *
     * @param renderGate nejdřívější přípustný performance.timeOrigin stránky (0 při startu)
     */
    private void watchRender(String version, long renderGate) {
        int id = ++watchId;
        // Held in an array so the anonymous runnable and the JavaScript callback can both
        // increment it.
        final int[] ticks = {0};
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A stale watcher, or a bridge or WebView that is gone, ends the polling without
                // any verdict.
                if (id != watchId || getBridge() == null || getBridge().getWebView() == null) return;
                // Background seconds are not counted, so the 30-second limit covers only
                // foreground time.
                if (inBackground) {
                    main.postDelayed(this, 1000);
                    return;
                }
                // RENDERED_JS needs the page's timeOrigin at or after the gate and a q-app element
                // with children. A gate of 0 reduces the first test to always true.
                String js = String.format(Locale.ROOT, RENDERED_JS, renderGate);
                // evaluateJavascript hands back the JSON encoding of the result, so a boolean true
                // arrives as the string "true".
                getBridge().getWebView().evaluateJavascript(js, result -> {
                    if (id != watchId) return;
                    ticks[0]++;
                    // Confirmation stops the polling, because nothing reposts the runnable.
                    if ("true".equals(result)) {
                        prefs.edit().putBoolean(K_CONFIRMED, true).putInt(K_ATTEMPTS, 0)
                                .putString(K_LAST_UPDATE, isoNow()).apply();
                        log(version + " rendered");
                    } else if (ticks[0] * 1000L >= RENDER_LIMIT) {
                        // Each tick is one answer, about a second apart, so RENDER_LIMIT 30000
                        // allows 30 failed answers before the version is disabled and the bundled
                        // web loads.
                        markBad(version, "did not render in " + (RENDER_LIMIT / 1000) + " s");
                        revertToBundled();
                    } else {
                        main.postDelayed(this, 1000);
                    }
                });
            }
        }, 1000);
    }

    /** Zakáže verze stažené z oběhu; běží-li některá, vrátí se k vestavěné. */
    private void handleRevoked(List<String> revoked) {
        if (revoked.isEmpty()) return;
        for (String ver : revoked) {
            // markBad is skipped for versions already on the list, so no new log line is written
            // and no new folder deletion is attempted.
            if (!badVersions().contains(ver)) markBad(ver, "revoked");
        }
        // Posted to the main thread because it reads pending and running there and revertToBundled
        // changes the bridge.
        main.post(() -> {
            if (pending != null && revoked.contains(pending)) pending = null;
            if (running != null && revoked.contains(running)) revertToBundled();
        });
    }

    private void revertToBundled() {
        // The watchId bump stops any render watcher still polling the version being dropped.
        running = null;
        watchId++;
        getContext().getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE)
                .edit().putString(CAP_SERVER_PATH, "").apply();
        log("loading the bundled " + shell + " (safety)");
        // Capacitor reloads from the packaged "public" assets at once; the empty stored path keeps
        // later starts on them too.
        getBridge().setServerAssetPath("public");
        notifyChange();
    }

    /**
     * If the version is the stored active one, its start state is removed. A pending copy is
     * dropped, and the folder is deleted unless it is being served; that case is left for cleanUp
     * once it stops running.
     */
    private void markBad(String version, String why) {
        log(version + " is bad (" + why + ")");
        List<String> bad = badVersions();
        if (!bad.contains(version)) bad.add(version);
        while (bad.size() > 50) bad.remove(0); // drží se jen posledních 50
        SharedPreferences.Editor ed = prefs.edit().putString(K_BAD, TextUtils.join(",", bad));
        if (version.equals(prefs.getString(K_ACTIVE, null))) {
            ed.remove(K_ACTIVE).remove(K_CONFIRMED).remove(K_ATTEMPTS);
        }
        ed.apply();
        if (version.equals(pending)) pending = null;
        if (!version.equals(running)) deleteRecursive(versionDir(version));
    }

    /** Smaže stažené verze, které se už nepoužijí. */
    private void cleanUp() {
        // listFiles returns null when the folder does not exist yet, as before the first download.
        File[] children = updateDir().listFiles();
        if (children == null) return;
        String active = prefs.getString(K_ACTIVE, null);
        for (File f : children) {
            String name = f.getName();
            // The served version and the version for the next start are kept; any other folder is
            // removed.
            if (name.equals(running) || name.equals(active)) continue;
            // rozpracované stahování nechat
            if (downloading != null && name.startsWith(downloading)) continue;
            // Older versions and half-finished staging folders of other versions end here.
            deleteRecursive(f);
        }
    }

    // -------------------------------------------------------------- utility

    private JSObject status() {
        // JavaScript reads these Czech keys. verze is the web version being served, falling back
        // to the app version when the bundled web runs.
        JSObject o = new JSObject();
        o.put("verze", running != null ? running : shell);
        o.put("verzeAplikace", shell);
        o.put("kanal", channel());
        if (pending != null) {
            JSObject r = new JSObject();
            r.put("co", "web");
            r.put("verze", pending);
            o.put("pripraveno", r);
        } else {
            o.put("pripraveno", JSONObject.NULL);
        }
        o.put("stahuje", downloading != null ? downloading : JSONObject.NULL);
        o.put("kontrolaProbiha", checking);
        String lastCheck = prefs.getString(K_LAST_CHECK, null);
        o.put("posledniKontrola", lastCheck != null ? lastCheck : JSONObject.NULL);
        String lastUpdate = prefs.getString(K_LAST_UPDATE, null);
        // poslední aktualizace jen tehdy, když běží stažená verze
        o.put("posledniAktualizace", running != null && lastUpdate != null ? lastUpdate : JSONObject.NULL);
        o.put("chyba", error != null ? error : JSONObject.NULL);
        return o;
    }

    /**
     * The payload is built on the calling thread and delivered on the main thread, so each event
     * carries the state at the moment of the change.
     */
    private void notifyChange() {
        JSObject payload = status();
        main.post(() -> notifyListeners("change", payload));
    }

    /**
     * Do každé stránky vloží window.calnodorHomeUpdates pro volání pluginu z webu.
     */
    private void injectShim() {
        try {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                log("document start scripts not supported, the menu won't offer updates");
                return;
            }
            // SHIM_JS places the channel inside a single-quoted JavaScript string, so quotes are
            // stripped from it before formatting.
            String js = String.format(Locale.ROOT, SHIM_JS, channel().replace("'", ""));
            // The "*" origin rule applies the script to every page origin; it runs before that
            // page's own scripts on each load.
            WebViewCompat.addDocumentStartJavaScript(getBridge().getWebView(), js,
                    Collections.singleton("*"));
        } catch (Exception e) {
            log("shim not injected: " + e.getMessage());
        }
    }

    /** Lze startovat s touto verzí? */
    private boolean usable(String version) {
        // The version must be strictly newer than the app; for example, with app 1.3.0, a stored
        // 1.3.0 or 1.2.9 is not usable.
        return version != null
                && compare(version, shell) > 0
                && !badVersions().contains(version)
                && new File(versionDir(version), "index.html").isFile();
    }

    /** @return popis problému, nebo null. */
    private String validate(JSONObject m) {
        if (!m.has("signature")) return "signature missing";
        try {
            // The copy lets the signature be removed without changing m, which is still read
            // below.
            JSONObject body = new JSONObject(m.toString());
            // A non-string signature makes the cast throw, which ends in the catch as an invalid
            // signature.
            byte[] sig = Base64.decode((String) body.remove("signature"), Base64.DEFAULT);

            // veřejný klíč je posledních 32 B
            byte[] der = Base64.decode(getContext().getString(R.string.calnodor_klic), Base64.DEFAULT);
            byte[] pub = new byte[32];
            // A decoded key shorter than 32 bytes makes arraycopy throw, which is reported as an
            // invalid signature.
            System.arraycopy(der, der.length - 32, pub, 0, 32);

            // The signature covers the canonical form of every manifest field except the signature
            // itself, so any other field change breaks it.
            if (!Ed25519.verify(pub, canonical(body).getBytes(StandardCharsets.UTF_8), sig)) {
                return "invalid signature";
            }
        } catch (Exception e) {
            return "invalid signature";
        }
        if (!channel().equals(m.optString("channel"))) {
            return "manifest for channel " + m.optString("channel", "none")
                    + ", this app is " + channel();
        }
        if (!PLATFORM.equals(m.optString("platform"))) {
            return "manifest for platform " + m.optString("platform", "none");
        }
        if (!VERSION.matcher(m.optString("version")).matches()) return "invalid version";
        if (!VERSION.matcher(m.optString("minShell")).matches()) return "invalid minShell";
        if (m.optString("url").isEmpty()) return "url missing";
        if (!m.optString("sha256").matches("^[0-9a-f]{64}$")) return "invalid sha256";
        // A missing or non-numeric size gives -1; only 1 up to MAX_SIZE (104857600 bytes) passes.
        int size = m.optInt("size", -1);
        if (size <= 0 || size > MAX_SIZE) return "invalid size";
        return null;
    }

    /**
     * Kanonická podoba JSON pro ověření podpisu: klíče podle abecedy, pole v pořadí, bez mezer.
     */
    static String canonical(Object o) throws Exception {
        // Keys are sorted with String order, and the output is built recursively with no
        // whitespace. For example, {"b":1,"a":[true,"x"]} becomes {"a":[true,"x"],"b":1}.
        if (o instanceof JSONObject) {
            JSONObject jo = (JSONObject) o;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = jo.keys(); it.hasNext(); ) keys.add(it.next());
            Collections.sort(keys);
            StringBuilder sb = new StringBuilder("{");
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append(jsonString(keys.get(i))).append(':').append(canonical(jo.get(keys.get(i))));
            }
            return sb.append('}').toString();
        }
        if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < a.length(); i++) {
                if (i > 0) sb.append(',');
                sb.append(canonical(a.get(i)));
            }
            return sb.append(']').toString();
        }
        if (o instanceof String) return jsonString((String) o);
        if (o == JSONObject.NULL || o == null) return "null";
        // Numbers come from String.valueOf, so 5 stays "5" and 1.5 stays "1.5"; the signer must
        // format numbers the same way.
        return String.valueOf(o); // číslo i bool
    }

    private static String jsonString(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** Porovná verze; 1.0.2-beta < 1.0.2. Neplatná verze = Integer.MIN_VALUE. */
    static int compare(String a, String b) {
        // A null is treated as an empty string, which never matches and so counts as invalid.
        Matcher ma = VERSION.matcher(a == null ? "" : a);
        Matcher mb = VERSION.matcher(b == null ? "" : b);
        // Integer.MIN_VALUE is negative, so callers testing "> 0" see false and callers testing
        // "<= 0" see true for invalid input.
        if (!ma.matches() || !mb.matches()) return Integer.MIN_VALUE;
        for (int i = 1; i <= 3; i++) {
            // The numeric parts are compared as numbers, so 1.10.0 ranks above 1.9.0.
            int d = Long.compare(Long.parseLong(ma.group(i)), Long.parseLong(mb.group(i)));
            if (d != 0) return d;
        }
        // Suffixes are compared as plain strings; for example, "alpha" sorts before "beta".
        String pa = ma.group(4), pb = mb.group(4);
        // A release ranks above any suffixed build of the same numbers; for example, 1.0.2 against
        // 1.0.2-beta gives 1.
        if (pa == null && pb == null) return 0;
        if (pa == null) return 1;
        if (pb == null) return -1;
        return Integer.signum(pa.compareTo(pb));
    }

    private String channel() {
        return getContext().getString(R.string.calnodor_kanal);
    }

    /** Odkud berem. Přepsaný feed (test hook) vyhrává nad zabaleným. */
    private String feed() {
        String f = prefs.getString(K_FEED_OVERRIDE, null);
        if (f == null || f.isEmpty()) f = getContext().getString(R.string.calnodor_feed);
        // A trailing slash is ensured so checkAndDownload can append the path directly.
        return f.endsWith("/") ? f : f + "/";
    }

    /**
     * Connects within 15 s and allows 60 s between reads; the no-cache header and
     * setUseCaches(false) ask for a fresh response every time.
     */
    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(60_000);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        return c;
    }

    private static byte[] read(HttpURLConnection c, int max) throws IOException {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The loop stops once more than max bytes are held or the stream ends, so the result
            // can run past max by up to one buffer.
            byte[] buf = new byte[64 * 1024];
            int n;
            while (out.size() <= max && (n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            // The connection is closed whether or not reading succeeds.
            c.disconnect();
        }
    }

    /** Vybalí zip do složky; cesty mimo ni odmítne. */
    private static void unzip(byte[] data, File target) throws IOException {
        // The trailing separator keeps a sibling folder whose name starts with the target's name
        // from passing the prefix test.
        String root = target.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry e;
            byte[] buf = new byte[64 * 1024];
            while ((e = zin.getNextEntry()) != null) {
                File file = new File(target, e.getName());
                // getCanonicalPath resolves ".." parts, so an entry such as "../x" resolves
                // outside root and fails the package.
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("bad path in the package: " + e.getName());
                }
                if (e.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                File parent = file.getParentFile();
                // Creates the parent folders of files whose folder entries are missing from the
                // zip.
                if (parent != null) parent.mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) out.write(buf, 0, n);
                }
            }
        }
    }

    private List<String> badVersions() {
        List<String> out = new ArrayList<>();
        // Splitting an empty preference gives one empty string, which the isEmpty test drops,
        // leaving an empty list.
        for (String s : prefs.getString(K_BAD, "").split(",")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    private File updateDir() {
        return new File(getContext().getFilesDir(), "web-update");
    }

    private File versionDir(String version) {
        return new File(updateDir(), version);
    }

    private String versionName() {
        try {
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // A null versionName is turned into "", which compare treats as invalid.
            return pi.versionName != null ? pi.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Children are deleted before their folder. Failures are ignored, and a file that does not
     * exist is a no-op.
     */
    private static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteRecursive(c);
        }
        f.delete();
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // %02x on a byte prints two hex digits even for negative values, so a 32-byte SHA-256
        // digest gives 64 characters.
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
        return sb.toString();
    }

    private static String isoNow() {
        // Second precision with a literal Z in UTC; parseTime reads back exactly this pattern.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static long parseTime(String iso) {
        // Null or unparsable input gives 0, which the callers treat as never.
        if (iso == null) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = f.parse(iso);
            return d != null ? d.getTime() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static void log(String msg) {
        // Every message goes to logcat at info level under TAG.
        Log.i(TAG, msg);
    }

    // ---------------------------------------------------------------- konstanty

    /** Skript vkládaný do každé stránky; druhé spuštění už rozhraní nevytváří znovu. */
    private static final String SHIM_JS =
            "(function(){"
                    + "window.calnodorHomeChannel='%s';"
                    + "if(window.calnodorHomeUpdates)return;"
                    + "var c=function(m){return window.Capacitor.nativePromise('WebUpdate',m,{})};"
                    + "window.calnodorHomeUpdates={"
                    + "getStatus:function(){return c('getStatus')},"
                    + "check:function(){return c('check')},"
                    + "apply:function(){return c('apply').then(function(r){return r&&r.result?r.result:null})},"
                    + "onChange:function(fn){var h=window.Capacitor.addListener('WebUpdate','change',fn);"
                    + "return function(){Promise.resolve(h).then(function(x){x&&x.remove&&x.remove()})}}"
                    + "}})();";

    /** Vrací true, když je stránka načtená po daném čase a #q-app má obsah. */
    private static final String RENDERED_JS =
            "(function(){var a=document.getElementById('q-app');"
                    + "return performance.timeOrigin>=%d&&!!a&&a.childElementCount>0})()";
}
