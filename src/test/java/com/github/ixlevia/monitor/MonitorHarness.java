/*
 * Helpers shared by the tests. They provide fixed ad info and timing, FrameOptions that set only a
 * delay, and an activity showing one solid coloured block that adView finds by its id. They also
 * pump the main looper so tests can wait. Robolectric's main looper runs only when told to.
 * pumpUntil advances it in 50 ms steps, with short real sleeps in between so other threads
 * progress, and fails after 20 s. Recorder turns each callback into a string event in a
 * thread-safe list, and await polls that list.
 */
package com.github.ixlevia.monitor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.thinkup.core.api.TUAdInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the tests share: an app's ad page, a recording callback, and pumping the main looper. */
final class MonitorHarness {

    /**
     * Request, fill and show one second apart, in Unix milliseconds. Being fixed lets tests
     * compare records against them, such as show_ts = showTimeMs / 1000.
     */
    static final AdTimingInput TIMING = new AdTimingInput(1_700_000_000_000L, 1_700_000_001_000L,
            1_700_000_002_000L);

    private MonitorHarness() {
    }

    static TUAdInfo adInfo(String format, String showId) {
        // Every ad gets the same placement, source and request ids, so tests can expect
        // placement-7 back.
        return new TUAdInfo().setFormat(format).setShowId(showId).setPlacementId("placement-7")
                .setAdsourceId("source-3").setRequestId("request-1");
    }

    static FrameOptions delay(long delayMs) {
        // All other options stay at the builder's defaults.
        return new FrameOptions.Builder().delayMs(delayMs).build();
    }

    /** A resumed Activity showing one solid block of the given colour and size, with "AD" on it. */
    static ActivityController<Activity> showAdActivity(int color, int width, int height) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        TextView ad = new TextView(controller.get());
        // adView looks the block up by this id.
        ad.setId(android.R.id.text1);
        ad.setText("AD");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(color);
        FrameLayout root = new FrameLayout(controller.get());
        // The root has the same colour as the block, so the whole window is that colour around it
        // as well.
        root.setBackgroundColor(color);
        root.addView(ad, new FrameLayout.LayoutParams(width, height));
        controller.get().setContentView(root);
        // Runs pending layout and drawing so the block has its size before a test uses it.
        idle();
        return controller;
    }

    static View adView(Activity activity) {
        // Returns null if the activity has no view with that id.
        return activity.findViewById(android.R.id.text1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with short real waits for the background threads, until done. */
    static void pumpUntil(String what, BooleanSupplier done) {
        // A 20 s wall-clock limit on each wait.
        long end = System.currentTimeMillis() + 20_000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Advances the main looper's virtual clock by 50 ms, delivering any messages that are
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // A real 10 ms sleep so work on other threads can make progress between pumps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of a checked exception.
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for checking that nothing more arrives. */
    static void pumpFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Builds on pumpUntil with a wall-clock condition, so millis must stay under its 20 s
        // limit.
        pumpUntil("time to pass", () -> System.currentTimeMillis() >= end);
    }

    /** Every event as "name" or "name:code", in the order it arrived. */
    static final class Recorder extends AbstractFrameCallback {
        /**
         * A copy-on-write list, because callbacks may add events on another thread while the test
         * reads them.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile FrameRecord collected;
        /**
         * Filled inside onCollectSuccess, before anything can remove the file. The report tests
         * later find the file deleted after upload, yet still compare these bytes.
         */
        volatile byte[] collectedBytes;
        volatile FrameRecord reported;

        @Override
        public void onCollectSuccess(FrameRecord record) {
            collected = record;
            try {
                // URL-only records have no file, so the bytes stay null for them.
                collectedBytes = record.file == null ? null : Files.readAllBytes(record.file.toPath());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            events.add("collectSuccess");
        }

        @Override
        public void onCollectFailure(int errorCode, String message, Throwable throwable) {
            // Each event is a name, or a name and error code, such as collectFailure:6005.
            events.add("collectFailure:" + errorCode);
        }

        @Override
        public void onReportSuccess(FrameRecord record) {
            reported = record;
            events.add("reportSuccess");
        }

        @Override
        public void onReportSkip(FrameRecord record, String reason) {
            events.add("reportSkip");
        }

        @Override
        public void onReportFailure(int errorCode, String message, FrameRecord record, Throwable t) {
            events.add("reportFailure:" + errorCode);
        }

        boolean has(String event) {
            return events.contains(event);
        }

        void await(String event) {
            // The failure message lists the events received so far.
            pumpUntil(event + " (got " + events + ")", () -> has(event));
        }
    }
}
