/*
 * Runs the SDK end to end inside a Robolectric test. It initialises MaterialMonitor from the
 * gateway system properties, builds an activity whose only content is a 150-pixel-high orange
 * banner, and asks the monitor to collect a frame from that banner. Outcomes come back through one
 * callback. Every terminal method of that callback sets the shared finished flag. The test then
 * pumps the main looper until the flag is set or 30 seconds pass, and only then detaches the
 * callback and shuts the monitor down.
 */
package com.github.ixlevia.monitor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.ixlevia.monitor.AbstractFrameCallback;
import com.github.ixlevia.monitor.AdTimingInput;
import com.github.ixlevia.monitor.FrameCallback;
import com.github.ixlevia.monitor.FrameOptions;
import com.github.ixlevia.monitor.FrameRecord;
import com.github.ixlevia.monitor.MaterialMonitor;
import com.github.ixlevia.monitor.MaterialMonitorConfig;
import com.thinkup.core.api.TUAdInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The host app's part, with Robolectric as its Android host: it starts the SDK against the gateway
 * given by the system properties gateway.url, gateway.appId and gateway.appKey, shows a placeholder
 * banner, collects it, lets the SDK upload it, and prints every callback it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    /**
     * Written by the callbacks and read by the wait loop, so it is volatile. Collect success does
     * not set it: the loop keeps waiting until a report outcome or a collect failure arrives.
     */
    private volatile boolean finished;

    @Test
    public void run() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        // When a system property is unset, its setting falls back to a local gateway address and
        // demo credentials.
        MaterialMonitor.init(application, new MaterialMonitorConfig.Builder()
                .baseUploadUrl(System.getProperty("gateway.url", "http://127.0.0.1:8787"))
                .appId(System.getProperty("gateway.appId", "demo-app"))
                .appKey(System.getProperty("gateway.appKey", "demo-key"))
                .build());

        // setup() takes the activity through create, start and resume, so the banner below ends up
        // in a shown window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView banner = new TextView(activity);
        banner.setText("AD");
        banner.setTextSize(40);
        banner.setTextColor(Color.WHITE);
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.rgb(230, 120, 0));
        FrameLayout page = new FrameLayout(activity);
        // Full width and 150 pixels high. The banner must get a real size at layout, or there is
        // no bitmap to capture.
        page.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
        activity.setContentView(page);

        // One clock read feeds the show id and the timing. The show id therefore differs on each
        // run.
        long now = System.currentTimeMillis();
        TUAdInfo adInfo = new TUAdInfo().setFormat("Banner").setPlacementId("example-placement")
                .setShowId("example-show-" + now);
        FrameCallback callback = new AbstractFrameCallback() {
            @Override
            public void onCollectSuccess(FrameRecord record) {
                System.out.println("collect success: " + record.file + " (" + record.file.length() + " bytes)");
            }

            @Override
            public void onCollectFailure(int errorCode, String message, Throwable throwable) {
                System.out.println("collect failure: " + errorCode + " " + message);
                finished = true;
            }

            @Override
            public void onReportSuccess(FrameRecord record) {
                System.out.println("report success: show_id=" + record.showId);
                finished = true;
            }

            @Override
            public void onReportSkip(FrameRecord record, String reason) {
                System.out.println("report skipped: " + reason);
                finished = true;
            }

            @Override
            public void onReportFailure(int errorCode, String message, FrameRecord record, Throwable t) {
                System.out.println("report failure: " + errorCode + " " + message);
                finished = true;
            }
        };
        // The timing puts the request 800 ms before now and the fill 300 ms before now, with the
        // show at now. Delay and scaling come from the default options.
        MaterialMonitor.get().collectFrameFromAdContainer(banner, adInfo,
                new AdTimingInput(now - 800, now - 300, now), FrameOptions.defaults(), callback);

        // The app's main looper: the SDK delivers its callbacks there.
        long end = System.currentTimeMillis() + 30_000L;
        // Each pass advances the main looper by 50 ms, which delivers posted callbacks. It then
        // sleeps 10 ms of real time so background threads can progress. The loop ends when
        // finished is set or 30 s of wall clock have passed.
        while (!finished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // A timeout only prints a line; the test itself still passes.
        if (!finished) {
            System.out.println("no answer from the SDK within 30 s");
        }
        // Detaching comes before shutdown, once the wait is over.
        MaterialMonitor.get().detachCallback(callback);
        MaterialMonitor.shutdown();
    }
}
