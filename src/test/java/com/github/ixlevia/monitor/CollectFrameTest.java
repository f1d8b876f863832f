/*
 * Robolectric tests for frame collection. Each test shows an activity with a solid coloured ad
 * block, then asks the monitor to collect from a view, a native ad or a whole page. It pumps the
 * main looper through the harness Recorder until the expected event arrives. Successful captures
 * are checked by decoding the saved file and sampling a pixel within a colour tolerance. Failure
 * paths are checked by the error code in the event. Every test runs on a fresh instance with the
 * default config, so upload is never configured.
 */
package com.github.ixlevia.monitor;

import static com.github.ixlevia.monitor.MonitorHarness.TIMING;
import static com.github.ixlevia.monitor.MonitorHarness.adInfo;
import static com.github.ixlevia.monitor.MonitorHarness.adView;
import static com.github.ixlevia.monitor.MonitorHarness.delay;
import static com.github.ixlevia.monitor.MonitorHarness.pumpFor;
import static com.github.ixlevia.monitor.MonitorHarness.showAdActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.view.View;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.github.ixlevia.monitor.MonitorHarness.Recorder;
import com.thinkup.core.api.TUAdInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Jobs 2 to 6: collecting frames from a container, a native ad and an ad page; stored frames. */
@RunWith(RobolectricTestRunner.class)
public class CollectFrameTest {

    /**
     * Read after init, so it holds the configured instance rather than an idle one.
     */
    private MaterialMonitor monitor;

    @Before
    public void setUp() {
        // Not configured for upload: the hand-on to the upload queue ends in 6008.
        MaterialMonitor.init(RuntimeEnvironment.getApplication(), MaterialMonitorConfig.DEFAULT);
        monitor = MaterialMonitor.get();
    }

    @After
    public void tearDown() {
        // Shutdown drops the process-wide instance, so the next test's init starts on a new one.
        MaterialMonitor.shutdown();
    }

    @Test
    public void containerFrameIsScaledSavedAsJpegAndHandedOnForUpload() {
        // An 800 by 400 red block, aspect ratio 2:1.
        Activity activity = showAdActivity(Color.RED, 800, 400).get();
        Recorder cb = new Recorder();
        // The capture waits 200 ms, scales the long edge down to 540 and caps the file at 80 KB.
        FrameOptions options = new FrameOptions.Builder().delayMs(200).maxLongEdge(540).maxSizeKb(80).build();

        monitor.collectFrameFromAdContainer(adView(activity), adInfo("Banner", "show-1"), TIMING, options, cb);
        // Collect success arrives first. The hand-on to upload then fails with 6008, because the
        // default config carries no upload settings.
        cb.await("collectSuccess");
        cb.await("reportFailure:6008");

        FrameRecord record = cb.collected;
        assertEquals("show-1", record.showId);
        assertEquals("placement-7", record.placementId);
        assertEquals(MaterialStyle.BANNER, record.style);
        assertEquals(TIMING.requestTimeMs, record.requestTimeMs);
        assertEquals(TIMING.fillTimeMs, record.fillTimeMs);
        assertEquals(TIMING.showTimeMs, record.showTimeMs);
        File bannerDir = new File(RuntimeEnvironment.getApplication()
                .getExternalFilesDir(Environment.DIRECTORY_PICTURES), "material_monitor/banner");
        assertEquals(bannerDir, record.file.getParentFile());
        // The 80 KB cap is measured as 80 × 1024 = 81920 bytes.
        assertTrue(record.file.length() <= 80 * 1024);
        // Every JPEG file starts with the bytes FF D8.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(cb.collectedBytes, 2));
        Bitmap saved = BitmapFactory.decodeFile(record.file.getPath());
        // The long edge 800 is scaled to 540, a factor of 0.675. The height becomes 400 × 0.675 =
        // 270, which keeps the 2:1 ratio.
        assertEquals(540, saved.getWidth());
        assertEquals(270, saved.getHeight());
        // This point lies inside the red block; the tolerance absorbs JPEG colour drift.
        assertColorNear(Color.RED, saved.getPixel(30, 30));
    }

    @Test
    public void containerWithAVideoTextureKeepsItsOwnDrawingAroundTheFrame() {
        // The ad block here is a tiny 10 by 10; the container added below is what gets collected.
        Activity activity = showAdActivity(Color.RED, 10, 10).get();
        FrameLayout container = new FrameLayout(activity);
        container.setBackgroundColor(Color.BLUE);
        TextureView video = new TextureView(activity);
        video.setSurfaceTexture(new SurfaceTexture(false));
        container.addView(video, new FrameLayout.LayoutParams(300, 400));
        // Taller than the screen: too little shows for a window copy, so the video frame is composed.
        ((ViewGroup) activity.findViewById(android.R.id.content))
                .addView(container, new FrameLayout.LayoutParams(300, 2000));
        // Lays out the new container before the collect reads its size.
        MonitorHarness.idle();
        Recorder cb = new Recorder();

        monitor.collectFrameFromAdContainer(container, adInfo("Banner", "show-t"), TIMING, delay(0), cb);
        cb.await("collectSuccess");

        Bitmap saved = BitmapFactory.decodeFile(cb.collected.file.getPath());
        // Three quarters of the way down lies far below the 400-pixel video at the top of the
        // 2000-pixel container. That point must show the container's own blue background.
        assertColorNear(Color.BLUE, saved.getPixel(saved.getWidth() / 2, saved.getHeight() * 3 / 4));
    }

    @Test
    public void nativeAdWithHttpUrlGivesUrlOnlyRecordElseFallsBackToScreenshot() {
        Activity activity = showAdActivity(Color.BLUE, 200, 100).get();
        Recorder urlOnly = new Recorder();
        // With an https URL, the test expects a record that carries the URL and has no file.
        monitor.collectFrameFromNativeAdContainer(adView(activity), adInfo("Native", "show-n"), TIMING,
                delay(0), "https://cdn.test/creative.jpg", urlOnly);
        urlOnly.await("collectSuccess");
        assertNull(urlOnly.collected.file);
        assertEquals("https://cdn.test/creative.jpg", urlOnly.collected.imageUrl);
        assertEquals(MaterialStyle.NATIVE, urlOnly.collected.style);

        Recorder fallback = new Recorder();
        // An ftp URL is not taken. The collect falls back to a screenshot saved in the native
        // folder, and imageUrl is empty.
        monitor.collectFrameFromNativeAdContainer(adView(activity), adInfo("Native", "show-m"), TIMING,
                delay(0), "ftp://cdn.test/creative.jpg", fallback);
        fallback.await("collectSuccess");
        assertEquals("", fallback.collected.imageUrl);
        assertEquals("native", fallback.collected.file.getParentFile().getName());
        assertColorNear(Color.BLUE, BitmapFactory.decodeFile(fallback.collected.file.getPath()).getPixel(10, 10));
    }

    @Test
    public void adPageCapturesTheNewerForegroundActivityOverTheHost() {
        // The host is shown first. A newer full-screen green activity then goes on top of it.
        Activity host = showAdActivity(Color.RED, 100, 100).get();
        Activity adPage = showAdActivity(Color.GREEN, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT).get();
        Recorder cb = new Recorder();

        // The host is passed in, yet the newer green page is what the test expects in the capture.
        monitor.collectFrameFromAdPage(host, adInfo("Interstitial", "show-p"), TIMING, delay(100), cb);
        cb.await("collectSuccess");

        assertEquals("interstitial", cb.collected.file.getParentFile().getName());
        Bitmap saved = BitmapFactory.decodeFile(cb.collected.file.getPath());
        View decor = adPage.getWindow().getDecorView();
        // The saved frame has exactly the decor view's width and height.
        assertEquals(decor.getWidth(), saved.getWidth());
        assertEquals(decor.getHeight(), saved.getHeight());
        assertColorNear(Color.GREEN, saved.getPixel(saved.getWidth() / 2, saved.getHeight() * 3 / 4));
    }

    @Test
    public void storedFramesAreListedNewestFirstAndDeletedOneByOne() throws Exception {
        Activity activity = showAdActivity(Color.RED, 100, 60).get();
        Recorder first = new Recorder();
        // Each collect waits 100 ms before its capture.
        monitor.collectFrameFromAdContainer(adView(activity), adInfo("Banner", "a"), TIMING, delay(100), first);
        first.await("collectSuccess");
        // A real pause, so the two collections are apart in time and the newest-first order has
        // something to go by.
        Thread.sleep(20);
        Recorder second = new Recorder();
        monitor.collectFrameFromAdContainer(adView(activity), adInfo("Banner", "b"), TIMING, delay(100), second);
        second.await("collectSuccess");

        // Expected order is newest first: the second frame, then the first.
        List<FrameRecord> records = monitor.getRecords(MaterialStyle.BANNER);
        assertEquals(Arrays.asList(second.collected.file, first.collected.file),
                Arrays.asList(records.get(0).file, records.get(1).file));
        // A style with no frames yields an empty list, not null.
        assertTrue(monitor.getRecords(MaterialStyle.SPLASH).isEmpty());

        // Deleting is expected to remove the file on disk and drop the record from the listing.
        assertTrue(monitor.deleteRecord(records.get(0)));
        assertFalse(second.collected.file.exists());
        assertEquals(1, monitor.getRecords(MaterialStyle.BANNER).size());
        // The same record deleted again is already gone, so the call returns false.
        assertFalse(monitor.deleteRecord(records.get(0)));
    }

    @Test
    public void collectErrorPathsReportTheirCodes() {
        // The controller is kept so a view can be added to the same activity later.
        ActivityController<Activity> controller = showAdActivity(Color.RED, 100, 60);
        View view = adView(controller.get());
        TUAdInfo ad = adInfo("Banner", "show-e");

        // Null ad info, null timing, null view and a finishing host each lead to 6005.
        Recorder noAdInfo = new Recorder();
        monitor.collectFrameFromAdContainer(view, null, TIMING, delay(0), noAdInfo);
        Recorder noTiming = new Recorder();
        monitor.collectFrameFromAdContainer(view, ad, null, delay(0), noTiming);
        Recorder noView = new Recorder();
        monitor.collectFrameFromAdContainer(null, ad, TIMING, delay(0), noView);
        Recorder deadHost = new Recorder();
        Activity finishing = showAdActivity(Color.RED, 10, 10).get();
        // finish() marks the activity as finishing before it is handed to collectFrameFromAdPage.
        finishing.finish();
        monitor.collectFrameFromAdPage(finishing, ad, TIMING, delay(0), deadHost);
        // All four collects are started before any wait. Each has its own Recorder, so the order
        // in which they finish does not matter.
        noAdInfo.await("collectFailure:6005");
        noTiming.await("collectFailure:6005");
        noView.await("collectFailure:6005");
        deadHost.await("collectFailure:6005");

        // Detached during the delay: 6001.
        Recorder detached = new Recorder();
        // The 300 ms delay leaves time to detach the view before the capture runs.
        monitor.collectFrameFromAdContainer(view, adInfo("Banner", "show-d"), TIMING, delay(300), detached);
        ((ViewGroup) view.getParent()).removeView(view);
        detached.await("collectFailure:6001");

        // Attached but never laid out to a size: the layout wait times out with no bitmap, 6003.
        View empty = new View(controller.get());
        ((ViewGroup) controller.get().findViewById(android.R.id.content)).addView(empty, 0, 0);
        Recorder noBitmap = new Recorder();
        // The view is attached with 0 by 0 layout params, so it never gets a size to capture.
        monitor.collectFrameFromAdContainer(empty, adInfo("Banner", "show-z"), TIMING, delay(0), noBitmap);
        noBitmap.await("collectFailure:6003");
    }

    @Test
    public void saveFailureGives6004() throws Exception {
        // A plain file is put where the material_monitor storage directory would go, so saving the
        // frame fails.
        File picturesRoot = new File(RuntimeEnvironment.getApplication()
                .getExternalFilesDir(Environment.DIRECTORY_PICTURES), "material_monitor");
        assertTrue(picturesRoot.createNewFile());
        Activity activity = showAdActivity(Color.RED, 100, 60).get();
        Recorder cb = new Recorder();

        monitor.collectFrameFromAdContainer(adView(activity), adInfo("Banner", "s"), TIMING, delay(0), cb);

        cb.await("collectFailure:6004");
    }

    @Test
    public void adPageWithNoPageLeftGives6002() {
        ActivityController<Activity> host = showAdActivity(Color.RED, 100, 60);
        Recorder cb = new Recorder();

        // The 300 ms delay lets the host be destroyed before capture, which leaves no page to
        // take.
        monitor.collectFrameFromAdPage(host.get(), adInfo("Interstitial", "gone"), TIMING, delay(300), cb);
        host.pause().stop().destroy();

        cb.await("collectFailure:6002");
    }

    @Test
    public void adClosedDuringTheDelayCancelsWith6009() {
        Activity activity = showAdActivity(Color.RED, 100, 60).get();
        TUAdInfo ad = adInfo("Banner", "closing");
        Recorder container = new Recorder();
        // Both collects wait 500 ms, so the closes below land inside their delay.
        monitor.collectFrameFromAdContainer(adView(activity), ad, TIMING, delay(500), container);
        Recorder page = new Recorder();
        TUAdInfo pageAd = adInfo("Interstitial", "closing-page");
        monitor.collectFrameFromAdPage(activity, pageAd, TIMING, delay(500), page);

        // Closing each ad during its delay is expected to cancel that ad's collect.
        monitor.onAdClosed(ad);
        monitor.onAdClosed(pageAd);

        container.await("collectFailure:6009");
        page.await("collectFailure:6009");
        // Pumping past the 500 ms delay shows that nothing, such as a late success, follows the
        // cancel.
        pumpFor(300);
        assertEquals(List.of("collectFailure:6009"), container.events);
        assertEquals(List.of("collectFailure:6009"), page.events);
    }

    /**
     * Sums the absolute red, green and blue differences and ignores alpha; a sum under 60 passes.
     * For example, expected (255,0,0) against (240,10,5) gives 15+10+5 = 30, which passes.
     */
    static void assertColorNear(int expected, int actual) {
        int distance = Math.abs(Color.red(expected) - Color.red(actual))
                + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        // Masking with 0xFFFFFF drops alpha, so each colour prints as six hex digits.
        assertTrue(String.format("expected ~#%06X, got #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF),
                distance < 60);
    }
}
