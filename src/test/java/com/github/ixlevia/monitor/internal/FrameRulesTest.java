/*
 * Robolectric tests that fix the pure rules the capture jobs depend on: mapping an ad format to a
 * style, choosing a creative id, clamping option and config values, choosing which view to
 * capture, and keeping a saved JPEG within a size budget. Each test builds its own objects, so the
 * tests share no state. The view test idles the main looper after each window change so the lookup
 * sees the updated hierarchy. The JPEG test reuses one storage for three saves and counts the
 * resulting files at the end.
 */
package com.github.ixlevia.monitor.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.github.ixlevia.monitor.FrameOptions;
import com.github.ixlevia.monitor.MaterialMonitorConfig;
import com.github.ixlevia.monitor.MaterialStyle;
import com.thinkup.core.api.TUAdInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** The rules the jobs rest on: styles and creative ids, option clamping, page resolution, JPEG budget. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

    @Test
    public void adFormatMapsToStyleAndCreativeIdFollowsItsOrder() throws Exception {
        // Format matching ignores case, as "banner", "RewardedVideo" and "NATIVE" show, while any
        // unmatched format or a null info falls back to SPLASH.
        assertSame(MaterialStyle.BANNER, AdInfoResolver.resolveStyle(new TUAdInfo().setFormat("banner")));
        assertSame(MaterialStyle.REWARDED_VIDEO, AdInfoResolver.resolveStyle(new TUAdInfo().setFormat("RewardedVideo")));
        assertSame(MaterialStyle.NATIVE, AdInfoResolver.resolveStyle(new TUAdInfo().setFormat("NATIVE")));
        // "Rewarded" is not "RewardedVideo", so it takes the fallback.
        assertSame(MaterialStyle.SPLASH, AdInfoResolver.resolveStyle(new TUAdInfo().setFormat("Rewarded")));
        assertSame(MaterialStyle.SPLASH, AdInfoResolver.resolveStyle(null));

        Map<String, Object> ext = new HashMap<>();
        // With no creative_id, the id comes from offer_id, and the number 77 becomes the text
        // "77".
        ext.put("offer_id", 77);
        assertEquals("77", AdInfoResolver.extractCreativeId(ext));
        // A top-level creative_id beats offer_id even when it is empty.
        ext.put("creative_id", "");
        assertEquals("", AdInfoResolver.extractCreativeId(ext));
        ext.put("creative_id", "top-level");
        // An empty nested creative_id under nw_extra_info is skipped, so the top-level one still
        // wins.
        ext.put("nw_extra_info", new JSONObject().put("creative_id", ""));
        assertEquals("top-level", AdInfoResolver.extractCreativeId(ext));
        // A non-empty nested id outranks the top-level one.
        ext.put("nw_extra_info", new JSONObject().put("creative_id", "network"));
        assertEquals("network", AdInfoResolver.extractCreativeId(ext));

        // The snapshot takes ecpm from publisher revenue here, and its creative id follows the
        // same order as above.
        AdInfoSnapshot snap = AdInfoSnapshot.fromAdInfo(new TUAdInfo().setExtInfoMap(ext).setPublisherRevenue(0.25));
        assertEquals("network", snap.creativeId);
        assertEquals(0.25, snap.ecpm, 0.0);
        // Serialising, parsing and serialising again must give identical text, so no field may be
        // lost or reformatted.
        assertEquals(snap.toJsonString(), AdInfoSnapshot.fromJson(snap.toJsonString()).toJsonString());
    }

    @Test
    public void optionsAndConfigAreClampedIntoRange() {
        // Out-of-range values are clamped, not rejected: the delay goes up to 0, size to the 80 KB
        // floor, long edge to 540.
        FrameOptions low = new FrameOptions.Builder().delayMs(-100).maxSizeKb(50).maxLongEdge(100).build();
        assertEquals(0L, low.delayMs);
        assertEquals(80, low.maxSizeKb);
        assertEquals(540, low.maxLongEdge);
        // Values above range drop to the 300 KB and 1440 px ceilings.
        FrameOptions high = new FrameOptions.Builder().maxSizeKb(500).maxLongEdge(2000).build();
        assertEquals(300, high.maxSizeKb);
        assertEquals(1440, high.maxLongEdge);

        // The URL is trimmed, zero attempts becomes 1, the negative delay -5 becomes 0, and a 10
        // ms timeout rises to 3000.
        MaterialMonitorConfig config = new MaterialMonitorConfig.Builder().baseUploadUrl("  http://h/  ")
                .appId("id").appKey("key").maxUploadAttempts(0).retryDelayMs(-5, 40)
                .connectTimeoutMs(10).build();
        assertEquals("http://h/", config.getBaseUploadUrl());
        assertTrue(config.isUploadConfigured());
        assertEquals(1, config.getMaxUploadAttempts());
        // Retry index -1 gives the first delay (0), and index 7, past the end, gives the last
        // (40).
        assertEquals(0L, config.getRetryDelayMs(-1));
        assertEquals(40L, config.getRetryDelayMs(7));
        assertEquals(3000, config.getConnectTimeoutMs());
        // A blank URL leaves upload unconfigured even with an id and key.
        assertFalse(new MaterialMonitorConfig.Builder().baseUploadUrl(" ").appId("id").appKey("key")
                .build().isUploadConfigured());
    }

    @Test
    public void capturedPageIsTheTopOverlayElseTheHostDecor() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = host.getWindow().getDecorView();
        // With nothing above the content, the decor view itself is captured.
        assertSame(decor, HostOverlayViewLocator.resolveCaptureView(host, null));

        // A large view laid straight on the decor, above the content, is an overlay.
        FrameLayout overlay = new FrameLayout(host);
        ((ViewGroup) decor).addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The idle runs the pending layout, so the lookup sees the added view.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(overlay, HostOverlayViewLocator.resolveCaptureView(host, null));

        // A dialog window on top wins over both.
        Dialog dialog = new Dialog(host);
        View dialogContent = new View(host);
        dialog.setContentView(dialogContent, new ViewGroup.LayoutParams(300, 300));
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog lives in its own window, so the result is that window's root view rather than
        // the host's decor.
        assertSame(dialogContent.getRootView(), HostOverlayViewLocator.resolveCaptureView(host, null));

        host.finish();
        // Once the activity is finishing, there is nothing to capture.
        assertNull(HostOverlayViewLocator.resolveCaptureView(host, null));
    }

    @Test
    public void jpegStaysWithinTheBudgetByLoweringQualityThenDownscaling() {
        FrameStorage storage = new FrameStorage(RuntimeEnvironment.getApplication());
        // A single flat colour compresses far under 80 KB, so the image keeps its full 600 px
        // width.
        Bitmap solid = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        solid.eraseColor(Color.BLUE);
        File small = storage.saveBitmap(solid, MaterialStyle.SPLASH, "p", "s", "u1", 80, 1_000L, true);
        assertEquals(600, BitmapFactory.decodeFile(small.getPath()).getWidth());
        assertTrue(small.getName().startsWith("splash_"));

        // Random noise seeded with 7 is the same on every run and compresses badly, so the budget
        // forces a smaller width.
        int[] noise = new int[700 * 700];
        Random random = new Random(7);
        for (int i = 0; i < noise.length; i++) {
            noise[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        Bitmap busy = Bitmap.createBitmap(noise, 700, 700, Bitmap.Config.ARGB_8888);
        File fitted = storage.saveBitmap(busy, MaterialStyle.SPLASH, "p", "s", "u2", 80, 2_000L, false);
        assertTrue(fitted.length() <= 80 * 1024);
        assertTrue(BitmapFactory.decodeFile(fitted.getPath()).getWidth() < 700);

        // A 1 KB budget cannot be met at all, so the save returns null.
        assertNull(storage.saveBitmap(busy, MaterialStyle.SPLASH, "p", "s", "u3", 1, 3_000L, false));
        // Only the two successful saves are on disk; the failed save left no file.
        assertEquals(2, storage.listStyleFiles(MaterialStyle.SPLASH).length);
    }
}
