/*
 * Acts as the process-wide entry point for capturing ad frames and reporting them. init() only
 * records the application and config, and the first get() builds a live instance that wires a
 * frame pipeline to an upload pipeline. Until init() runs, get() hands out a shared idle instance
 * whose methods log a warning and return empty or false. A foreground-activity holder is
 * registered once on init() and handed to the frame pipeline. shutdown() clears all static state
 * and releases whatever was created, so a later init() and get() start fresh.
 */
package com.github.ixlevia.monitor;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.github.ixlevia.monitor.internal.ForegroundActivityHolder;
import com.github.ixlevia.monitor.internal.FrameContract;
import com.github.ixlevia.monitor.internal.FrameReportSink;
import com.github.ixlevia.monitor.internal.LogUtil;
import com.github.ixlevia.monitor.internal.MaterialFramePipeline;
import com.github.ixlevia.monitor.internal.MaterialUploadPipeline;
import com.thinkup.core.api.TUAdInfo;

import java.util.Collections;
import java.util.List;

public final class MaterialMonitor implements FrameContract {

    public static final String VERSION = "1.0";

    /**
     * Pending arguments from init(), kept until get() builds the real instance.
     */
    private static final class InitParams {
        final Application application;
        final MaterialMonitorConfig config;

        InitParams(Application application, MaterialMonitorConfig config) {
            this.application = application;
            this.config = config;
        }
    }

    /**
     * Volatile so the unlocked read in get() sees a fully built instance; the other statics are
     * touched only while holding the class lock.
     */
    private static volatile MaterialMonitor sInstance;
    private static InitParams sInitParams;
    private static ForegroundActivityHolder sForegroundHolder;
    private static MaterialMonitor sIdle;

    /**
     * True only for the placeholder built by the no-argument constructor, whose pipelines are
     * null; every pipeline-backed call checks it before touching a pipeline.
     */
    private final boolean idle;
    private final Application application;
    private volatile MaterialMonitorConfig config;

    private final MaterialFramePipeline framePipeline;
    private final MaterialUploadPipeline uploadPipeline;

    private MaterialMonitor() {
        this.idle = true;
        this.application = null;
        this.config = MaterialMonitorConfig.DEFAULT;
        this.framePipeline = null;
        this.uploadPipeline = null;
    }

    private MaterialMonitor(Application application,
                            MaterialMonitorConfig config) {
        this.idle = false;
        this.application = application;
        this.config = config != null ? config : MaterialMonitorConfig.DEFAULT;
        LogUtil.setPerfLoggingEnabled(this.config.isDebugPerfLogging());
        this.uploadPipeline = new MaterialUploadPipeline(application, this.config);
        // Frames the frame pipeline produces are forwarded into the upload queue; uploadPipeline
        // must be assigned above because the lambda reads that final field.
        FrameReportSink reportSink = (record, adInfo, callback) ->
                uploadPipeline.enqueueReport(record, adInfo, callback);
        // Reads sForegroundHolder, which init() sets before sInitParams can exist, so a built
        // instance gets the registered holder.
        this.framePipeline = new MaterialFramePipeline(
                application, this.config, sForegroundHolder, reportSink);
    }

    public static void init(Application application) {
        init(application, MaterialMonitorConfig.DEFAULT);
    }

    public static void init(Application application,
                            MaterialMonitorConfig config) {
        // Null arguments are rejected with a log, leaving any earlier init untouched.
        if (application == null || config == null) {
            LogUtil.e(LogUtil.SCOPE_MONITOR, "init ignored: param is null");
            return;
        }
        synchronized (MaterialMonitor.class) {
            sInitParams = new InitParams(application, config);
            // Registered once per lifetime; a repeated init reuses the holder instead of
            // registering a second one.
            if (sForegroundHolder == null) {
                sForegroundHolder = new ForegroundActivityHolder();
                sForegroundHolder.register(application);
            }
            // Once an instance exists, the new config is pushed into it and its pipelines right
            // away; otherwise the config waits in sInitParams for get().
            if (sInstance != null) {
                sInstance.applyConfig(config);
            }
        }
    }

    private void applyConfig(MaterialMonitorConfig newConfig) {
        this.config = newConfig != null ? newConfig : MaterialMonitorConfig.DEFAULT;
        LogUtil.setPerfLoggingEnabled(this.config.isDebugPerfLogging());
        framePipeline.applyConfig(this.config);
        uploadPipeline.applyConfig(this.config);
        LogUtil.perf(LogUtil.SCOPE_MONITOR, "init applyConfig success");
    }

    /**
     * True once init() has succeeded and until shutdown(), whether or not get() has built the
     * instance yet.
     */
    public static boolean isReady() {
        synchronized (MaterialMonitor.class) {
            return sInstance != null || sInitParams != null;
        }
    }

    public static MaterialMonitor get() {
        // Double-checked locking: the lock is taken only while no live instance is published.
        MaterialMonitor local = sInstance;
        if (local != null) {
            return local;
        }
        synchronized (MaterialMonitor.class) {
            local = sInstance;
            if (local != null) {
                return local;
            }
            if (sInitParams != null) {
                local = new MaterialMonitor(sInitParams.application, sInitParams.config);
                sInstance = local;
                // Cleared so the params are consumed once; later init() calls reach the live
                // instance through applyConfig.
                sInitParams = null;
                return local;
            }
            // Without init the same idle placeholder is returned each time; it is never stored in
            // sInstance, so a later init plus get still builds the real instance.
            if (sIdle == null) {
                sIdle = new MaterialMonitor();
            }
            return sIdle;
        }
    }

    public static void shutdown() {
        MaterialMonitor instance;
        ForegroundActivityHolder holder;
        InitParams params;
        // Statics are snapshotted and cleared under the lock, and the slower unregister and
        // pipeline shutdowns run after it is released.
        synchronized (MaterialMonitor.class) {
            instance = sInstance;
            holder = sForegroundHolder;
            params = sInitParams;
            sInstance = null;
            sInitParams = null;
            sForegroundHolder = null;
            sIdle = null;
        }
        if (instance != null) {
            instance.release(holder);
        } else if (holder != null && params != null) {
            // Never built: the holder that init() registered is unregistered here.
            holder.unregister(params.application);
        }
    }

    /**
     * Unregisters the holder when one was captured, then shuts down frame capture before the
     * upload pipeline it feeds.
     */
    private void release(ForegroundActivityHolder holder) {
        if (holder != null) {
            holder.unregister(application);
        }
        framePipeline.shutdown();
        uploadPipeline.shutdown();
    }

    public MaterialMonitorConfig getConfig() {
        return config;
    }

    @Override
    public void flushPendingFrames() {
        if (idle) {
            LogUtil.warnNotInitialized("flushPendingFrames");
            return;
        }
        uploadPipeline.flushPendingFrames();
    }

    @Override
    public void collectFrameFromAdContainer(View targetView,
                                            TUAdInfo adInfo,
                                            AdTimingInput adTiming,
                                            FrameOptions options,
                                            FrameCallback callback) {
        if (idle) {
            LogUtil.warnNotInitialized("collectFrameFromAdContainer");
            return;
        }
        framePipeline.collectFrameFromAdContainer(targetView, adInfo, adTiming, options, callback);
    }

    @Override
    public void collectFrameFromNativeAdContainer(View targetView,
                                                  TUAdInfo adInfo,
                                                  AdTimingInput adTiming,
                                                  FrameOptions options,
                                                  String creativeAssetUrl,
                                                  FrameCallback callback) {
        if (idle) {
            LogUtil.warnNotInitialized("collectFrameFromNativeAdContainer");
            return;
        }
        framePipeline.collectFrameFromNativeAdContainer(
                targetView, adInfo, adTiming, options, creativeAssetUrl, callback);
    }

    @Override
    public void collectFrameFromAdPage(Activity hostActivity,
                                       TUAdInfo adInfo,
                                       AdTimingInput adTiming,
                                       FrameOptions options,
                                       FrameCallback callback) {
        if (idle) {
            LogUtil.warnNotInitialized("collectFrameFromAdPage");
            return;
        }
        framePipeline.collectFrameFromAdPage(hostActivity, adInfo, adTiming, options, callback);
    }

    @Override
    public void onAdClosed(TUAdInfo adInfo) {
        // Unlike the other entry points, an idle instance ignores this call silently, without a
        // warning.
        if (idle) {
            return;
        }
        framePipeline.onAdClosed(adInfo);
    }

    @Override
    public List<FrameRecord> getRecords(MaterialStyle style) {
        if (idle) {
            LogUtil.warnNotInitialized("getRecords");
            return Collections.emptyList();
        }
        return framePipeline.getRecords(style);
    }

    @Override
    public boolean deleteRecord(FrameRecord record) {
        if (idle) {
            LogUtil.warnNotInitialized("deleteRecord");
            return false;
        }
        // Any queued upload for the record is cancelled before the frame pipeline deletes it, so
        // the upload queue drops it first.
        uploadPipeline.cancelPending(record);
        return framePipeline.deleteRecord(record);
    }

    @Override
    public void reportFrameRecord(FrameRecord record, TUAdInfo adInfo) {
        // Reports with no callback.
        reportFrameRecord(record, adInfo, null);
    }

    @Override
    public void reportFrameRecord(FrameRecord record,
                                  TUAdInfo adInfo,
                                  ReportCallback callback) {
        if (idle) {
            LogUtil.warnNotInitialized("reportFrameRecord");
            return;
        }
        // Uses the same queue that captured frames reach through the report sink.
        uploadPipeline.enqueueReport(record, adInfo, callback);
    }

    @Override
    public void detachCallback(ReportCallback callback) {
        if (idle) {
            LogUtil.warnNotInitialized("detachCallback");
            return;
        }
        uploadPipeline.detachCallback(callback);
    }
}
