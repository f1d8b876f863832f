package com.github.ixlevia.monitor;

import static com.github.ixlevia.monitor.MonitorHarness.TIMING;
import static com.github.ixlevia.monitor.MonitorHarness.adInfo;
import static com.github.ixlevia.monitor.MonitorHarness.adView;
import static com.github.ixlevia.monitor.MonitorHarness.delay;
import static com.github.ixlevia.monitor.MonitorHarness.pumpFor;
import static com.github.ixlevia.monitor.MonitorHarness.showAdActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;

import com.github.ixlevia.monitor.MonitorHarness.Recorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 1: init, get, reconfiguring in place, shutdown; and the idle instance without init. */
@RunWith(RobolectricTestRunner.class)
public class MaterialMonitorLifecycleTest {

    @After
    public void tearDown() {
        // Runs even when a test never called init, so no instance carries over into the next test.
        MaterialMonitor.shutdown();
    }

    @Test
    public void initGetReconfigureAndShutdown() {
        Application app = RuntimeEnvironment.getApplication();
        MaterialMonitorConfig first = new MaterialMonitorConfig.Builder().appId("a").build();
        MaterialMonitorConfig second = new MaterialMonitorConfig.Builder().appId("b")
                .debugPerfLogging(true).build();

        MaterialMonitor.init(app, first);
        assertTrue(MaterialMonitor.isReady());
        MaterialMonitor monitor = MaterialMonitor.get();
        assertSame(monitor, MaterialMonitor.get());
        assertSame(first, monitor.getConfig());

        // A second init on a live instance is expected to keep the instance and switch its config.
        MaterialMonitor.init(app, second);
        // A null application is expected to leave everything as it was: the config is still
        // second.
        MaterialMonitor.init(null, first);
        assertSame(monitor, MaterialMonitor.get());
        assertSame(second, monitor.getConfig());
        // debugPerfLogging on the new config is expected to produce the applyConfig success log
        // line.
        assertTrue("perf logging switched on", ShadowLog.getLogsForTag("MaterialLog@1.0").stream()
                .anyMatch(log -> log.msg.equals("[monitor] init applyConfig success")));

        MaterialMonitor.shutdown();
        assertFalse(MaterialMonitor.isReady());
        // After shutdown, get returns a different instance from the one kept above.
        assertNotSame(monitor, MaterialMonitor.get());

        // A caller that kept the shut-down instance gets 6008.
        Activity activity = showAdActivity(Color.RED, 50, 50).get();
        Recorder cb = new Recorder();
        monitor.collectFrameFromAdContainer(adView(activity), adInfo("Banner", "x"), TIMING, delay(0), cb);
        cb.await("collectFailure:6008");
    }

    @Test
    public void withoutInitGetReturnsAnIdleInstanceThatDoesNothing() {
        // No init has run in this test, and tearDown cleared any instance left by an earlier test.
        assertFalse(MaterialMonitor.isReady());
        MaterialMonitor idle = MaterialMonitor.get();
        assertSame(idle, MaterialMonitor.get());
        // The idle instance reports the DEFAULT config.
        assertSame(MaterialMonitorConfig.DEFAULT, idle.getConfig());
        Activity activity = showAdActivity(Color.RED, 50, 50).get();
        Recorder cb = new Recorder();

        idle.collectFrameFromAdContainer(adView(activity), adInfo("Banner", "x"), TIMING, delay(0), cb);
        idle.collectFrameFromAdPage(activity, adInfo("Splash", "y"), TIMING, delay(0), cb);
        // A record with no file, reported through the idle instance.
        idle.reportFrameRecord(new FrameRecord("x", "t", MaterialStyle.BANNER, "p", 0, 0, 0, 0, "", null),
                adInfo("Banner", "x"), cb);
        // 300 ms of pumping gives any stray callback time to show up.
        pumpFor(300);

        // None of the three calls produced any callback.
        assertTrue(cb.events.isEmpty());
        assertTrue(idle.getRecords(MaterialStyle.BANNER).isEmpty());
        // deleteRecord(null) on the idle instance returns false rather than throwing.
        assertFalse(idle.deleteRecord(null));
        assertTrue(ShadowLog.getLogsForTag("MaterialLog@1.0").stream()
                .anyMatch(log -> log.msg.contains("MaterialMonitor not initialized")));

        // A later init does not promote the idle instance that a caller kept.
        MaterialMonitor.init(RuntimeEnvironment.getApplication());
        // Init builds a new instance; the idle one the caller kept stays idle.
        assertNotSame(idle, MaterialMonitor.get());
        assertEquals(MaterialMonitorConfig.DEFAULT, MaterialMonitor.get().getConfig());
    }
}
