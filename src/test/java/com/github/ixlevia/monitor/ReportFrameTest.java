/*
 * Robolectric tests of reporting against a CreativeAuditGateway started on a free local port with
 * a temporary store. They cover upload and metadata, flushing pending work, detaching, deleting,
 * duplicates, retries and quota. Each test starts the gateway and initialises the monitor with its
 * address, the app id and a key, using retry delays of a few milliseconds. Going offline means
 * clearing the shadow ConnectivityManager's active network. Outcomes are read from Recorder
 * events, from files the gateway writes into the store, and from whether the SQLite task table
 * still has pending rows.
 */
package com.github.ixlevia.monitor;

import static com.github.ixlevia.monitor.MonitorHarness.TIMING;
import static com.github.ixlevia.monitor.MonitorHarness.adInfo;
import static com.github.ixlevia.monitor.MonitorHarness.adView;
import static com.github.ixlevia.monitor.MonitorHarness.delay;
import static com.github.ixlevia.monitor.MonitorHarness.pumpFor;
import static com.github.ixlevia.monitor.MonitorHarness.pumpUntil;
import static com.github.ixlevia.monitor.MonitorHarness.showAdActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.github.ixlevia.monitor.MonitorHarness.Recorder;
import com.github.ixlevia.monitor.internal.SQLiteTaskHelper;
import com.github.ixlevia.monitor.internal.UploadQuotaGate;
import com.thinkup.core.api.TUAdInfo;

import creativeaudit.CreativeAuditGateway;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Jobs 7 to 9 against the gateway replacement: reporting, flushing, detaching, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ReportFrameTest {

    private static final String APP_ID = "app-42";
    /**
     * The key the gateway checks; starting the monitor with any other key yields the auth failure.
     */
    private static final String APP_KEY = "key-42";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private CreativeAuditGateway gateway;
    private Path store;
    private Activity activity;
    private ConnectivityManager connectivity;
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        // Only a path under the temp folder at first; stored() treats a missing directory as
        // empty.
        store = temp.getRoot().toPath().resolve("store");
        activity = showAdActivity(Color.MAGENTA, 120, 80).get();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so setOnline(true) can restore this exact network.
        network = connectivity.getActiveNetworkInfo();
    }

    @After
    public void tearDown() throws Exception {
        MaterialMonitor.shutdown();
        if (gateway != null) {
            gateway.stop();
        }
        // The quota gate is process-wide; a block from one test must not reach the next.
        Field instance = UploadQuotaGate.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulls the static instance field by reflection.
        instance.set(null, null);
    }

    private MaterialMonitor start(String appKey, int dailyQuota) throws Exception {
        // Port 0 lets the gateway pick a free port, which port() reports. dailyQuota limits how
        // many uploads it accepts.
        gateway = CreativeAuditGateway.start(0, APP_ID, APP_KEY, store, dailyQuota);
        // appKey may differ from the APP_KEY the gateway expects.
        MaterialMonitor.init(app, config(appKey).build());
        return MaterialMonitor.get();
    }

    private MaterialMonitorConfig.Builder config(String appKey) {
        return new MaterialMonitorConfig.Builder()
                .baseUploadUrl("http://127.0.0.1:" + gateway.port() + "/")
                .appId(APP_ID).appKey(appKey).retryDelayMs(10, 20);
    }

    private Recorder collect(MaterialMonitor monitor, String showId) {
        Recorder cb = new Recorder();
        monitor.collectFrameFromAdContainer(adView(activity), adInfo("Banner", showId), TIMING, delay(0), cb);
        cb.await("collectSuccess");
        return cb;
    }

    private List<Path> stored(String suffix) throws Exception {
        if (!Files.isDirectory(store)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(store)) {
            // Matches files by suffix: .jpg for images, .json for metadata.
            return files.filter(p -> p.toString().endsWith(suffix)).collect(Collectors.toList());
        }
    }

    private boolean hasPendingRows() {
        // Opens a helper for each check and closes it through try-with-resources.
        try (SQLiteTaskHelper db = new SQLiteTaskHelper(app)) {
            return db.hasPending();
        }
    }

    /** Collects a frame with no active network: its upload is held back with one 6006. */
    private Recorder collectWhileOffline(MaterialMonitor monitor, String showId) {
        setOnline(false);
        Recorder cb = collect(monitor, showId);
        cb.await("reportFailure:6006");
        return cb;
    }

    private void setOnline(boolean online) {
        // With no active network info, getActiveNetworkInfo returns null and a connection check
        // sees no network.
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    @Test
    public void collectedFrameIsUploadedSignedAndCleanedUp() throws Exception {
        MaterialMonitor monitor = start(APP_KEY, 10);

        Recorder cb = collect(monitor, "show-up");
        cb.await("reportSuccess");

        List<Path> jpegs = stored(".jpg");
        assertEquals(1, jpegs.size());
        // The gateway stored exactly the bytes the collect produced.
        assertArrayEquals(cb.collectedBytes, Files.readAllBytes(jpegs.get(0)));
        JSONObject meta = new JSONObject(Files.readString(stored(".json").get(0)));
        assertEquals("show-up", meta.getJSONObject("event_info").getString("show_id"));
        // show_ts is in seconds: 1_700_000_002_000 / 1000 = 1_700_000_002.
        assertEquals(TIMING.showTimeMs / 1000, meta.getJSONObject("event_info").getLong("show_ts"));
        assertEquals("placement-7", meta.getJSONObject("supply_info").getString("placement_id"));
        assertEquals("show-up", cb.reported.showId);
        // After a successful upload, the local file is gone and no task row remains.
        assertFalse(cb.collected.file.exists());
        assertFalse(hasPendingRows());

        // A URL-only native record goes up without an image part.
        Recorder urlOnly = new Recorder();
        monitor.collectFrameFromNativeAdContainer(adView(activity), adInfo("Native", "show-url"), TIMING,
                delay(0), "https://cdn.test/c.jpg", urlOnly);
        urlOnly.await("reportSuccess");
        // The URL-only record adds a JSON file but no JPEG, leaving one image and two metadata
        // files.
        assertEquals(1, stored(".jpg").size());
        assertEquals(2, stored(".json").size());
    }

    @Test
    public void flushUploadsATaskLeftByAnEarlierRun() throws Exception {
        // Collected while offline, so the task is held back as a row in the database.
        Recorder cb = collectWhileOffline(start(APP_KEY, 10), "left-over");
        MaterialMonitor.shutdown();
        assertTrue(hasPendingRows());

        setOnline(true);
        // A fresh instance after shutdown; flushing it is expected to pick up the row the earlier
        // one left.
        MaterialMonitor.init(app, config(APP_KEY).build());
        MaterialMonitor.get().flushPendingFrames();

        pumpUntil("the left task uploaded", () -> !hasPendingRows());
        assertEquals(1, stored(".jpg").size());
        assertFalse(cb.collected.file.exists());
    }

    @Test
    public void offlineReports6006OnceThenUploadsAfterFlush_detachedCallbackHearsNothing() throws Exception {
        MaterialMonitor monitor = start(APP_KEY, 10);
        Recorder kept = collectWhileOffline(monitor, "offline-1");
        // Advances the main looper 31 s of virtual time while still offline. The event list below
        // shows that no second 6006 arrived.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        pumpFor(200);
        setOnline(true);
        monitor.flushPendingFrames();
        kept.await("reportSuccess");
        assertEquals(List.of("collectSuccess", "reportFailure:6006", "reportSuccess"), kept.events);

        Recorder detached = collectWhileOffline(monitor, "offline-2");
        // Detached before going online. The upload still happens, but the callback hears nothing
        // more after the 6006.
        monitor.detachCallback(detached);
        setOnline(true);
        monitor.flushPendingFrames();
        pumpUntil("the second frame uploaded", () -> !hasPendingRows());
        pumpFor(200);
        assertEquals(List.of("collectSuccess", "reportFailure:6006"), detached.events);
        // Both frames reached the gateway.
        assertEquals(2, stored(".jpg").size());
    }

    @Test
    public void deletingARecordCancelsItsPendingUpload() throws Exception {
        MaterialMonitor monitor = start(APP_KEY, 10);
        Recorder cb = collectWhileOffline(monitor, "deleted");

        // Deleted while its upload is still pending.
        assertTrue(monitor.deleteRecord(cb.collected));
        pumpUntil("the task row deleted", () -> !hasPendingRows());
        setOnline(true);
        monitor.flushPendingFrames();
        pumpFor(300);

        // No report event follows the delete, and no metadata reached the gateway.
        assertEquals(List.of("collectSuccess", "reportFailure:6006"), cb.events);
        assertTrue(stored(".json").isEmpty());
    }

    @Test
    public void reportRulesForConfigAndFilesAndDuplicates() throws Exception {
        // Default config has no upload settings, so the report ends in 6008.
        MaterialMonitor.init(app, MaterialMonitorConfig.DEFAULT);
        Recorder unconfigured = collect(MaterialMonitor.get(), "no-config");
        unconfigured.await("reportFailure:6008");
        MaterialMonitor.shutdown();

        MaterialMonitor monitor = start(APP_KEY, 10);
        TUAdInfo ad = adInfo("Banner", "dup");
        Recorder missing = new Recorder();
        // A record whose file does not exist fails with 6005.
        monitor.reportFrameRecord(new FrameRecord("m", "t-missing", MaterialStyle.BANNER, "p", 0, 0, 0, 0, "",
                new File(temp.getRoot(), "gone.jpg")), ad, missing);
        missing.await("reportFailure:6005");

        // Re-reporting a stored frame under the same task id while it is pending is skipped.
        FrameRecord stored = monitor.getRecords(MaterialStyle.BANNER).get(0);
        // Same task id in both calls; the second call arrives while the first is still pending.
        FrameRecord withTask = new FrameRecord("dup", "task-dup", stored.style, "p", 0, 0, 0, 0, "", stored.file);
        Recorder original = new Recorder();
        Recorder duplicate = new Recorder();
        monitor.reportFrameRecord(withTask, ad, original);
        monitor.reportFrameRecord(withTask, ad, duplicate);
        duplicate.await("reportSkip");
        original.await("reportSuccess");
    }

    @Test
    public void framesReportedTogetherWaitOutTheRetryDelayAfterAFailure() throws Exception {
        // A store that can't be written: every upload answers the retriable 5001.
        gateway = CreativeAuditGateway.start(0, APP_ID, APP_KEY,
                Files.createFile(temp.getRoot().toPath().resolve("file")), 10);
        // A one-minute retry delay and at most three attempts.
        MaterialMonitor.init(app, config(APP_KEY).retryDelayMs(60_000, 60_000).maxUploadAttempts(3).build());
        MaterialMonitor monitor = MaterialMonitor.get();
        List<Recorder> callbacks = new ArrayList<>();
        // Each pass writes an 8 by 8 JPEG and reports it under its own task id.
        for (int i = 0; i < 3; i++) {
            File jpeg = temp.newFile("frame-" + i + ".jpg");
            try (OutputStream out = new FileOutputStream(jpeg)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Recorder cb = new Recorder();
            monitor.reportFrameRecord(new FrameRecord("s" + i, "task-" + i, MaterialStyle.BANNER, "p", 0, 0, 0, 0,
                    "", jpeg), adInfo("Banner", "s" + i), cb);
            callbacks.add(cb);
        }

        // One second of pumping is far shorter than the one-minute retry delay.
        pumpFor(1_000);

        // The first failure holds the queue for a minute; no attempt is used up before that.
        for (Recorder cb : callbacks) {
            // None of the three frames has produced any event yet.
            assertEquals(List.of(), cb.events);
        }
    }

    @Test
    public void gatewayFailuresAreTerminalRetriedOrBlockTheQuota() throws Exception {
        // A wrong app key: the gateway's auth code comes through, and the frame is dropped.
        MaterialMonitor monitor = start("wrong-key", 10);
        // The collect itself succeeds; only the upload is refused.
        Recorder wrongKey = collect(monitor, "auth");
        wrongKey.await("reportFailure:1001");
        // A terminal failure: the local file is deleted and no pending row is left.
        assertFalse(wrongKey.collected.file.exists());
        assertFalse(hasPendingRows());
        MaterialMonitor.shutdown();
        gateway.stop();

        // A store that can't be written answers 5001: retried, then 6007 after maxUploadAttempts.
        Path notADirectory = Files.createFile(temp.getRoot().toPath().resolve("file"));
        gateway = CreativeAuditGateway.start(0, APP_ID, APP_KEY, notADirectory, 10);
        MaterialMonitor.init(app, config(APP_KEY).maxUploadAttempts(3).build());
        Recorder retried = collect(MaterialMonitor.get(), "retry");
        // With a limit of 3, the retriable 5001 answers end in 6007.
        retried.await("reportFailure:6007");
        // Retries in between produce no events; only the final 6007 is reported.
        assertEquals(List.of("collectSuccess", "reportFailure:6007"), retried.events);
        MaterialMonitor.shutdown();
        gateway.stop();

        // Past the day's quota: 3002, and later frames are skipped without reaching the gateway.
        monitor = start(APP_KEY, 1);
        // With a quota of 1, the first upload is accepted.
        collect(monitor, "q1").await("reportSuccess");
        // The second goes past the quota and gets 3002.
        collect(monitor, "q2").await("reportFailure:3002");
        Recorder skipped = collect(monitor, "q3");
        // The third is skipped without being sent.
        skipped.await("reportSkip");
        // Only q1's image reached the store.
        assertEquals(1, stored(".jpg").size());
    }
}
