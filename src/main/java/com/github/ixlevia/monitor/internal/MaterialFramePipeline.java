/*
 * Captures ad creatives as images, or as a URL only, and stores them with their timing data for
 * reporting. Each public collect call checks its inputs, resolves the ad style and posts a delayed
 * step on the main looper. When that step runs it finds the view to capture and hands it to
 * BitmapFrameEngine, then compresses and saves the bitmap on a small IO pool. Success and failure
 * callbacks are posted back to the main thread, and each success is also queued to
 * FrameReportSink. Entries keyed by showId link a delayed step to onAdClosed, which can cancel it
 * before capture starts.
 */
package com.github.ixlevia.monitor.internal;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.github.ixlevia.monitor.AdTimingInput;
import com.github.ixlevia.monitor.ErrorCodes;
import com.github.ixlevia.monitor.FrameCallback;
import com.github.ixlevia.monitor.FrameOptions;
import com.github.ixlevia.monitor.FrameRecord;
import com.github.ixlevia.monitor.MaterialMonitorConfig;
import com.github.ixlevia.monitor.MaterialStyle;
import com.thinkup.core.api.TUAdInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 素材采集 Pipeline（主线程调度，IO 线程压缩落盘）。
 * <p>
 * 广告展示页采集在 {@link #mainHandler} 上执行渲染（{@link BitmapFrameEngine}）；
 * Bitmap 压缩与写盘由 {@link #ioExecutor} 完成。模块不长期持有 Activity/View 强引用；
 * 异步采集在延迟结束后重新解析当前宿主页（见 {@link #resolveAdPageCapture}）。
 */
public final class MaterialFramePipeline {

    static final String TAG = LogUtil.SCOPE_FRAME;
    private static final String VERSION_NAME = "1.0";

    /** IO 线程数上限，压缩辅助线程池。 */
    private static final int MAX_IO_THREADS = 2;
    /**
     * Idle IO workers end after this many seconds. allowCoreThreadTimeOut in the constructor lets
     * the pool drop to zero threads.
     */
    private static final long IO_KEEP_ALIVE_SECONDS = 60L;
    /** shutdown 时等待 IO 任务的最大时间。 */
    private static final long EXECUTOR_SHUTDOWN_TIMEOUT_SEC = 2L;

    /**
     * Main-looper handler that runs every delayed collect step and every callback delivery, so
     * FrameCallback methods are always called on the main thread.
     */
    private final Handler mainHandler;
    /**
     * Pool that compresses and writes bitmaps. It is also passed to BitmapFrameEngine, so both
     * share the same workers and the same shutdown.
     */
    private final ExecutorService ioExecutor;
    private final FrameStorage frameStorage;
    private final BitmapFrameEngine bitmapFrameEngine;
    /**
     * Receives each successful FrameRecord after the caller's onCollectSuccess has run.
     */
    private final FrameReportSink reportSink;
    /** 宿主 Activity 生命周期回调；用于延迟采集时解析当前前台页，避免持有宿主实例强引用。 */
    private final ForegroundActivityHolder activityHolder;

    /**
     * Volatile so that a config swapped by applyConfig on one thread is seen by others. A null
     * argument is replaced with DEFAULT, so this field is never null.
     */
    private volatile MaterialMonitorConfig config;
    /**
     * Volatile one-way flag. Once shutdown sets it, new collects fail with NOT_READY, and a
     * delayed step that has not yet run also fails with NOT_READY.
     */
    private volatile boolean shutdown;
    /** 进行中的延迟采集，用于广告关闭通知协调。 */
    private final ConcurrentHashMap<String, PendingCollect> pendingCollects = new ConcurrentHashMap<>();

    public MaterialFramePipeline(
            Application application,
            MaterialMonitorConfig config,
            ForegroundActivityHolder activityHolder,
            FrameReportSink reportSink) {
        // The handler is bound to the main looper no matter which thread builds the pipeline, so
        // later posts always land on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.config = config == null ? MaterialMonitorConfig.DEFAULT : config;
        this.activityHolder = activityHolder;
        this.frameStorage = new FrameStorage(application);
        this.reportSink = reportSink;
        // With zero core threads and an unbounded LinkedBlockingQueue, ThreadPoolExecutor queues
        // each task. It starts a worker only when none is running, so saves usually run one after
        // another and the limit of two is rarely reached.
        this.ioExecutor = new ThreadPoolExecutor(
                0,
                MAX_IO_THREADS,
                IO_KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        ((ThreadPoolExecutor) ioExecutor).allowCoreThreadTimeOut(true);
        // The provider reads the foreground Activity from the holder each time the engine asks.
        // This means the engine holds no Activity of its own between captures.
        this.bitmapFrameEngine =
                new BitmapFrameEngine(mainHandler, new BitmapFrameEngine.AdPageProvider() {
                    @Override
                    public Activity getAdPage() {
                        return activityHolder.getForegroundActivity();
                    }
                }, ioExecutor);
        LogUtil.perf(TAG, "MaterialFramePipeline v" + VERSION_NAME);
    }

    public void applyConfig(MaterialMonitorConfig config) {
        this.config = config == null ? MaterialMonitorConfig.DEFAULT : config;
    }

    /** 停止派发并等待 IO 收尾。 */
    public void shutdown() {
        // Makes repeated calls return at once. Because the check and the set are not atomic, two
        // threads calling at the same moment could both go on to the executor shutdown.
        if (shutdown) {
            return;
        }
        shutdown = true;
        try {
            // Pending entries are dropped first so that onAdClosed can no longer mark them. Then
            // every queued main-handler post is removed, including delayed collect steps and
            // callback deliveries that have not run yet.
            pendingCollects.clear();
            mainHandler.removeCallbacksAndMessages(null);
            // Blocks the calling thread for up to EXECUTOR_SHUTDOWN_TIMEOUT_SEC seconds while
            // queued saves finish. After that, shutdownNow interrupts the workers that are still
            // running.
            ioExecutor.shutdown();
            if (!ioExecutor.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                ioExecutor.shutdownNow();
            }
        } catch (InterruptedException ignored) {
            // 被中断时放弃等待，接受当前状态。
        }
    }

    /** 从广告容器 View 采集图片；NATIVE 样式时以容器所属 Activity 作为窗口归属提示。 */
    public void collectFrameFromAdContainer(
            View targetView,
            TUAdInfo adInfo,
            AdTimingInput timing,
            FrameOptions options,
            FrameCallback callback) {
        // These checks run before the style is resolved because dbgPerfCollectApi and the delayed
        // step both read adInfo and timing without null checks.
        if (adInfo == null) {
            deliverFrameFailure(callback, ErrorCodes.PARAM_INVALID, "adInfo is null", null);
            return;
        }
        if (timing == null) {
            deliverFrameFailure(callback, ErrorCodes.PARAM_INVALID, "timing is null", null);
            return;
        }

        final MaterialStyle style;
        try {
            // Style decides the BANNER delay rule in effectiveFrameOptions and the storage folder.
            // Any exception here is reported as PARAM_INVALID instead of being thrown to the
            // caller.
            style = AdInfoResolver.resolveStyle(adInfo);
        } catch (Throwable t) {
            deliverFrameFailure(callback, ErrorCodes.PARAM_INVALID, "resolveStyle failed", t);
            return;
        }

        dbgPerfCollectApi("collectFrameFromAdContainer", adInfo, timing, options, style, "");
        final String showId = adInfo.getShowId();
        // Registers before scheduling so that onAdClosed can cancel the capture during the delay.
        // No host Activity is pinned, so page resolution never applies here. An empty showId skips
        // registration, and then the capture cannot be cancelled.
        registerPendingCollect(showId, callback, null);
        Activity windowOwner = null;
        // Only NATIVE style passes the view's owning Activity to the engine as a window hint.
        // Other styles pass null and let the engine choose the window.
        if (style == MaterialStyle.NATIVE && targetView != null) {
            windowOwner = HostOverlayWindowRoots.activityFromContext(targetView.getContext());
        }
        runFrameFromViewInternal(
                targetView,
                style,
                adInfo,
                timing,
                options,
                "",
                callback,
                showId,
                windowOwner);
    }

    /** 从原生广告容器采集；{@code creativeAssetUrl} 为合法 http(s) 地址时仅上报 URL。 */
    public void collectFrameFromNativeAdContainer(
            View targetView,
            TUAdInfo adInfo,
            AdTimingInput timing,
            FrameOptions options,
            String creativeAssetUrl,
            FrameCallback callback) {
        if (adInfo == null) {
            deliverFrameFailure(callback, ErrorCodes.PARAM_INVALID, "adInfo is null", null);
            return;
        }
        if (timing == null) {
            deliverFrameFailure(callback, ErrorCodes.PARAM_INVALID, "timing is null", null);
            return;
        }

        // An invalid or non-http(s) URL becomes empty, which makes runFrameFromViewInternal take a
        // screenshot instead of reporting the URL.
        final String url = normalizeCreativeAssetUrl(creativeAssetUrl);
        final MaterialStyle style;
        try {
            style = AdInfoResolver.resolveStyle(adInfo);
        } catch (Throwable t) {
            deliverFrameFailure(callback, ErrorCodes.PARAM_INVALID, "resolveStyle failed", t);
            return;
        }

        dbgPerfCollectApi("collectFrameFromNativeAdContainer", adInfo, timing, options, style, url);
        Activity windowOwner = null;
        // Unlike collectFrameFromAdContainer, the hint here is taken from the view for every
        // style. The showId passed below is null, so no pending entry exists and onAdClosed cannot
        // cancel this capture.
        if (targetView != null) {
            windowOwner = HostOverlayWindowRoots.activityFromContext(targetView.getContext());
        }
        runFrameFromViewInternal(
                targetView,
                style,
                adInfo,
                timing,
                options,
                url,
                callback,
                null,
                windowOwner);
    }

    /** 采集当前广告展示页图片；延迟结束后重新解析展示页。 */
    public void collectFrameFromAdPage(
            final Activity hostActivity,
            final TUAdInfo adInfo,
            final AdTimingInput timing,
            FrameOptions options,
            FrameCallback callback) {
        // Only this entry point checks shutdown before validating. The other two reach the same
        // check inside runFrameFromViewInternal.
        if (rejectIfShutdown(callback)) {
            return;
        }
        if (hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
            deliverFrameFailure(callback, ErrorCodes.PARAM_INVALID, "hostActivity is invalid", null);
            return;
        }
        if (adInfo == null) {
            deliverFrameFailure(callback, ErrorCodes.PARAM_INVALID, "adInfo is null", null);
            return;
        }
        if (timing == null) {
            deliverFrameFailure(callback, ErrorCodes.PARAM_INVALID, "timing is null", null);
            return;
        }

        final MaterialStyle style;
        try {
            style = AdInfoResolver.resolveStyle(adInfo);
        } catch (Throwable t) {
            deliverFrameFailure(callback, ErrorCodes.PARAM_INVALID, "resolveStyle failed", t);
            return;
        }

        // Options are resolved here because their delayMs sets the wait before the page is looked
        // up. The capture itself then runs with a zero delay.
        final FrameOptions effective = effectiveFrameOptions(style, options);
        dbgPerfCollectApi("collectFrameFromAdPage", adInfo, timing, effective, style, "");
        final String showId = adInfo.getShowId();
        // hostActivity is stored only through a weak reference in the pending entry. The delayed
        // step treats it as the host page to avoid when it searches for the ad page.
        registerPendingCollect(showId, callback, hostActivity);

        // hostActivity 登记为锚点，展示页在延迟结束后重新解析。
        final WeakReference<FrameCallback> callbackRef = new WeakReference<>(callback);
        // The runnable keeps strong references to callback, adInfo and timing until it runs.
        // hostActivity is used only through the pending entry.
        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checks shutdown again at run time because shutdown may happen after
                            // this step was posted but before it runs.
                            if (rejectIfShutdown(callback)) {
                                return;
                            }
                            // 延迟期间广告已关闭则回调 6009 并退出
                            if (skipIfAdClosedBeforeCapture(showId, callbackRef)) {
                                return;
                            }
                            // The ad page is resolved only now, after the delay, because a
                            // full-screen ad Activity or overlay window may not exist when the
                            // call is made.
                            AdPageCapture pageCapture = resolveAdPageCapture(showId);
                            if (pageCapture == null) {
                                deliverFrameFailure(
                                        callbackRef,
                                        ErrorCodes.ACTIVITY_INVALID,
                                        "Ad page is no longer available.",
                                        null);
                                return;
                            }
                            Activity adPage = pageCapture.activity;
                            View pageView = pageCapture.view;
                            Activity pinnedHost = getPinnedHostActivity(showId);
                            LogUtil.perf(
                                    TAG,
                                    "collectFrameFromAdPage capture activity="
                                            + adPage.getClass().getName()
                                            + " target="
                                            + pageView.getClass().getSimpleName()
                                            + " targetSize="
                                            + pageView.getWidth()
                                            + "x"
                                            + pageView.getHeight()
                                            + " rootSameAsHostDecor="
                                            + HostOverlayViewLocator.isHostDecor(adPage, pageView)
                                            + " pinnedHost="
                                            + (pinnedHost == null
                                                    ? "null"
                                                    : pinnedHost.getClass().getSimpleName())
                                            + " placementId="
                                            + nz(adInfo.getPlacementId()));
                            // The delay has already passed, so it is reset to zero. For non-BANNER
                            // styles the inner step is still posted to the handler, but it runs on
                            // a later loop pass with no added wait.
                            FrameOptions afterDelay =
                                    new FrameOptions.Builder(effective).delayMs(0L).build();
                            // showId is passed as null so the inner step neither checks nor clears
                            // the pending entry. The finally block below clears it instead, before
                            // the inner step runs.
                            runFrameFromViewInternal(
                                    pageView,
                                    style,
                                    adInfo,
                                    timing,
                                    afterDelay,
                                    "",
                                    callback,
                                    null,
                                    adPage);
                        } catch (Throwable t) {
                            LogUtil.w(TAG, "frame delayed step failed", t);
                            deliverFrameFailure(
                                    callbackRef,
                                    ErrorCodes.COLLECTION_FAILED,
                                    "collectFrameFromAdPage err.",
                                    t);
                        } finally {
                            // Runs on every exit from this step, including the cancel and
                            // page-not-found returns. After this, onAdClosed for this showId has
                            // no effect.
                            clearPendingCollect(showId);
                        }
                    }
                },
                effective.delayMs);
    }

    /**
     * 广告展示页关闭通知：对已登记 pending 的延迟采集（{@link #collectFrameFromAdPage} /
     * {@link #collectFrameFromAdContainer}）生效。
     * 在延迟采集开始前标记，会令 {@link #skipIfAdClosedBeforeCapture} 放弃采集并回调 6009。
     */
    public void onAdClosed(TUAdInfo adInfo) {
        // Only marks the entry. The flag is read when the delayed step starts, so a close that
        // comes after that point, or after the entry is cleared, changes nothing.
        if (shutdown || adInfo == null) {
            return;
        }
        String showId = adInfo.getShowId();
        if (TextUtils.isEmpty(showId)) {
            return;
        }
        PendingCollect pending = pendingCollects.get(showId);
        if (pending != null) {
            pending.adClosed = true;
            LogUtil.perf(TAG, "onAdClosed showId=" + showId);
        }
    }

    /** 读取指定样式下已落盘的采集记录。 */
    public List<FrameRecord> getRecords(MaterialStyle style) {
        // Any storage error is logged and turned into an empty list, so callers never see an
        // exception from reading records.
        try {
            return frameStorage.getRecords(style);
        } catch (Throwable t) {
            LogUtil.w(TAG, "getRecords failed", t);
            return new ArrayList<>();
        }
    }

    /** 删除指定落盘记录。 */
    public boolean deleteRecord(FrameRecord record) {
        // Errors are logged and reported as false, which cannot be told apart from a record that
        // was not deleted.
        try {
            return frameStorage.deleteRecord(record);
        } catch (Throwable t) {
            LogUtil.w(TAG, "deleteRecord failed", t);
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Core
    // -------------------------------------------------------------------------

    /** 已 shutdown 时回调 6008 并返回 true。 */
    private boolean rejectIfShutdown(FrameCallback callback) {
        // Returns false at once while running. After shutdown, the caller gets NOT_READY through a
        // main-thread post, and true tells the caller to stop.
        if (!shutdown) {
            return false;
        }
        deliverFrameFailure(callback, ErrorCodes.NOT_READY, "MaterialMonitor shut down", null);
        return true;
    }

    /**
     * 从已渲染 View 采集图片（原生容器 / 广告展示页等场景）。<br>
     * {@code imageUrlForMeta} 非空时仅上报 URL，不执行截图/落盘。<br>
     * {@code windowOwnerHint} 传给 {@link BitmapFrameEngine} 作为窗口归属提示。
     */
    private void runFrameFromViewInternal(
            final View targetView,
            final MaterialStyle style,
            final TUAdInfo adInfo,
            final AdTimingInput timing,
            FrameOptions options,
            final String imageUrlForMeta,
            final FrameCallback callback,
            final String showId,
            final Activity windowOwnerHint) {
        if (rejectIfShutdown(callback)) {
            // The pending entry is cleared here because no delayed step will be posted to clear it
            // later.
            clearPendingCollect(showId);
            return;
        }

        // A non-empty URL switches to URL-only mode. No view is needed, and no screenshot or file
        // is made.
        final boolean urlOnly = !TextUtils.isEmpty(imageUrlForMeta);
        if (!urlOnly && targetView == null) {
            clearPendingCollect(showId);
            deliverFrameFailure(callback, ErrorCodes.PARAM_INVALID, "targetView is null", null);
            return;
        }

        // Applied again to options that may already be resolved. Example: a BANNER call with
        // delayMs 0 gets the banner minimum delay, while a BANNER call with delayMs 300 keeps 300.
        final FrameOptions frameOptions = effectiveFrameOptions(style, options);
        final String placementId = nz(adInfo.getPlacementId());
        // Uses a random UUID when the ad has no showId so that each record and file still has a
        // unique show key. uploadTaskId is new for every call, even when showIds repeat.
        final String adShowId = !TextUtils.isEmpty(adInfo.getShowId())
                ? adInfo.getShowId()
                : UUID.randomUUID().toString();
        final String uploadTaskId = UUID.randomUUID().toString();

        LogUtil.perf(TAG, "adInfo=" + adInfo.toString() + " timing=" + timing.toString());
        LogUtil.perf(
                TAG,
                "frame schedule postDelayedMs="
                        + frameOptions.delayMs
                        + " uploadTaskId="
                        + uploadTaskId
                        + " placementId="
                        + placementId
                        + " adShowId="
                        + adShowId
                        + " style="
                        + style.getFolderName()
                        + " maxLongEdge="
                        + frameOptions.maxLongEdge
                        + " maxSizeKb="
                        + frameOptions.maxSizeKb
                        + " imageUrlForMetaLen="
                        + (imageUrlForMeta == null ? 0 : imageUrlForMeta.length()));

        // 延迟期间仅弱引用目标 View。
        final WeakReference<FrameCallback> callbackRef = new WeakReference<>(callback);
        // In URL-only mode no view reference is kept at all. Otherwise only a weak reference is
        // held, so a view removed during the delay can be collected and is then reported as
        // VIEW_INVALID.
        final WeakReference<View> targetRef = urlOnly ? null : new WeakReference<>(targetView);
        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Cancels if onAdClosed marked this showId during the delay. It does
                            // nothing when showId is null, which is the case for the
                            // native-container path and the inner step of the ad-page path.
                            if (skipIfAdClosedBeforeCapture(showId, callbackRef)) {
                                return;
                            }
                            if (urlOnly) {
                                // A URL-only record uses the wall-clock time of this step as its
                                // success time and has a null file.
                                long successAtUrl = System.currentTimeMillis();
                                final FrameRecord record =
                                        new FrameRecord(
                                                adShowId,
                                                uploadTaskId,
                                                style,
                                                placementId,
                                                successAtUrl,
                                                timing.requestTimeMs,
                                                timing.fillTimeMs,
                                                timing.showTimeMs,
                                                imageUrlForMeta,
                                                null);
                                // Posted again even though this step already runs on the main
                                // handler. As a result, the callback and the report run after this
                                // step's finally block has cleared the pending entry.
                                mainHandler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (callback != null) {
                                                    try {
                                                        callback.onCollectSuccess(record);
                                                    } catch (Throwable t) {
                                                        LogUtil.w(
                                                                TAG, "FrameCallback.onCollectSuccess", t);
                                                    }
                                                }
                                                // The report is queued even when callback is null or
                                                // throws, because its exception is caught just
                                                // above.
                                                reportSink.enqueueReport(record, adInfo, callback);
                                            }
                                        });
                                return;
                            }

                            View v = targetRef.get();
                            if (v == null) {
                                deliverFrameFailure(
                                        callbackRef,
                                        ErrorCodes.VIEW_INVALID,
                                        "targetView is no longer available.",
                                        null);
                                return;
                            }
                            // A detached view has no window to draw from, so it fails before the
                            // engine is called. The size used for the perf log below would also be
                            // meaningless.
                            if (!v.isAttachedToWindow()) {
                                deliverFrameFailure(
                                        callbackRef,
                                        ErrorCodes.VIEW_INVALID,
                                        "targetView is not attached.",
                                        null);
                                return;
                            }

                            // Uses elapsedRealtime for durations so that wall-clock changes cannot
                            // skew getBitmap_ms. Wall-clock time is used only for the record's
                            // successAt.
                            final long tCaptureStart = SystemClock.elapsedRealtime();
                            LogUtil.FramePerf.frameCaptureStart(
                                    uploadTaskId,
                                    v.getWidth(),
                                    v.getHeight(),
                                    frameOptions.maxLongEdge);
                            // The engine renders the view, scaled by maxLongEdge, and calls onDone
                            // with a bitmap or null. This delayed step returns right after this
                            // call, so its finally clears the pending entry while capture and
                            // saving may still be in progress.
                            bitmapFrameEngine.createBitmapFromView(
                                    v,
                                    frameOptions.maxLongEdge,
                                    windowOwnerHint,
                                    new BitmapFrameEngine.Callback() {
                                        @Override
                                        public void onDone(final Bitmap bitmap) {
                                            long tBeforeIo = SystemClock.elapsedRealtime();
                                            LogUtil.FramePerf.frameBitmapReady(
                                                    uploadTaskId,
                                                    tBeforeIo - tCaptureStart,
                                                    bitmap,
                                                    frameOptions.maxLongEdge);
                                            if (bitmap == null) {
                                                deliverFrameFailure(
                                                        callbackRef,
                                                        ErrorCodes.COLLECTION_FAILED,
                                                        "Frame bitmap is null.",
                                                        null);
                                                return;
                                            }
                                            // The pool owns the bitmap from here on. Every path
                                            // below recycles it, whether the save succeeds,
                                            // returns null or throws.
                                            ioExecutor.execute(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            long t0 = SystemClock.elapsedRealtime();
                                                            try {
                                                                long successAt =
                                                                        System.currentTimeMillis();
                                                                // saveBitmap receives the size limit in KB and the
                                                                // quality-first flag, and builds the file from
                                                                // style, placementId, adShowId, uploadTaskId and
                                                                // successAt. A null return means nothing was written
                                                                // and is reported as COMPRESS_FAILED.
                                                                File out =
                                                                        frameStorage.saveBitmap(
                                                                                bitmap,
                                                                                style,
                                                                                placementId,
                                                                                adShowId,
                                                                                uploadTaskId,
                                                                                frameOptions.maxSizeKb,
                                                                                successAt,
                                                                                frameOptions.keepQualityFirst);
                                                                // Recycled right after the save, whatever the
                                                                // outcome, to free pixel memory on the IO thread
                                                                // before any callback work starts.
                                                                bitmap.recycle();
                                                                if (out == null) {
                                                                    deliverFrameFailure(
                                                                            callbackRef,
                                                                            ErrorCodes.COMPRESS_FAILED,
                                                                            "Save bitmap failed.",
                                                                            null);
                                                                    return;
                                                                }
                                                                long tAfterIo =
                                                                        SystemClock.elapsedRealtime();
                                                                LogUtil.perf(
                                                                        TAG,
                                                                        "frame collect ok uploadTaskId="
                                                                                + uploadTaskId
                                                                                + " getBitmap_ms="
                                                                                + (tBeforeIo - tCaptureStart)
                                                                                + " save_io_ms="
                                                                                + (tAfterIo - t0)
                                                                                + " style="
                                                                                + style.getFolderName()
                                                                                + " path="
                                                                                + out.getAbsolutePath()
                                                                                + " bytes="
                                                                                + out.length());
                                                                final FrameRecord record =
                                                                        new FrameRecord(
                                                                                adShowId,
                                                                                uploadTaskId,
                                                                                style,
                                                                                placementId,
                                                                                successAt,
                                                                                timing.requestTimeMs,
                                                                                timing.fillTimeMs,
                                                                                timing.showTimeMs,
                                                                                imageUrlForMeta,
                                                                                out);
                                                                // The callback and the report are posted back to the
                                                                // main thread, so callers never receive
                                                                // onCollectSuccess on an IO worker.
                                                                mainHandler.post(
                                                                        new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                if (callback != null) {
                                                                                    try {
                                                                                        callback.onCollectSuccess(
                                                                                                record);
                                                                                    } catch (Throwable t) {
                                                                                        LogUtil.w(
                                                                                                TAG,
                                                                                                "FrameCallback.onCollectSuccess",
                                                                                                t);
                                                                                    }
                                                                                }
                                                                                reportSink.enqueueReport(
                                                                                        record,
                                                                                        adInfo,
                                                                                        callback);
                                                                            }
                                                                        });
                                                            } catch (Throwable t) {
                                                                // This recycle is wrapped in its own try so that a
                                                                // failure here cannot stop the COMPRESS_FAILED
                                                                // report that follows.
                                                                try {
                                                                    bitmap.recycle();
                                                                } catch (Throwable ignored) {
                                                                    // recycle 失败不影响错误回传。
                                                                }
                                                                // Uses the exception's message when there is one,
                                                                // otherwise a fixed text, so callers always get a
                                                                // non-null message.
                                                                deliverFrameFailure(
                                                                        callbackRef,
                                                                        ErrorCodes.COMPRESS_FAILED,
                                                                        t.getMessage() != null
                                                                                ? t.getMessage()
                                                                                : "compress failed",
                                                                        t);
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                        } catch (Throwable t) {
                            // Catches anything thrown before the engine takes over, such as a
                            // failing view or engine call, and reports it as COLLECTION_FAILED.
                            LogUtil.w(TAG, "frame delayed step failed", t);
                            deliverFrameFailure(
                                    callbackRef,
                                    ErrorCodes.COLLECTION_FAILED,
                                    t.getMessage() != null ? t.getMessage() : "frame failed",
                                    t);
                        } finally {
                            clearPendingCollect(showId);
                        }
                    }
                },
                frameOptions.delayMs);
    }

    /**
     * Pairs the Activity used as the capture's window owner with the view that is actually drawn.
     * The view may be an overlay root that belongs to no Activity decor.
     */
    private static final class AdPageCapture {
        final Activity activity;
        final View view;

        AdPageCapture(Activity activity, View view) {
            this.activity = activity;
            this.view = view;
        }
    }

    /**
     * 延迟采集前解析广告展示页截图来源：优先非 pinned 的前台 Activity，
     * 其次顶层窗口，再回退到前台 Activity 与 pinned 宿主。
     */
    private AdPageCapture resolveAdPageCapture(String showId) {
        // Lookup order for this showId with pinned host H and foreground F. First, F when it is
        // not H. Second, the top-most window other than H's decor. Third, F again, which only adds
        // a new attempt when F is H. Last, H when F is not H.
        Activity pinnedHost = getPinnedHostActivity(showId);
        View excludedDecor = excludedPinnedHostDecor(showId);
        Activity foregroundActivity = activityHolder.getForegroundActivity();
        // isSameActivityInstance is false when either side is null, so a foreground Activity with
        // no pinned host is tried here.
        if (foregroundActivity != null && !isSameActivityInstance(foregroundActivity, pinnedHost)) {
            AdPageCapture fromAdActivity = tryAdPageCaptureOnActivity(foregroundActivity, showId);
            if (fromAdActivity != null) {
                return fromAdActivity;
            }
        }
        AdPageCapture topWindowCapture =
                tryAdPageCaptureFromTopWindow(showId, excludedDecor, pinnedHost, foregroundActivity);
        if (topWindowCapture != null) {
            return topWindowCapture;
        }
        if (foregroundActivity != null) {
            AdPageCapture fromForeground = tryAdPageCaptureOnActivity(foregroundActivity, showId);
            if (fromForeground != null) {
                return fromForeground;
            }
        }
        // When both are null, this still calls tryAdPageCaptureOnActivity with null, which returns
        // null.
        if (!isSameActivityInstance(foregroundActivity, pinnedHost)) {
            return tryAdPageCaptureOnActivity(pinnedHost, showId);
        }
        return null;
    }

    private AdPageCapture tryAdPageCaptureFromTopWindow(
            String showId, View excludedDecor, Activity pinnedHost, Activity foregroundActivity) {
        // The pinned host is the preferred hint, so the window lookup is anchored to the page the
        // ad was launched from even after another Activity takes the foreground.
        Activity windowHint = pinnedHost != null ? pinnedHost : foregroundActivity;
        View topWindow =
                HostOverlayWindowRoots.resolveTopMostExcluding(excludedDecor, windowHint);
        if (topWindow == null) {
            return null;
        }
        // Both decor checks reject a result that is still the host page. This covers a top-most
        // resolution that did not apply the exclusion.
        if (excludedDecor != null && topWindow == excludedDecor) {
            return null;
        }
        if (pinnedHost != null
                && pinnedHost.getWindow() != null
                && topWindow == pinnedHost.getWindow().getDecorView()) {
            return null;
        }
        Activity fromTopWindow = HostOverlayWindowRoots.activityFromContext(topWindow.getContext());
        // When the top window belongs to a live Activity other than the host, the normal
        // per-Activity lookup runs on it first. Its result is preferred over drawing the raw
        // window root.
        if (fromTopWindow != null
                && !fromTopWindow.isFinishing()
                && !fromTopWindow.isDestroyed()
                && !isSameActivityInstance(fromTopWindow, pinnedHost)) {
            LogUtil.perf(
                    TAG,
                    "collectFrameFromAdPage prefer top WM activity="
                            + fromTopWindow.getClass().getName()
                            + " over pinnedHost="
                            + (pinnedHost == null
                                    ? "null"
                                    : pinnedHost.getClass().getSimpleName()));
            AdPageCapture onTopActivity = tryAdPageCaptureOnActivity(fromTopWindow, showId);
            if (onTopActivity != null) {
                return onTopActivity;
            }
        }
        // Otherwise the raw top window root is drawn and bound to the best available owner. The
        // order is the window's own Activity, then the foreground one, then the host. The first
        // non-null choice must be alive, or the result is null.
        Activity bindActivity =
                fromTopWindow != null
                        ? fromTopWindow
                        : foregroundActivity != null ? foregroundActivity : pinnedHost;
        if (bindActivity == null
                || bindActivity.isFinishing()
                || bindActivity.isDestroyed()) {
            return null;
        }
        LogUtil.perf(
                TAG,
                "collectFrameFromAdPage prefer top WM root="
                        + topWindow.getClass().getSimpleName()
                        + " size="
                        + topWindow.getWidth()
                        + "x"
                        + topWindow.getHeight()
                        + " bind="
                        + bindActivity.getClass().getSimpleName());
        return new AdPageCapture(bindActivity, topWindow);
    }

    private AdPageCapture tryAdPageCaptureOnActivity(Activity activity, String showId) {
        if (activity == null
                || activity.isFinishing()
                || activity.isDestroyed()) {
            return null;
        }
        // 排除 pinned 宿主 decor 后解析截图 View；命中宿主 decor 时改用浮层 root。
        View excludedDecor = excludedPinnedHostDecor(showId);
        View picked = HostOverlayViewLocator.resolveCaptureView(activity, excludedDecor);
        if (picked == null) {
            return null;
        }
        // When the view the locator picks is the Activity's own decor, an overlay root is used
        // instead if one exists. If none exists, the decor itself is kept.
        if (HostOverlayViewLocator.isHostDecor(activity, picked)) {
            View overlayRoot = HostOverlayWindowRoots.resolveOverlayRoot(activity, excludedDecor);
            if (overlayRoot != null) {
                picked = overlayRoot;
                LogUtil.perf(TAG, "collectFrameFromAdPage prefer overlay root over host decor");
            }
        }
        return new AdPageCapture(activity, picked);
    }

    /**
     * 返回本次 showId 登记的宿主 Activity；未登记、已回收或 finishing/destroyed 时返回 null。
     */
    private Activity getPinnedHostActivity(String showId) {
        // An empty showId never has an entry, so pages from the native-container path and from
        // ad-page inner steps never count as pinned.
        if (TextUtils.isEmpty(showId)) {
            return null;
        }
        PendingCollect pending = pendingCollects.get(showId);
        if (pending == null || pending.hostActivityRef == null) {
            return null;
        }
        Activity pinned = pending.hostActivityRef.get();
        // A finishing or destroyed host is treated as absent, so it is neither excluded nor tried
        // as a fallback.
        if (pinned == null || pinned.isFinishing() || pinned.isDestroyed()) {
            return null;
        }
        return pinned;
    }

    /** 返回 pinnedHost 的 window.decorView，供窗口解析时排除；获取失败返回 null。 */
    private View excludedPinnedHostDecor(String showId) {
        Activity pinned = getPinnedHostActivity(showId);
        if (pinned == null || pinned.isFinishing() || pinned.isDestroyed()) {
            return null;
        }
        if (pinned.getWindow() == null) {
            return null;
        }
        return pinned.getWindow().getDecorView();
    }

    private static boolean isSameActivityInstance(Activity a, Activity b) {
        // Compares by identity, not equals. A null first argument always gives false, even when
        // both are null.
        return a != null && a == b;
    }

    /** 优先返回 pinned 宿主，否则返回前台 Activity。 */
    private Activity resolveHostActivity(String showId) {
        Activity pinned = getPinnedHostActivity(showId);
        if (pinned != null) {
            return pinned;
        }
        return activityHolder.getForegroundActivity();
    }

    /** 按 showId 登记回调与宿主 Activity 的弱引用；showId 为空时不登记。 */
    private void registerPendingCollect(String showId, FrameCallback callback, Activity hostActivity) {
        if (TextUtils.isEmpty(showId)) {
            return;
        }
        // A second collect with the same showId replaces the earlier entry. Whichever delayed step
        // finishes first then removes the shared entry for both.
        pendingCollects.put(showId, new PendingCollect(callback, hostActivity));
    }

    private void clearPendingCollect(String showId) {
        if (!TextUtils.isEmpty(showId)) {
            // An empty showId is ignored, so callers can pass null without checking it first.
            pendingCollects.remove(showId);
        }
    }

    /**
     * 延迟采集开始前检查 adClosed，命中则移除登记、回调 6009 并返回 true。
     */
    private boolean skipIfAdClosedBeforeCapture(String showId, WeakReference<FrameCallback> callbackRef) {
        if (TextUtils.isEmpty(showId)) {
            return false;
        }
        PendingCollect pending = pendingCollects.get(showId);
        if (pending == null || !pending.adClosed) {
            return false;
        }
        // The entry is removed before the failure is delivered, so a second check for the same
        // showId returns false and COLLECT_CANCELLED is sent at most once per entry.
        pendingCollects.remove(showId);
        // callbackRef 为空时回退到登记时的弱引用。
        WeakReference<FrameCallback> ref = callbackRef != null ? callbackRef : pending.callbackRef;
        deliverFrameFailure(ref, ErrorCodes.COLLECT_CANCELLED, "Ad closed before delayed collect.", null);
        LogUtil.perf(TAG, "collect skipped (ad closed) showId=" + showId);
        return true;
    }

    private static final class PendingCollect {
        /**
         * Weak references, so a pending entry alone keeps neither the callback nor the host
         * Activity alive during the delay.
         */
        final WeakReference<FrameCallback> callbackRef;
        final WeakReference<Activity> hostActivityRef;
        // 由 onAdClosed 置位，跨线程可见
        volatile boolean adClosed;

        /**
         * A null callback or Activity is stored as a null reference rather than a reference to
         * null, and readers check for that.
         */
        PendingCollect(FrameCallback callback, Activity hostActivity) {
            this.callbackRef = callback == null ? null : new WeakReference<>(callback);
            this.hostActivityRef =
                    hostActivity == null ? null : new WeakReference<>(hostActivity);
        }
    }

    /**
     * Wraps the callback in a weak reference to share the delivery path. Because the callback is
     * read straight away below, a caller's callback is still delivered.
     */
    private void deliverFrameFailure(
            FrameCallback callback, int code, String message, Throwable cause) {
        deliverFrameFailure(
                callback == null ? null : new WeakReference<>(callback), code, message, cause);
    }

    private void deliverFrameFailure(
            final WeakReference<FrameCallback> callbackRef,
            final int code,
            final String message,
            final Throwable cause) {
        // The failure is logged even when there is no callback, so failures stay visible in perf
        // logs.
        LogUtil.perf(TAG, "frame collect failure code=" + code + " msg=" + (message != null ? message : ""));
        if (callbackRef == null) {
            return;
        }
        final String msg = message != null ? message : "";
        // Taken now and held by the post, so a caller that keeps no reference of its own still
        // gets the failure.
        final FrameCallback callback = callbackRef.get();
        if (callback == null) {
            return;
        }
        // Always posted rather than called directly, so failures from IO threads and main-thread
        // checks all reach the callback on the main thread after the current step returns.
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onCollectFailure(code, msg, cause);
                        } catch (Throwable t) {
                            LogUtil.w(TAG, "FrameCallback.onCollectFailure", t);
                        }
                    }
                });
    }

    private static String normalizeCreativeAssetUrl(String creativeAssetUrl) {
        // Trims before checking. The prefix test is case-sensitive, so an uppercase HTTP scheme or
        // any other scheme gives an empty string, and the caller falls back to a screenshot.
        String url = creativeAssetUrl == null ? "" : creativeAssetUrl.trim();
        if (url.isEmpty()) {
            return "";
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        LogUtil.w(TAG, "creativeAssetUrl invalid, fallback to screenshot: " + url);
        return "";
    }

    private static String nz(String text) {
        // Turns null into an empty string so that log lines and record placementIds never hold
        // null.
        return text == null ? "" : text;
    }

    /** BANNER 且 delayMs 为 0 时改用 500ms 延迟，其余原样返回。 */
    private static FrameOptions effectiveFrameOptions(MaterialStyle style, FrameOptions options) {
        // A null options object becomes the library defaults before the BANNER rule is applied.
        FrameOptions base = options == null ? FrameOptions.defaults() : options;
        if (style == MaterialStyle.BANNER && base.delayMs == 0L) {
            LogUtil.perf(TAG, "banner delayMs=0 -> " + FrameOptions.BANNER_MIN_DELAY_WHEN_ZERO_MS);
            return new FrameOptions.Builder(base).delayMs(FrameOptions.BANNER_MIN_DELAY_WHEN_ZERO_MS).build();
        }
        return base;
    }

    /** 打印采集 API 调用参数。 */
    private void dbgPerfCollectApi(
            String api,
            TUAdInfo adInfo,
            AdTimingInput timing,
            FrameOptions options,
            MaterialStyle style,
            String imageUrlForMeta) {
        // The ad-page path passes already-resolved options, while the other paths log the raw
        // ones, so banner delays may show as 0 here for container calls.
        FrameOptions fo = options == null ? FrameOptions.defaults() : options;
        LogUtil.perf(
                TAG,
                "api="
                        + api
                        + " placementId="
                        + nz(adInfo.getPlacementId())
                        + " showId="
                        + nz(adInfo.getShowId())
                        + " style="
                        + style.getFolderName()
                        + " timingMs(req,fill,show)="
                        + timing.requestTimeMs
                        + ","
                        + timing.fillTimeMs
                        + ","
                        + timing.showTimeMs
                        + " options(delay,maxLong,maxKb,keepQ)="
                        + fo.delayMs
                        + ","
                        + fo.maxLongEdge
                        + ","
                        + fo.maxSizeKb
                        + ","
                        + fo.keepQualityFirst
                        + " imageUrlLen="
                        + (imageUrlForMeta == null ? 0 : imageUrlForMeta.length()));
    }
}
