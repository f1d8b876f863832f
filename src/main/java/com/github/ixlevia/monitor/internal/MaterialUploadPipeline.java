/*
 * Keeps a persistent queue of frame upload tasks and uploads them one at a time on a single
 * background thread. enqueueReport checks a frame on the caller's thread, then on the upload
 * thread checks the quota gate, writes a row through SQLiteTaskHelper and asks for a drain. Each
 * drain takes one pending row, signs its metadata, uploads it and then deletes it, drops it as
 * terminal, retries it after a delay from the retry budget, or defers it for 30 s when there is no
 * network. Callbacks are looked up by upload task id in an in-memory map and always delivered on
 * the main looper, so rows left from an earlier process run upload without a callback. Drain
 * requests are coalesced, so at most one drain waits on the executor and at most one is delayed on
 * the main looper.
 */
package com.github.ixlevia.monitor.internal;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.github.ixlevia.monitor.ErrorCodes;
import com.github.ixlevia.monitor.FrameRecord;
import com.github.ixlevia.monitor.MaterialMonitorConfig;
import com.github.ixlevia.monitor.MaterialStyle;
import com.github.ixlevia.monitor.ReportCallback;
import com.thinkup.core.api.TUAdInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** 上传流水线：入队 → 单线程执行 → 网关/重试/网络失败 defer → {@link ReportCallback} */
public final class MaterialUploadPipeline {

    /**
     * Bounds how long shutdown blocks waiting for the running upload before it interrupts the
     * executor with shutdownNow.
     */
    private static final long EXECUTOR_SHUTDOWN_TIMEOUT_SEC = 2L;

    /** 无网络时的补发间隔，与普通重试无关。 */
    private static final long DEFERRED_NETWORK_DRAIN_MS = 30_000L;

    private final Application application;
    /**
     * Volatile so the upload thread reads the latest config passed to applyConfig when it starts
     * its next task.
     */
    private volatile MaterialMonitorConfig config;
    /**
     * Once set it is never cleared, so a shut down pipeline rejects enqueues and ignores drains,
     * flushes, cancels and new configs.
     */
    private volatile boolean shutdown;

    /**
     * Posts every ReportCallback invocation, so callers always get results on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Carries only delayedDrainRunnable, so removeCallbacks here cancels just the pending delayed
     * drain.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread serializes all database access and uploads, so only one task is ever in
     * flight and no locking is needed around SQLiteTaskHelper.
     */
    private final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Backs the queue with stored rows, so tasks outlive the process; the constructor drains
     * whatever is still pending.
     */
    private final SQLiteTaskHelper sqLiteTaskHelper;

    /** True while a drain waits on the executor, so drains asked for meanwhile share it. */
    private final AtomicBoolean drainQueued = new AtomicBoolean(false);

    /**
     * The executor-side drain step, which handles exactly one task per run.
     */
    private final Runnable processUploadRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears the flag before processing rather than after, so a drain requested while this
            // upload runs queues a fresh run instead of being lost.
            drainQueued.set(false);
            processNextUploadTask();
        }
    };
    /**
     * Runs on the main looper when a delay expires and hands the drain to the executor, coalescing
     * with a drain that is already queued there.
     */
    private final Runnable delayedDrainRunnable = new Runnable() {
        @Override
        public void run() {
            if (drainQueued.compareAndSet(false, true)) {
                uploadExecutor.execute(processUploadRunnable);
            }
        }
    };

    /** upload_task_id → 每帧独立回调 */
    private final ConcurrentHashMap<String, ReportCallback> pendingReportCallbacks = new ConcurrentHashMap<>();
    /** 已通知过「网络不可达」失败的任务，避免间隔补发时重复上报 */
    private final ConcurrentHashMap<String, Boolean> deferredNetworkNotifySent = new ConcurrentHashMap<>();

    /**
     * A null config falls back to MaterialMonitorConfig.DEFAULT, so config is never null
     * afterwards.
     */
    public MaterialUploadPipeline(Application application, MaterialMonitorConfig config) {
        this.application = application;
        this.config = config != null ? config : MaterialMonitorConfig.DEFAULT;
        this.sqLiteTaskHelper = new SQLiteTaskHelper(application);
        // The startup check runs on the upload thread so the database query stays off the caller's
        // thread and ahead of any later enqueue.
        uploadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the field through MaterialUploadPipeline.this because the constructor
                    // parameter of the same name shadows it and could be null.
                    if (sqLiteTaskHelper.hasPending() && MaterialUploadPipeline.this.config.isUploadConfigured()) {
                        scheduleUploadDrain(0L);
                    }
                } catch (Throwable t) {
                    LogUtil.w(LogUtil.SCOPE_UPLOAD, "init upload drain failed", t);
                }
            }
        });
    }

    public void applyConfig(MaterialMonitorConfig config) {
        if (shutdown) {
            return;
        }
        // Takes effect for later enqueues and the next drain; a task already uploading keeps the
        // config it started with.
        this.config = config != null ? config : MaterialMonitorConfig.DEFAULT;
    }

    public void shutdown() {
        if (shutdown) {
            return;
        }
        // Set first so concurrent enqueue, drain and flush calls start returning early while
        // teardown proceeds.
        shutdown = true;
        try {
            // Drops the pending delayed drain; queued callbacks are cleared too, so no result is
            // reported after shutdown.
            retryHandler.removeCallbacks(delayedDrainRunnable);
            pendingReportCallbacks.clear();
            deferredNetworkNotifySent.clear();
            // Lets the task already on the executor finish, then interrupts it if it is still
            // running after the timeout.
            uploadExecutor.shutdown();
            if (!uploadExecutor.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                uploadExecutor.shutdownNow();
            }
        } catch (InterruptedException ignored) {
        }
    }

    // -- 入队与 Flush -----------------------------------------------------

    public void enqueueReport(final FrameRecord record, final TUAdInfo adInfo, final ReportCallback callback) {
        // Valid only with a record whose file exists or that has a non-empty imageUrl; every
        // rejection reports back through the callback on the main looper.
        if (rejectIfShutdown(callback, record)) {
            return;
        }
        if (record != null
                && ((record.file != null && record.file.exists())
                || !TextUtils.isEmpty(record.imageUrl))) {
            // A frame is URL-only when it has a URL and no file on disk; a frame with both keeps
            // its file path and also stores the URL.
            final boolean urlOnly = !TextUtils.isEmpty(record.imageUrl)
                    && (record.file == null || !record.file.exists());
            // adInfo and upload config are checked on the caller's thread so these failures are
            // reported without touching the executor.
            if (adInfo == null) {
                LogUtil.perf(LogUtil.SCOPE_UPLOAD, "enqueue skip: adInfo is null"
                        + " taskId=" + record.uploadTaskId);
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            safeReportFailure(callback, ErrorCodes.PARAM_INVALID, "adInfo is null", record,
                                    new IllegalArgumentException("adInfo is null"));
                        }
                    });
                }
                return;
            }
            if (!config.isUploadConfigured()) {
                LogUtil.perf(LogUtil.SCOPE_UPLOAD, "enqueue skip: upload not configured"
                        + " taskId=" + record.uploadTaskId);
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            safeReportFailure(callback, ErrorCodes.NOT_READY,
                                    "Upload not configured (appId/appKey/baseUrl)", record,
                                    new IllegalStateException("Upload not configured"));
                        }
                    });
                }
                return;
            }
            // Everything from here on, including the quota check and the database insert, runs on
            // the single upload thread, ordered with drains.
            uploadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // clearIfExpired runs before isBlockedNow so a block whose reset time has
                    // passed no longer rejects the frame.
                    UploadQuotaGate quotaGate = UploadQuotaGate.getInstance(application);
                    quotaGate.clearIfExpired();
                    // While the daily quota is blocked the frame is reported as skipped, not
                    // failed, and nothing is stored.
                    if (quotaGate.isBlockedNow()) {
                        LogUtil.perf(LogUtil.SCOPE_UPLOAD, "enqueue skip: daily quota gate active");
                        if (callback != null) {
                            final long untilSec = quotaGate.getBlockUntilUnixSeconds();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    safeReportSkip(callback, record,
                                            "upload quota exceeded; retry after daily_quota_reset_at="
                                                    + untilSec + " (unix sec)");
                                }
                            });
                        }
                        return;
                    }
                    // Stays null if AdInfoSnapshot.fromAdInfo throws, which tells the catch block
                    // there is no callback entry to remove.
                    String uploadTaskId = null;
                    try {
                        AdInfoSnapshot snap = AdInfoSnapshot.fromAdInfo(adInfo);
                        // A record without its own task id gets a random UUID; the record itself
                        // is not changed, so cancelPending must match such a frame by file path.
                        uploadTaskId = !TextUtils.isEmpty(record.uploadTaskId)
                                ? record.uploadTaskId
                                : UUID.randomUUID().toString();
                        // The record's show id wins over the ad info's; a null getShowId becomes
                        // an empty string through nz.
                        String adShowId = !TextUtils.isEmpty(record.showId)
                                ? record.showId
                                : nz(adInfo.getShowId());
                        // URL-only rows are stored with an empty local path, which is how
                        // processNextUploadTaskInner and cancelPending recognise them.
                        String localPath = urlOnly ? "" : record.file.getAbsolutePath();
                        LogUtil.perf(LogUtil.SCOPE_UPLOAD, "enqueue begin task_id=" + uploadTaskId
                                + " adShowId=" + adShowId
                                + (urlOnly
                                ? (" imageUrlLen=" + record.imageUrl.length())
                                : (" localJpegBytes=" + record.file.length() + " path=" + localPath))
                                + " style=" + record.style);
                        // A positive return is treated as the new row id; zero or less means no
                        // row was written.
                        final long inserted = sqLiteTaskHelper.insertTask(uploadTaskId, adShowId, localPath,
                                snap.toJsonString(), record.requestTimeMs, record.fillTimeMs, record.showTimeMs,
                                record.style.name(), record.imageUrl);
                        if (inserted > 0) {
                            LogUtil.perf(LogUtil.SCOPE_UPLOAD, "enqueue inserted rowId=" + inserted
                                    + " task_id=" + uploadTaskId);
                            if (callback != null) {
                                // The callback is registered before the drain is scheduled, and
                                // that drain runs on this same thread afterwards, so the task
                                // never finishes before its callback is in the map.
                                putPendingReportCallback(uploadTaskId, callback);
                            }
                            scheduleUploadDrain(0L);
                        } else {
                            // Tells a duplicate task id, which is reported as a skip, apart from
                            // an insert that failed outright, which is reported as NOT_READY.
                            SQLiteTaskHelper.UploadTaskRow existing = sqLiteTaskHelper.findByTaskId(uploadTaskId);
                            if (existing != null) {
                                LogUtil.perf(LogUtil.SCOPE_UPLOAD, "enqueue skip duplicate task_id=" + uploadTaskId);
                                if (callback != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            safeReportSkip(callback, record,
                                                    "duplicate task_id pending or uploaded");
                                        }
                                    });
                                }
                            } else {
                                LogUtil.w(LogUtil.SCOPE_UPLOAD, "insertTask failed (no row) for task_id=" + uploadTaskId
                                        + " inserted=" + inserted);
                                if (callback != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            safeReportFailure(callback, ErrorCodes.NOT_READY,
                                                    "upload queue insert failed", record,
                                                    new IllegalStateException(
                                                            "insertTask returned " + inserted));
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Throwable t) {
                        LogUtil.w(LogUtil.SCOPE_UPLOAD, "enqueueReport failed", t);
                        // Removes any callback entry and deferral marker so a task that failed to
                        // enqueue leaves nothing behind in memory.
                        if (uploadTaskId != null) {
                            takePendingReportCallback(uploadTaskId);
                            clearDeferredNetworkNotify(uploadTaskId);
                        }
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    safeReportFailure(callback, ErrorCodes.NOT_READY,
                                            t.getMessage() != null ? t.getMessage() : "enqueue failed",
                                            record, t);
                                }
                            });
                        }
                    }
                }
            });
        } else {
            LogUtil.perf(LogUtil.SCOPE_UPLOAD, "enqueue skip: frame file missing"
                    + " taskId=" + (record != null ? record.uploadTaskId : "null"));
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        safeReportFailure(callback, ErrorCodes.PARAM_INVALID, "frame file missing",
                                record, new IllegalArgumentException("frame file not exists"));
                    }
                });
            }
        }
    }

    /**
     * Asks for an immediate drain, for example after upload config becomes available, since drains
     * stop without rescheduling while upload is not configured.
     */
    public void flushPendingFrames() {
        if (shutdown) {
            return;
        }
        LogUtil.perf(LogUtil.SCOPE_UPLOAD, "flushPendingFrames schedule drain");
        scheduleUploadDrain(0L);
    }

    /**
     * The callback and deferral marker are removed at once on the caller's thread, so no result is
     * reported for this frame even if its upload is already running.
     */
    public void cancelPending(final FrameRecord record) {
        if (shutdown || record == null) {
            return;
        }
        final String taskId = record.uploadTaskId;
        // A URL-only frame was stored with an empty path (see enqueueReport), so it goes by task id.
        final String localPath = record.file != null
                && (record.file.exists() || TextUtils.isEmpty(record.imageUrl))
                ? record.file.getAbsolutePath() : null;
        // A record with neither a task id nor a usable path has nothing to match, so nothing is
        // cancelled.
        if ((taskId == null || taskId.isEmpty()) && (localPath == null || localPath.isEmpty())) {
            return;
        }
        if (taskId != null && !taskId.isEmpty()) {
            takePendingReportCallback(taskId);
            clearDeferredNetworkNotify(taskId);
        }
        // The row is deleted on the upload thread, so it is ordered after any enqueue of the same
        // frame that is still queued.
        uploadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Deletion by local path is tried first. The task id is used only for frames
                    // that have no file path, or are URL-only.
                    if (localPath != null && !localPath.isEmpty()) {
                        sqLiteTaskHelper.deleteByLocalPath(localPath);
                    } else {
                        SQLiteTaskHelper.UploadTaskRow row = sqLiteTaskHelper.findByTaskId(taskId);
                        if (row != null) {
                            sqLiteTaskHelper.deleteTask(row.id);
                        }
                    }
                } catch (Throwable t) {
                    LogUtil.w(LogUtil.SCOPE_UPLOAD, "cancelPending failed", t);
                }
            }
        });
    }

    /**
     * Matches by identity, so every task registered with this callback loses it; the rows stay
     * queued and still upload, only silently.
     */
    public void detachCallback(final ReportCallback callback) {
        if (shutdown || callback == null) {
            return;
        }
        try {
            // Iterates a snapshot of the keys, so entries added or removed meanwhile do not
            // disturb the loop.
            final String[] taskIds = pendingReportCallbacks.keySet().toArray(new String[0]);
            for (String tid : taskIds) {
                try {
                    ReportCallback cb = pendingReportCallbacks.get(tid);
                    if (cb == callback) {
                        pendingReportCallbacks.remove(tid);
                        clearDeferredNetworkNotify(tid);
                        LogUtil.perf(LogUtil.SCOPE_UPLOAD, "detachCallback task_id=" + tid);
                    }
                } catch (Throwable t) {
                    LogUtil.w(LogUtil.SCOPE_UPLOAD, "detachCallback failed task_id=" + tid, t);
                }
            }
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_UPLOAD, "detachCallback failed", t);
        }
    }

    // -- 回调 taskId 映射 -------------------------------------------------

    private void putPendingReportCallback(String taskId, ReportCallback callback) {
        // Empty ids and null callbacks are ignored, so only tasks with a real id can ever be
        // reported.
        if (taskId == null || taskId.isEmpty() || callback == null) {
            return;
        }
        pendingReportCallbacks.put(taskId, callback);
    }

    /** removeCallback=true 时终态 detach，避免无网络定时补发继续回传。 */
    private ReportCallback takePendingReportCallback(String taskId) {
        if (taskId == null || taskId.isEmpty()) {
            return null;
        }
        // When there was no callback the deferral marker is cleared here; when there was one, the
        // callers notifyReportSuccess and notifyReportFailureInternal clear it themselves.
        ReportCallback cb = pendingReportCallbacks.remove(taskId);
        if (cb == null) {
            clearDeferredNetworkNotify(taskId);
        }
        return cb;
    }

    /** removeCallback=false：无网络重试仍需保留回调，间隔补发后才能回传。 */
    private ReportCallback peekPendingReportCallback(String taskId) {
        if (taskId == null || taskId.isEmpty()) {
            return null;
        }
        // Leaves the entry in place so a later success or terminal failure can still reach the
        // same callback.
        return pendingReportCallbacks.get(taskId);
    }

    private void scheduleUploadDrain(long delayMs) {
        if (shutdown) {
            return;
        }
        try {
            // Only one delayed drain is ever pending, because every schedule first cancels the
            // previous one. A later call replaces an earlier delay. For example, a new enqueue
            // with 0 ms cuts short a 30 s network wait. Immediate drains go straight to the
            // executor, at most one waiting there, so none is left to skip a retry delay.
            retryHandler.removeCallbacks(delayedDrainRunnable);
            // A zero or negative delay means run now; the compareAndSet lets only the first caller
            // submit while a drain is already waiting on the executor.
            if (delayMs <= 0) {
                if (drainQueued.compareAndSet(false, true)) {
                    uploadExecutor.execute(processUploadRunnable);
                }
            } else {
                // For example, a 30 000 ms network deferral posts here, and a later
                // scheduleUploadDrain(0) removes it before running immediately.
                retryHandler.postDelayed(delayedDrainRunnable, delayMs);
            }
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_UPLOAD, "scheduleUploadDrain failed", t);
        }
    }

    // -- 上传主流程 -------------------------------------------------------

    private void processNextUploadTask() {
        // Any unexpected error still leads to another drain attempt after 5 s, so the queue does
        // not stall.
        try {
            processNextUploadTaskInner();
        } catch (Throwable t) {
            LogUtil.e(LogUtil.SCOPE_UPLOAD, "processNextUploadTask failed", t);
            scheduleUploadDrain(5000L);
        }
    }

    private void processNextUploadTaskInner() {
        // Returns without rescheduling; rows wait until an enqueue, a flush or a new pipeline asks
        // for a drain.
        if (!config.isUploadConfigured()) {
            return;
        }
        UploadQuotaGate quotaGate = UploadQuotaGate.getInstance(application);
        quotaGate.clearIfExpired();
        // A zero or negative delay, such as a reset time that passed between the two calls,
        // becomes 1000 ms so the drain is not spun back immediately.
        if (quotaGate.isBlockedNow()) {
            long delayMs = quotaGate.delayMsUntilUnblocked();
            if (delayMs <= 0) {
                delayMs = 1000L;
            }
            scheduleUploadDrain(delayMs);
            return;
        }
        // Only one row is fetched, so each drain run uploads one task and reschedules itself for
        // the next.
        List<SQLiteTaskHelper.UploadTaskRow> tasks = sqLiteTaskHelper.queryPending(1);
        if (tasks.isEmpty()) {
            // With an empty queue any pending delayed drain is cancelled, so an idle pipeline
            // schedules nothing.
            retryHandler.removeCallbacks(delayedDrainRunnable);
            return;
        }
        SQLiteTaskHelper.UploadTaskRow task = tasks.get(0);
        // Matches how enqueueReport stores URL-only rows, with an empty path and a non-empty image
        // URL.
        final boolean urlOnly = TextUtils.isEmpty(task.localPath) && !TextUtils.isEmpty(task.imageUrl);
        final File file = urlOnly ? null : new File(task.localPath);
        // A missing local file can never upload, so the task is reported and dropped without using
        // retries, and the next row is drained at once.
        if (!urlOnly && !file.exists()) {
            LogUtil.perf(LogUtil.SCOPE_UPLOAD, "upload terminal: local file missing task_id=" + task.taskId
                    + " path=" + task.localPath);
            notifyReportFailureTerminal(task, ErrorCodes.PARAM_INVALID,
                    new IOException("local file missing"));
            cleanupTerminalTask(task);
            scheduleUploadDrain(0L);
            return;
        }
        // Metadata and signature are built before the network check, so an error building them is
        // handled as an upload failure even when offline.
        AdInfoSnapshot snap = AdInfoSnapshot.fromJson(task.adInfoJson);
        try {
            String metaString = CreativeMetaBuilder.buildMetaString(application, config, snap, task.adShowId,
                    task.requestTimeMs, task.fillTimeMs, task.showTimeMs, task.imageUrl);
            String sign = HmacMd5.signHexUpper(config.getAppKey(), metaString);
            // No network defers the task without counting a retry; the row stays and is tried
            // again in 30 s.
            if (!NetworkReachability.hasInternet(application)) {
                handleDeferrableNetworkFailure(task, "No active network connection");
                return;
            }
            long tUpload = SystemClock.elapsedRealtime();
            LogUtil.perf(LogUtil.SCOPE_UPLOAD, "upload HTTP start task_id=" + task.taskId
                    + " dbRowId=" + task.id
                    + (urlOnly
                    ? (" imageUrlLen=" + task.imageUrl.length())
                    : (" localJpegBytes=" + file.length())));
            CreativeAuditUploader.UploadResult result = CreativeAuditUploader.upload(
                    urlOnly ? null : file, metaString, config.getAppId(), sign, config);
            LogUtil.perf(LogUtil.SCOPE_UPLOAD, "upload HTTP done task_id=" + task.taskId
                    + " elapsedMs=" + (SystemClock.elapsedRealtime() - tUpload)
                    + " success=" + result.success
                    + " http=" + result.httpCode
                    + " gateway=" + result.gatewayCode
                    + " traceId=" + (result.traceId != null ? result.traceId : ""));
            if (result.success) {
                // The creation time is read from the file before it is deleted below; URL-only
                // rows use the row's createdAt.
                long createTimeMs = urlOnly ? task.createdAt : (file.exists()
                        ? file.lastModified() : System.currentTimeMillis());
                // The row is deleted before the file, so the task is no longer pending if the
                // process stops between the two steps.
                sqLiteTaskHelper.deleteTask(task.id);
                if (!urlOnly) {
                    file.delete();
                }
                LogUtil.perf(LogUtil.SCOPE_UPLOAD, "upload result ok task_id=" + task.taskId
                        + (urlOnly ? "" : (" jpegDeleted=" + !file.exists())));
                // The JPEG is already gone at this point, so the success FrameRecord carries a
                // null file for file-backed frames.
                notifyReportSuccess(task, createTimeMs);
                scheduleUploadDrain(0L);
                return;
            }
            LogUtil.perf(LogUtil.SCOPE_UPLOAD, "upload result fail task_id=" + task.taskId
                    + " gateway=" + result.gatewayCode
                    + " msg=" + (result.message != null ? result.message : ""));
            // Only failures without an HTTP response, where httpCode is 0 and gatewayCode is -1,
            // are deferred like a lost network; all others go through gateway classification and
            // the retry budget.
            if (isTransportLayerNoHttpResponse(result)) {
                String detail = result.message != null && !result.message.isEmpty()
                        ? result.message
                        : "Network or transport error (no HTTP response)";
                handleDeferrableNetworkFailure(task, detail);
                return;
            }
            handleUploadFailure(task, result);
        } catch (Throwable e) {
            LogUtil.w(LogUtil.SCOPE_UPLOAD, "upload meta/build failed", e);
            String em = e.getMessage() != null ? e.getMessage() : "meta/build failed";
            // Errors thrown while building, signing or uploading become an UPLOAD_FAILED result
            // with http code 0, which goes straight to handleUploadFailure and skips the network
            // deferral check.
            handleUploadFailure(task, CreativeAuditUploader.UploadResult.fail(
                    0, GatewayCodes.UPLOAD_FAILED, em, "", 0L));
        }
    }

    // -- 回调与清理 -------------------------------------------------------

    private void notifyReportSuccess(SQLiteTaskHelper.UploadTaskRow task, long createTimeMs) {
        // The callback is removed first, so a success is reported at most once per task even
        // though drains may repeat.
        ReportCallback cb = takePendingReportCallback(task.taskId);
        clearDeferredNetworkNotify(task.taskId);
        if (cb == null) {
            return;
        }
        LogUtil.perf(LogUtil.SCOPE_UPLOAD, "report callback onReportSuccess task_id=" + task.taskId
                + " jpegStillOnDisk=" + (!TextUtils.isEmpty(task.localPath)
                && new File(task.localPath).exists()));
        try {
            // Uses the file only if it is still on disk; after a successful upload it has normally
            // been deleted, giving a null file.
            File pathRef = TextUtils.isEmpty(task.localPath) ? null : new File(task.localPath);
            File fileForRecord = pathRef != null && pathRef.exists() ? pathRef : null;
            MaterialStyle st = parseMaterialStyle(task.styleName);
            AdInfoSnapshot snap = AdInfoSnapshot.fromJson(task.adInfoJson);
            final FrameRecord rec = new FrameRecord(task.adShowId, task.taskId, st, snap.placementId,
                    createTimeMs, task.requestTimeMs, task.fillTimeMs, task.showTimeMs, task.imageUrl,
                    fileForRecord);
            // The FrameRecord is built on the upload thread and only the callback call runs on the
            // main looper, where its exceptions are logged and swallowed.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        cb.onReportSuccess(rec);
                    } catch (Throwable t) {
                        LogUtil.w(LogUtil.SCOPE_UPLOAD, "ReportCallback.onReportSuccess", t);
                    }
                }
            });
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_UPLOAD, "notifyReportSuccess prepare failed", t);
        }
    }

    private void notifyReportFailure(SQLiteTaskHelper.UploadTaskRow task, int clientCode, Throwable t) {
        notifyReportFailureInternal(task, clientCode, t, true, true);
    }

    /**
     * 上传失败终态（网关/缺本地/重试耗尽等）：回调 {@code error_code}，{@link FrameRecord} 置空不下发。
     */
    private void notifyReportFailureTerminal(SQLiteTaskHelper.UploadTaskRow task, int clientCode, Throwable t) {
        notifyReportFailureInternal(task, clientCode, t, false, true);
    }

    /**
     * includeRecord decides whether the callback gets a rebuilt FrameRecord or null;
     * removeCallbackAfterNotify decides whether this is the task's last report or the callback
     * stays for a later success.
     */
    private void notifyReportFailureInternal(SQLiteTaskHelper.UploadTaskRow task, int clientCode, Throwable t,
            boolean includeRecord, boolean removeCallbackAfterNotify) {
        // Peeking keeps the callback registered, which is how the deferred network path reports an
        // interim failure and still reports the later success.
        ReportCallback cb = removeCallbackAfterNotify
                ? takePendingReportCallback(task.taskId)
                : peekPendingReportCallback(task.taskId);
        if (cb == null) {
            return;
        }
        LogUtil.perf(LogUtil.SCOPE_UPLOAD, "report callback onReportFailure task_id=" + task.taskId
                + " code=" + clientCode
                + " terminalRecordNull=" + !includeRecord
                + " retainCallback=" + !removeCallbackAfterNotify
                + " msg=" + (t != null && t.getMessage() != null ? t.getMessage() : ""));
        try {
            final FrameRecord rec;
            if (includeRecord) {
                File f = TextUtils.isEmpty(task.localPath) ? null : new File(task.localPath);
                MaterialStyle st = parseMaterialStyle(task.styleName);
                AdInfoSnapshot snap = AdInfoSnapshot.fromJson(task.adInfoJson);
                // When a path is set, File.lastModified returns 0 for a file that no longer
                // exists; URL-only rows use the row's createdAt.
                long createTimeMs = f != null ? f.lastModified() : task.createdAt;
                rec = new FrameRecord(task.adShowId, task.taskId, st, snap.placementId,
                        createTimeMs, task.requestTimeMs, task.fillTimeMs, task.showTimeMs, task.imageUrl, f);
            } else {
                rec = null;
            }
            final String msg = t != null && t.getMessage() != null ? t.getMessage() : "upload failed";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        cb.onReportFailure(clientCode, msg, rec, t);
                    } catch (Throwable t2) {
                        LogUtil.w(LogUtil.SCOPE_UPLOAD, "ReportCallback.onReportFailure", t2);
                    }
                }
            });
        } catch (Throwable t2) {
            LogUtil.w(LogUtil.SCOPE_UPLOAD, "notifyReportFailure prepare failed", t2);
        }
        // The deferral marker is cleared only with a final report, so a retained callback is not
        // told about the network failure again on later 30 s retries.
        if (removeCallbackAfterNotify) {
            clearDeferredNetworkNotify(task.taskId);
        }
    }

    /**
     * Deletes the local file and then the row, each in its own try, so a failed file delete still
     * removes the task from the queue.
     */
    private void cleanupTerminalTask(SQLiteTaskHelper.UploadTaskRow task) {
        try {
            if (task.localPath != null && task.localPath.length() > 0) {
                File f = new File(task.localPath);
                if (f.exists()) {
                    f.delete();
                }
            }
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_UPLOAD, "cleanupTerminalTask delete file failed", t);
        }
        try {
            sqLiteTaskHelper.deleteTask(task.id);
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_UPLOAD, "cleanupTerminalTask delete row failed", t);
        }
    }

    // -- 重试策略 ---------------------------------------------------------

    private static boolean isTransportLayerNoHttpResponse(CreativeAuditUploader.UploadResult result) {
        // httpCode 0 with gatewayCode -1 is the combination taken to mean no HTTP response was
        // received.
        return result != null && result.httpCode == 0
                && result.gatewayCode == -1;
    }

    /**
     * 无网络重试：
     * - 不消耗网关重试预算，不 {@code incrementRetry};
     * - 首次通知 error_code=6006，后续 30s 补发不再 onReportFailure;
     * - 保留 {@link ReportCallback}，网络恢复上传成功后仍回传成功。
     */
    private void handleDeferrableNetworkFailure(SQLiteTaskHelper.UploadTaskRow task, String detail) {
        String reason = detail != null ? detail : "network unavailable";
        LogUtil.perf(LogUtil.SCOPE_UPLOAD, "upload deferred (no retry budget) task_id=" + task.taskId
                + " reason=" + reason);
        // Only the first deferral of a task with a callback notifies; putIfAbsent sets the marker
        // atomically, and a task without a callback never gets one.
        if (peekPendingReportCallback(task.taskId) != null
                && deferredNetworkNotifySent.putIfAbsent(task.taskId, Boolean.TRUE) == null) {
            notifyReportFailureInternal(task, ErrorCodes.NETWORK_ERROR, new IOException(reason),
                    true, false);
        }
        // Replaces any pending delay, so the whole queue waits 30 s unless an enqueue or flush
        // asks for an immediate drain first.
        scheduleUploadDrain(DEFERRED_NETWORK_DRAIN_MS);
    }

    private void clearDeferredNetworkNotify(String taskId) {
        if (taskId == null || taskId.isEmpty()) {
            return;
        }
        deferredNetworkNotifySent.remove(taskId);
    }

    private void handleUploadFailure(SQLiteTaskHelper.UploadTaskRow task,
            CreativeAuditUploader.UploadResult result) {
        try {
            // Checks run in a fixed order: quota exceeded, then non-retriable gateway codes, then
            // the retry budget; the first match decides the outcome.
            int gw = result.gatewayCode;
            String msg = result.message != null ? result.message : "";
            // A quota error blocks the whole queue until the reset time, drops only this task, and
            // leaves other rows pending for the drain after the block.
            if (GatewayCodes.isQuotaExceeded(gw)) {
                LogUtil.perf(LogUtil.SCOPE_UPLOAD, "handleUploadFailure quotaExceeded gateway=" + gw
                        + " task_id=" + task.taskId);
                long untilSec = result.dailyQuotaResetAtUnixSeconds;
                // A missing reset time blocks for one day; for example, at 1 000 s unix time the
                // block lasts until 87 400 s.
                if (untilSec <= 0L) {
                    untilSec = (System.currentTimeMillis() / 1000L) + 86400L;
                }
                UploadQuotaGate quotaGate = UploadQuotaGate.getInstance(application);
                quotaGate.extendBlockUntilUnixSeconds(untilSec);
                // Terminal failures pass a null FrameRecord and remove the callback, so the task
                // is reported exactly once.
                notifyReportFailureTerminal(task, GatewayCodes.toErrorCode(gw),
                        new IOException("gateway " + gw + ": " + msg));
                cleanupTerminalTask(task);
                // The next drain waits until the gate lifts, at least 1000 ms, so queued rows are
                // not sent into the same block.
                long delayMs = quotaGate.delayMsUntilUnblocked();
                if (delayMs <= 0) {
                    delayMs = 1000L;
                }
                scheduleUploadDrain(delayMs);
                return;
            }
            // Non-retriable gateway codes drop the task at once, without counting a retry, and
            // move on to the next row.
            if (GatewayCodes.isNonRetriableTerminal(gw)) {
                LogUtil.perf(LogUtil.SCOPE_UPLOAD, "handleUploadFailure nonRetriable gateway=" + gw
                        + " task_id=" + task.taskId);
                notifyReportFailureTerminal(task, GatewayCodes.toErrorCode(gw),
                        new IOException("gateway " + gw + ": " + msg));
                cleanupTerminalTask(task);
                scheduleUploadDrain(0L);
                return;
            }
            // The stored count is incremented, then read back, so rc counts this failure; for
            // example, with max attempts 3 the first and second failures retry and the third is
            // terminal.
            sqLiteTaskHelper.incrementRetry(task.id);
            int rc = sqLiteTaskHelper.getRetryCount(task.id);
            if (rc >= config.getMaxUploadAttempts()) {
                LogUtil.perf(LogUtil.SCOPE_UPLOAD, "handleUploadFailure retryExhausted task_id=" + task.taskId
                        + " retryCount=" + rc);
                notifyReportFailureTerminal(task, ErrorCodes.RETRY_EXHAUSTED,
                        new IOException("retry exhausted: " + msg));
                cleanupTerminalTask(task);
                scheduleUploadDrain(0L);
                return;
            }
            LogUtil.perf(LogUtil.SCOPE_UPLOAD, "handleUploadFailure willRetry gateway=" + gw
                    + " task_id=" + task.taskId
                    + " retryCount=" + rc + "/" + config.getMaxUploadAttempts());
            // The delay index is rc - 1, so the first failure, rc 1, uses
            // config.getRetryDelayMs(0).
            long delay = config.getRetryDelayMs(rc - 1);
            // A rate limit error that carries a message waits at least 1000 ms; for example, a
            // configured 500 ms delay becomes 1000 ms.
            if (gw == GatewayCodes.RATE_LIMIT_EXCEEDED && result.message != null) {
                delay = Math.max(delay, 1000L);
            }
            LogUtil.perf(LogUtil.SCOPE_UPLOAD, "handleUploadFailure scheduleRetryMs=" + delay
                    + " task_id=" + task.taskId);
            scheduleUploadDrain(delay);
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_UPLOAD, "handleUploadFailure failed", t);
            // If the failure handling itself throws, the task stays pending and another drain is
            // tried after 5 s.
            scheduleUploadDrain(5000L);
        }
    }

    // -- 工具与静态辅助 ---------------------------------------------------

    private boolean rejectIfShutdown(final ReportCallback callback, final FrameRecord record) {
        // A shut down pipeline reports NOT_READY for the frame through the callback on the main
        // looper and stores nothing.
        if (!shutdown) {
            return false;
        }
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    safeReportFailure(callback, ErrorCodes.NOT_READY, "MaterialMonitor shut down",
                            record, new IllegalStateException("MaterialMonitor shut down"));
                }
            });
        }
        return true;
    }

    /**
     * Always called on the main looper; an exception thrown by the callback is logged and
     * swallowed so it cannot break the pipeline.
     */
    private static void safeReportSkip(ReportCallback callback, FrameRecord record, String reason) {
        if (callback == null) {
            return;
        }
        try {
            callback.onReportSkip(record, reason != null ? reason : "skipped");
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_UPLOAD, "ReportCallback.onReportSkip", t);
        }
    }

    /**
     * A null message becomes an empty string so callbacks never receive null; callback exceptions
     * are logged and swallowed.
     */
    private static void safeReportFailure(ReportCallback callback, int code, String message,
            FrameRecord record, Throwable cause) {
        if (callback == null) {
            return;
        }
        try {
            callback.onReportFailure(code, message != null ? message : "", record, cause);
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_UPLOAD, "ReportCallback.onReportFailure", t);
        }
    }

    private static String nz(String v) {
        return v == null ? "" : v;
    }

    private static MaterialStyle parseMaterialStyle(String name) {
        // Empty names and names matching no MaterialStyle constant fall back to SPLASH, so
        // rebuilding a FrameRecord from a stored row never throws here.
        if (name == null || name.length() == 0) {
            return MaterialStyle.SPLASH;
        }
        try {
            return MaterialStyle.valueOf(name);
        } catch (IllegalArgumentException e) {
            return MaterialStyle.SPLASH;
        }
    }
}
