/*
 * Produces a downscaled RGB_565 snapshot of a view and delivers it, or null, to a Callback on the
 * main thread. The entry reads the view's size, waiting up to one second for a pre-draw pass if
 * the view is not laid out, and derives a scale ratio. It then allocates the target bitmap on
 * bitmapAllocator and posts back to mainHandler, where captureOnMainThread picks a path. The paths
 * are a PixelCopy of the owner activity's window, a SurfaceView copy or TextureView frame pasted
 * over a software draw, or a plain View.draw. Failed copies fall back to the software draw, and
 * results pass through safeOnDone so a throwing callback is only logged.
 */
package com.github.ixlevia.monitor.internal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 生成 view 的缩小版快照位图。
 *
 * <p>按场景选择截取方式：同窗且足够可见时对 owner Activity 窗口做 {@link PixelCopy}（API 26+）；
 * 存在面积较大的 SurfaceView / TextureView 时抓取其帧，再补画其上方的控件；其余情况用
 * {@link View#draw(Canvas)} 软件绘制。
 *
 * <p><b>线程模型</b>：
 * <ul>
 *   <li>调用线程：主线程（{@link #createBitmapFromView} 入口）</li>
 *   <li>Bitmap 分配、TextureView 取帧：{@code bitmapAllocator} 线程</li>
 *   <li>策略决策、绘制、结果回调：主线程</li>
 * </ul>
 */
public final class BitmapFrameEngine {

    /** 等待 view 完成 layout 的超时时间。 */
    private static final long LAYOUT_WAIT_TIMEOUT_MS = 1000L;

    /** 可见面积至少占 view 面积的该比例，才允许走窗口 PixelCopy。 */
    private static final float MIN_WINDOW_COPY_VISIBLE_RATIO = 0.85F;

    /**
     * 截屏结果回调。<b>主线程</b>调用。
     */
    public interface Callback {
        /**
         * @param bitmap 缩小版位图；view 为 null / 未附着、等待 layout 超时、Bitmap 分配失败或出现异常时传 null
         */
        void onDone(Bitmap bitmap);
    }

    /**
     * 提供当前广告页 Activity，在无法从 view 的 context 解析出 Activity 时作为 owner 兜底。
     */
    public interface AdPageProvider {
        /** 返回当前广告页 Activity；可能为 null */
        Activity getAdPage();
    }

    /**
     * 主线程 Handler，用来接收 {@link PixelCopy} 回调 / 切回主线程。
     */
    private final Handler mainHandler;

    /**
     * 当前广告页的 provider。
     */
    private final AdPageProvider adPageProvider;

    /**
     * Bitmap 分配 / TextureView 取帧所用的执行器。
     */
    private final Executor bitmapAllocator;

    /**
     * @param mainHandler     主线程 Handler；{@link PixelCopy#request} 的 callback 用
     * @param adPageProvider  当前广告页的 provider，见 {@link AdPageProvider}
     * @param bitmapAllocator Bitmap 分配线程池
     */
    public BitmapFrameEngine(Handler mainHandler,
                             AdPageProvider adPageProvider,
                             Executor bitmapAllocator) {
        // mainHandler must belong to the main looper, since every step posted to it reads or draws
        // views. bitmapAllocator only allocates bitmaps and reads TextureView frames.
        this.mainHandler = mainHandler;
        this.adPageProvider = adPageProvider;
        this.bitmapAllocator = bitmapAllocator;
    }

    /** 没有 owner Activity 提示时的入口，等价于 {@link #createBitmapFromView(View, int, Activity, Callback)} 传 null。 */
    public void createBitmapFromView(View view, int maxLongEdge, Callback callback) {
        // With a null hint, the owner activity is resolved from the view's context, then from its
        // root's context, then from adPageProvider.
        createBitmapFromView(view, maxLongEdge, null, callback);
    }

    /**
     * 截屏入口。<b>必须主线程调用</b>。
     *
     * <p>在主线程读取 view 尺寸，在 {@code bitmapAllocator} 上分配 Bitmap，再回主线程选择截取方式。
     *
     * @param view             要截屏的 view；null 时立刻回调 null
     * @param maxLongEdge      目标图长边上限（px）
     * @param windowOwnerHint  触发截屏的 view 所属的 Activity；有效时直接对该 Activity 的窗口做 PixelCopy
     * @param callback         主线程回调；成功传 Bitmap、失败传 null
     */
    public void createBitmapFromView(View view, int maxLongEdge, Activity windowOwnerHint, Callback callback) {
        // A null view is reported synchronously on the caller's thread, before any executor hop.
        if (view == null) {
            safeOnDone(callback, null);
            return;
        }
        // 外层兜底：任何异常都不向调用方抛出
        try {
            // This catch only covers work done synchronously here. Steps that run later on the
            // executor or main handler have their own catch blocks.
            createBitmapFromViewImpl(view, maxLongEdge, windowOwnerHint, callback);
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_BITMAP, "createBitmapFromView failed", t);
            safeOnDone(callback, null);
        }
    }

    /**
     * 把 {@link Callback#onDone(Bitmap)} 包一层 try/catch。
     * <p>调用方的 callback 本身也可能抛异常，这里统一兜住。
     */
    private static void safeOnDone(Callback callback, Bitmap bitmap) {
        // A null callback simply discards the result; the bitmap is not recycled here.
        if (callback == null) return;
        try {
            callback.onDone(bitmap);
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_BITMAP, "frame callback failed", t);
        }
    }

    private void createBitmapFromViewImpl(View view, int maxLongEdge, Activity windowOwnerHint, Callback callback) {
        // 1. 读 view 尺寸（主线程）
        int width = view.getWidth();
        int height = view.getHeight();

        // A zero size usually means layout has not run yet. Capturing now would only yield a 1x1
        // bitmap after the clamp in captureWithKnownSize.
        if (width <= 0 || height <= 0) {
            // 2. view 还没 layout：挂 OnPreDrawListener 等 layout 完成，1 秒超时
            waitForLayoutThenCapture(view, maxLongEdge, windowOwnerHint, callback);
            return;
        }

        captureWithKnownSize(view, maxLongEdge, windowOwnerHint, callback, width, height);
    }

    /**
     * view 未 layout 时：挂一个一次性的 {@link ViewTreeObserver.OnPreDrawListener}，
     * 下一次 predraw 能读到正确尺寸时自动触发截屏；超时 {@link #LAYOUT_WAIT_TIMEOUT_MS}
     * 则放弃（回调传 null）。
     */
    private void waitForLayoutThenCapture(View view, int maxLongEdge, Activity windowOwnerHint, Callback callback) {
        // A detached view gets no pre-draw passes, so waiting could only end in the timeout;
        // failing immediately saves that second.
        if (!view.isAttachedToWindow()) {
            LogUtil.w(LogUtil.SCOPE_BITMAP, "waitForLayout: view not attached");
            safeOnDone(callback, null);
            return;
        }

        ViewTreeObserver observer = view.getViewTreeObserver();
        if (!observer.isAlive()) {
            LogUtil.w(LogUtil.SCOPE_BITMAP, "waitForLayout: ViewTreeObserver not alive");
            safeOnDone(callback, null);
            return;
        }

        LogUtil.FramePerf.bitmapWaitLayoutBegin(LAYOUT_WAIT_TIMEOUT_MS);
        // The timeout runnable and the listener both run on the main thread. The finished flag
        // lets only the first of them report, turning the other into a no-op. The one-slot array
        // lets the timeout runnable, created first, reach the listener created after it.
        final AtomicBoolean finished = new AtomicBoolean(false);
        final ViewTreeObserver.OnPreDrawListener[] listenerHolder = new ViewTreeObserver.OnPreDrawListener[1];

        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // If the listener already won, the timeout must neither remove anything nor call
                // back a second time.
                if (!finished.compareAndSet(false, true)) return;
                removeOnPreDrawListener(view, listenerHolder[0]);
                LogUtil.w(LogUtil.SCOPE_BITMAP, "waitForLayout: timeout, view still "
                        + view.getWidth() + "x" + view.getHeight());
                safeOnDone(callback, null);
            }
        };

        listenerHolder[0] = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Returning true never cancels the frame. After finishing, a still-registered
                // listener just passes through.
                if (finished.get()) return true;

                int w = view.getWidth();
                int h = view.getHeight();
                // Still unsized: the listener stays registered and checks again on the next
                // pre-draw pass.
                if (w <= 0 || h <= 0) return true;

                // The size check above is repeated so the flag is claimed only once a real size
                // exists. An early pass with 0x0 must not consume it.
                if (!finished.compareAndSet(false, true)) return true;

                // The timeout and the listener are both removed before capturing, so neither can
                // fire again.
                mainHandler.removeCallbacks(timeoutRunnable);
                removeOnPreDrawListener(view, this);

                LogUtil.FramePerf.bitmapWaitLayoutEnd(w, h);
                // This capture runs inside onPreDraw, outside the try in createBitmapFromView, so
                // it needs its own catch to guarantee a callback.
                try {
                    captureWithKnownSize(view, maxLongEdge, windowOwnerHint, callback, w, h);
                } catch (Throwable t) {
                    LogUtil.w(LogUtil.SCOPE_BITMAP, "capture after layout wait failed", t);
                    safeOnDone(callback, null);
                }
                return true;
            }
        };

        // The one-second window starts at registration. A view that only gets a nonzero size after
        // 1.2 s is reported as null.
        observer.addOnPreDrawListener(listenerHolder[0]);
        mainHandler.postDelayed(timeoutRunnable, LAYOUT_WAIT_TIMEOUT_MS);
    }

    private static void removeOnPreDrawListener(View view, ViewTreeObserver.OnPreDrawListener listener) {
        // The observer is fetched from the view again instead of reusing the captured one. Removal
        // happens only while it is alive, because removing from a dead observer throws.
        if (listener == null || view == null) return;
        ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.removeOnPreDrawListener(listener);
        }
    }

    /**
     * 已知 view 尺寸后开始截屏——{@link #createBitmapFromViewImpl}
     * 和 {@link #waitForLayoutThenCapture} 两条入口的汇合点。
     *
     * <p>尺寸算法：长边 {@code ≤ maxLongEdge}，保持宽高比。比如 1080×2400 + maxLongEdge=512
     * → 缩放比约 0.2133，目标位图约 230×512。原生尺寸不超过 maxLongEdge 时原样 1:1。
     */
    private void captureWithKnownSize(View view, int maxLongEdge, Activity windowOwnerHint, Callback callback,
                                      int viewWidth, int viewHeight) {
        // Example: a 1920x1080 view with maxLongEdge 480 gives longEdge 1920, ratio 0.25 and a
        // 480x270 target. A 300x200 view with 512 keeps ratio 1 and a 300x200 target.
        int longEdge = Math.max(viewWidth, viewHeight);
        final float drawRatio = longEdge > maxLongEdge
                ? (maxLongEdge * 1.0f / longEdge)
                : 1.0f;

        // The cast truncates, and the clamp keeps each side at least 1. A 3000x2 view with
        // maxLongEdge 512 has ratio about 0.1707, so its height 0.34 becomes 0 and then 1.
        final int targetW = Math.max(1, (int) (viewWidth * drawRatio));
        final int targetH = Math.max(1, (int) (viewHeight * drawRatio));

        // view 在窗口里的位置，合成硬件帧和补画上层控件时作为原点
        final int[] rootLocation = new int[2];
        // The position is read now on the main thread, before the executor hop. The composite
        // paths place frames relative to where the view was when capture was requested.
        view.getLocationInWindow(rootLocation);

        LogUtil.FramePerf.bitmapSizePlan(viewWidth, viewHeight, targetW, targetH, maxLongEdge, longEdge, drawRatio);

        // 2. 在分配线程上创建 Bitmap（OOM 也在这里兜住）
        bitmapAllocator.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                try {
                    // RGB_565 stores two bytes per pixel and no alpha, so a 480x270 target takes
                    // 259,200 bytes.
                    bitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.RGB_565);
                    LogUtil.FramePerf.bitmapAllocated(bitmap);
                } catch (Throwable oom) {
                    LogUtil.w(LogUtil.SCOPE_BITMAP, "Bitmap.createBitmap failed " + targetW + "x" + targetH, oom);
                    // Even the allocation failure is reported through mainHandler, keeping the
                    // promise that callbacks arrive on the main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            safeOnDone(callback, null);
                        }
                    });
                    return;
                }

                // 3. 回主线程选择截取方式，见 captureOnMainThread
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // From here the bitmap belongs to captureOnMainThread and its paths.
                            // If they throw, it is recycled because the caller only receives null.
                            captureOnMainThread(view, bitmap, viewWidth, viewHeight,
                                    drawRatio, rootLocation, windowOwnerHint, callback);
                        } catch (Throwable t) {
                            // 主线程选择 / 截取过程中出现异常就回收位图并回调 null
                            LogUtil.w(LogUtil.SCOPE_BITMAP, "captureOnMainThread failed", t);
                            try { bitmap.recycle(); } catch (Throwable ignore) {}
                            safeOnDone(callback, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * 主线程选择截取路径：
     *
     * <ol>
     *   <li>API &lt; 26 或 view 不是 ViewGroup：view.draw</li>
     *   <li>owner 就是调用方给的 {@code windowOwnerHint}：对 owner 窗口 PixelCopy</li>
     *   <li>没有足够大的 SurfaceView / TextureView：view 就是 owner 的 decorView 且足够可见时
     *       窗口 PixelCopy，否则 view.draw</li>
     *   <li>同窗且足够可见：窗口 PixelCopy</li>
     *   <li>其他：依次尝试 SurfaceView PixelCopy 合成、TextureView 取帧合成，最后窗口 PixelCopy 或 view.draw</li>
     * </ol>
     *
     * <p>{@code sameWindowAsOwner} 由 {@link #resolveOwnerActivity} 的结果结合 {@code view.rootView == decorView}
     * 判定，避免误用其他 Activity / Dialog 的窗口。
     */
    private void captureOnMainThread(final View view, final Bitmap bitmap,
                                     int viewWidth, int viewHeight,
                                     float drawRatio, int[] rootLocation,
                                     Activity windowOwnerHint, final Callback callback) {
        // The view may have detached while the bitmap was being allocated on the other thread.
        if (!view.isAttachedToWindow()) {
            try { bitmap.recycle(); } catch (Throwable ignore) {}
            safeOnDone(callback, null);
            return;
        }

        final Activity ownerActivity = resolveOwnerActivity(view, windowOwnerHint);
        final View ownerDecor = ownerDecorForView(view, ownerActivity);
        // A non-group view cannot contain a SurfaceView or TextureView, so there is nothing to
        // composite.
        final ViewGroup viewTree = view instanceof ViewGroup ? (ViewGroup) view : null;

        // The window form of PixelCopy used by the other paths requires API 26, so older devices
        // always take the software draw.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || viewTree == null) {
            // API < 26 或非 ViewGroup：直接 view.draw
            finishWithViewDraw(view, bitmap, drawRatio, callback);
            return;
        }

        // ownerDecorForView only returns a decor that the view is, or sits under, so this is true
        // when the view lives in the owner's window.
        final boolean sameWindowAsOwner = ownerDecor != null && view.getRootView() == ownerDecor;
        // resolveOwnerActivity returns a live hint unchanged, so a live hint always lands here,
        // before any hardware search. If the view is not in the hint's window, the hint's whole
        // decor is copied instead.
        if (windowOwnerHint != null && ownerActivity == windowOwnerHint && ownerActivity.getWindow() != null) {
            requestWindowPixelCopyForOwner(view, bitmap, viewWidth, viewHeight,
                    drawRatio, ownerActivity, sameWindowAsOwner, callback);
            return;
        }

        // 找到树里面面积最大的 SurfaceView 和 TextureView；后面 SurfaceView 优先，TextureView 备用
        HardwareViews hardware = findLargestHardwareViews(viewTree);
        // SurfaceView / TextureView 面积太小（< 树面积 12%）就当没有
        final boolean hasSignificantHardware = hasSignificantHardware(hardware, viewTree);
        // With no large hardware view, software drawing reproduces the content. Window copy is
        // used only when the view is the decor itself and at least 85% visible; a content subview
        // is drawn even when fully visible.
        if (!hasSignificantHardware) {
            boolean classicDecorCopy = sameWindowAsOwner
                    && ownerActivity != null
                    && view == ownerDecor
                    && isSufficientlyVisibleForWindowCopy(view);
            if (classicDecorCopy) {
                requestWindowPixelCopyForOwner(view, bitmap, viewWidth, viewHeight,
                        drawRatio, ownerActivity, true, callback);
            } else {
                finishWithViewDraw(view, bitmap, drawRatio, callback);
            }
            return;
        }

        // When the view is in the owner's window and mostly on screen, the window copy already
        // contains the system-composited SurfaceView and TextureView layers, so no manual
        // compositing is needed.
        if (sameWindowAsOwner && ownerActivity != null
                && isSufficientlyVisibleForWindowCopy(view)) {
            requestWindowPixelCopyForOwner(view, bitmap, viewWidth, viewHeight,
                    drawRatio, ownerActivity, true, callback);
            return;
        }

        SurfaceView surfaceView = hardware.surfaceView;
        // SurfaceView is tried before TextureView. PixelCopy rejects a surface that is not valid,
        // so only a live surface is attempted.
        if (surfaceView != null
                && surfaceView.getHolder() != null
                && surfaceView.getHolder().getSurface() != null
                && surfaceView.getHolder().getSurface().isValid()) {
            requestSurfaceViewPixelCopyIntoContainer(surfaceView, viewTree, view, bitmap,
                    drawRatio, rootLocation, callback);
            return;
        }

        final TextureView textureView = hardware.textureView;
        // A TextureView without an attached SurfaceTexture has no frame to read.
        if (textureView != null && textureView.isAvailable()) {
            scheduleCaptureWithTextureView(textureView, viewTree, view, bitmap,
                    viewWidth, viewHeight, drawRatio, rootLocation, callback,
                    ownerActivity, sameWindowAsOwner, ownerDecor);
            return;
        }

        // Neither hardware view is usable, so window copy or a plain draw remains.
        captureWindowOrViewDrawFallback(view, bitmap, viewWidth, viewHeight, drawRatio,
                rootLocation, callback, ownerActivity, sameWindowAsOwner, ownerDecor);
    }

    private void captureWindowOrViewDrawFallback(final View view, final Bitmap bitmap,
                                                 int viewWidth, int viewHeight,
                                                 final float drawRatio,
                                                 int[] rootLocation,
                                                 final Callback callback,
                                                 Activity ownerActivity,
                                                 boolean viewInOwnerWindow,
                                                 View ownerDecor) {
        // The window copy needs the activity alive, the view in its window and 85% visible.
        // Otherwise the view is drawn in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && ownerActivity != null && !ownerActivity.isFinishing()
                && viewInOwnerWindow
                && isSufficientlyVisibleForWindowCopy(view)) {
            requestWindowPixelCopyThen(view, bitmap, viewWidth, viewHeight, drawRatio,
                    ownerActivity, new Runnable() {
                        @Override
                        public void run() {
                            finishWithViewDraw(view, bitmap, drawRatio, callback);
                        }
                    }, callback);
            return;
        }
        finishWithViewDraw(view, bitmap, drawRatio, callback);
    }

    private void requestWindowPixelCopyForOwner(final View view, final Bitmap bitmap,
                                                int viewWidth, int viewHeight,
                                                final float drawRatio,
                                                final Activity ownerActivity,
                                                boolean viewInOwnerWindow,
                                                final Callback callback) {
        // A finishing or destroyed owner has no window content worth copying, so the view is drawn
        // instead.
        if (!view.isAttachedToWindow()
                || ownerActivity.isFinishing() || ownerActivity.isDestroyed()) {
            finishWithViewDraw(view, bitmap, drawRatio, callback);
            return;
        }

        View pixelSrc = view;
        int srcW = viewWidth;
        int srcH = viewHeight;
        // Copying the view's rectangle from another window would pick up unrelated pixels, so the
        // owner's entire decor becomes the source. PixelCopy scales that region into the
        // view-sized bitmap.
        if (!viewInOwnerWindow) {
            // view 不在 owner 窗口里时，改为抓 owner 的整个 decorView
            View decor = null;
            try {
                decor = ownerActivity.getWindow().getDecorView();
            } catch (Throwable ignore) {}
            if (decor != null) {
                pixelSrc = decor;
                // An unmeasured decor keeps the view's own dimensions as the rectangle size.
                if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                    srcW = decor.getWidth();
                    srcH = decor.getHeight();
                }
            }
        }

        // The fallback draws the original view, not the decor, even when the decor was the copy
        // source.
        requestWindowPixelCopyThen(pixelSrc, bitmap, srcW, srcH, drawRatio, ownerActivity, new Runnable() {
            @Override
            public void run() {
                finishWithViewDraw(view, bitmap, drawRatio, callback);
            }
        }, callback);
    }

    /** API 26+：对 owner 窗口按 view 所在区域做 PixelCopy；失败时执行 onFail，没有 onFail 则回退 view.draw。 */
    private void requestWindowPixelCopyThen(final View view, final Bitmap bitmap,
                                            int viewWidth, int viewHeight,
                                            final float drawRatio,
                                            final Activity ownerActivity,
                                            final Runnable onFail,
                                            final Callback callback) {
        // Each failure before or during the copy, including a thrown request, takes the same
        // fallback: onFail if given, otherwise a software draw.
        if (ownerActivity == null || ownerActivity.isFinishing() || ownerActivity.isDestroyed()) {
            if (onFail != null) onFail.run(); else finishWithViewDraw(view, bitmap, drawRatio, callback);
            return;
        }
        Window window = ownerActivity.getWindow();
        if (window == null) {
            if (onFail != null) onFail.run(); else finishWithViewDraw(view, bitmap, drawRatio, callback);
            return;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        LogUtil.FramePerf.bitmapCaptureBegin("PixelCopy.window",
                "rect=" + viewWidth + "x" + viewHeight
                        + " at=" + location[0] + "," + location[1]
                        + " owner=" + ownerActivity.getClass().getSimpleName());
        final long t0 = SystemClock.elapsedRealtime();
        // The rectangle is in window coordinates. A 1080x1920 view at (0,210) gives
        // (0,210,1080,2130), which PixelCopy scales into a 270x480 bitmap at ratio 0.25.
        Rect rect = new Rect(location[0], location[1],
                location[0] + viewWidth, location[1] + viewHeight);
        try {
            // The result is delivered on mainHandler, so both the success callback and the
            // fallback draw run on the main thread.
            PixelCopy.request(window, rect, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    LogUtil.FramePerf.bitmapCaptureEnd("PixelCopy.window", copyResult,
                            SystemClock.elapsedRealtime() - t0,
                            copyResult != PixelCopy.SUCCESS ? "thenFallback=true" : null);
                    if (copyResult == PixelCopy.SUCCESS) {
                        safeOnDone(callback, bitmap);
                    } else {
                        if (onFail != null) {
                            onFail.run();
                        } else {
                            finishWithViewDraw(view, bitmap, drawRatio, callback);
                        }
                    }
                }
            }, this.mainHandler);
        } catch (Throwable t) {
            // A window that has lost its surface makes the request throw; that is a failed copy.
            LogUtil.w(LogUtil.SCOPE_BITMAP, "PixelCopy.request window failed", t);
            if (onFail != null) onFail.run(); else finishWithViewDraw(view, bitmap, drawRatio, callback);
        }
    }

    /**
     * PixelCopy 抓 SurfaceView 自己的帧，再以 container 的 view.draw 为底图合成，
     * 最后补画 SurfaceView 上方的控件。PixelCopy 失败或合成异常时回退 view.draw。
     */
    private void requestSurfaceViewPixelCopyIntoContainer(final SurfaceView surfaceView,
                                                          final ViewGroup viewTree,
                                                          final View container,
                                                          final Bitmap bitmap,
                                                          final float drawRatio,
                                                          final int[] rootLocation,
                                                          final Callback callback) {
        // The temporary frame uses the same ratio, rounded rather than truncated. A 1080x608
        // SurfaceView at 0.25 gives 270x152.
        int svW = Math.max(1, surfaceView.getWidth());
        int svH = Math.max(1, surfaceView.getHeight());
        int destW = Math.max(1, Math.round(svW * drawRatio));
        int destH = Math.max(1, Math.round(svH * drawRatio));
        final Bitmap surfaceBitmap;
        try {
            // This temporary bitmap is allocated on the main thread, unlike the target bitmap. If
            // allocation fails, the capture ends in a plain draw.
            surfaceBitmap = Bitmap.createBitmap(destW, destH, Bitmap.Config.RGB_565);
        } catch (Throwable oom) {
            LogUtil.w(LogUtil.SCOPE_BITMAP, "SurfaceView temp bitmap alloc failed", oom);
            finishWithViewDraw(container, bitmap, drawRatio, callback);
            return;
        }
        LogUtil.FramePerf.bitmapCaptureBegin("PixelCopy.surfaceView",
                "dest=" + destW + "x" + destH + " surface=" + svW + "x" + svH);
        final long t0 = SystemClock.elapsedRealtime();
        PixelCopy.request(surfaceView, surfaceBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int copyResult) {
                LogUtil.FramePerf.bitmapCaptureEnd("PixelCopy.surfaceView", copyResult,
                        SystemClock.elapsedRealtime() - t0,
                        copyResult != PixelCopy.SUCCESS ? "thenViewDrawFallback=true" : null);
                if (copyResult != PixelCopy.SUCCESS) {
                    try { surfaceBitmap.recycle(); } catch (Throwable ignore) {}
                    finishWithViewDraw(container, bitmap, drawRatio, callback);
                    return;
                }
                try {
                    // 黑底 + view.draw 作为底图，再把 SurfaceView 帧贴到对应位置
                    bitmap.eraseColor(Color.BLACK);
                    drawToBitmap(container, bitmap, drawRatio);
                    Canvas canvas = new Canvas(bitmap);
                    int[] svLocation = new int[2];
                    surfaceView.getLocationInWindow(svLocation);
                    // The offset is relative to the captured view and then scaled. A surface at
                    // window y=300 inside a container at y=100, at ratio 0.25, lands at y=50.
                    float x = (svLocation[0] - rootLocation[0]) * drawRatio;
                    float y = (svLocation[1] - rootLocation[1]) * drawRatio;
                    canvas.drawBitmap(surfaceBitmap, x, y, null);
                    // Sibling controls are painted after the pasted frame so they end up on top of
                    // it, as they appear on screen.
                    drawControlsAboveHardware(viewTree, surfaceView, canvas, rootLocation, drawRatio);
                    safeOnDone(callback, bitmap);
                } catch (Throwable t) {
                    LogUtil.w(LogUtil.SCOPE_BITMAP, "compose SurfaceView frame failed", t);
                    finishWithViewDraw(container, bitmap, drawRatio, callback);
                } finally {
                    // The temporary frame is recycled on both success and failure; only the target
                    // bitmap reaches the callback.
                    try { surfaceBitmap.recycle(); } catch (Throwable ignore) {}
                }
            }
        }, mainHandler);
    }

    /** 用 view.draw 画入 bitmap 并回调；view 在浮窗等非 Activity 窗口中时画整个 root view。 */
    private void finishWithViewDraw(View view, Bitmap bitmap, float drawRatio, Callback callback) {
        // In an overlay window the whole root is drawn with the same ratio into the bitmap sized
        // for the view.
        View drawTarget = resolveViewDrawTarget(view);
        boolean overlayWindow = isOverlayWindow(view);
        LogUtil.FramePerf.bitmapCaptureBegin("View.draw",
                overlayWindow ? "overlayWindow=true,drawRoot=true" : "drawTarget=true");
        long tDraw = SystemClock.elapsedRealtime();
        drawToBitmap(drawTarget, bitmap, drawRatio);
        LogUtil.FramePerf.bitmapCaptureEnd("View.draw", 0, SystemClock.elapsedRealtime() - tDraw, null);
        safeOnDone(callback, bitmap);
    }

    /** view 的 root 不是所属 Activity 的 decorView 时，视为位于叠加窗口中。 */
    private static boolean isOverlayWindow(View view) {
        // When the owner cannot be resolved, or is finishing, the view is treated as a normal
        // window member and drawn itself.
        if (view == null) return false;
        View rootView = view.getRootView();
        if (rootView == null) return false;
        Activity owner = activityFromView(view);
        if (owner == null || owner.isFinishing()) return false;
        try {
            View activityDecor = owner.getWindow().getDecorView();
            return activityDecor != null && rootView != activityDecor;
        } catch (Throwable ignore) {
            return false;
        }
    }

    private static View resolveViewDrawTarget(View view) {
        if (isOverlayWindow(view)) {
            return view.getRootView();
        }
        return view;
    }

    /** view 位于 ownerActivity 的窗口中时返回其 decorView，否则返回 null。 */
    private static View ownerDecorForView(View view, Activity ownerActivity) {
        if (view == null || ownerActivity == null || ownerActivity.isFinishing()) return null;
        try {
            View decor = ownerActivity.getWindow().getDecorView();
            // The view is accepted when it is the decor itself or its root view is that decor.
            if (decor == null || (view != decor && view.getRootView() != decor)) {
                return null;
            }
            return decor;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /** 先从 view 的 context 解析 Activity，失败再尝试 root view 的 context。 */
    private static Activity activityFromView(View view) {
        if (view == null) return null;
        // If the view's own context does not resolve, the root's context gets a chance. The
        // comparison with root skips the second lookup when the view is its own root.
        Activity fromContext = HostOverlayWindowRoots.activityFromContext(view.getContext());
        if (fromContext != null) return fromContext;
        View root = view.getRootView();
        if (root != null && root != view) {
            return HostOverlayWindowRoots.activityFromContext(root.getContext());
        }
        return null;
    }

    /**
     * 解析 view 所属 Activity：有效的 hint 优先，其次从 view 的 context 解析，
     * 最后用 {@link AdPageProvider}，且仅当 view 位于该 Activity 的窗口中时采用。
     */
    private Activity resolveOwnerActivity(View view, Activity windowOwnerHint) {
        // A live hint wins even when the view is not in its window. captureOnMainThread then
        // copies the hint's decor instead of the view.
        if (windowOwnerHint != null && !windowOwnerHint.isFinishing() && !windowOwnerHint.isDestroyed()) {
            return windowOwnerHint;
        }
        Activity fromView = activityFromView(view);
        if (fromView != null) return fromView;
        if (adPageProvider == null || view == null) return null;
        Activity fromProvider;
        try {
            fromProvider = adPageProvider.getAdPage();
        } catch (Throwable ignore) {
            return null;
        }
        // An activity from the provider is adopted only if the view is attached under its decor,
        // so another window's pixels are never chosen through it.
        if (fromProvider == null || fromProvider.isFinishing() || fromProvider.isDestroyed()) return null;
        try {
            View decor = fromProvider.getWindow() != null ? fromProvider.getWindow().getDecorView() : null;
            if (decor == null || (view != decor && view.getRootView() != decor)) {
                return null;
            }
            return fromProvider;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /** view 可见面积至少占自身面积 {@link #MIN_WINDOW_COPY_VISIBLE_RATIO} 时才允许窗口 PixelCopy。 */
    private static boolean isSufficientlyVisibleForWindowCopy(View view) {
        if (view == null || !view.isShown()) return false;
        Rect visible = new Rect();
        if (!view.getGlobalVisibleRect(visible)) return false;
        int w = view.getWidth();
        int h = view.getHeight();
        if (w <= 0 || h <= 0) return false;
        // Example: a 1000x1000 view needs at least 850,000 visible pixels. A visible rect of
        // 1000x850 passes, while 1000x800 fails.
        int viewArea = w * h;
        int visibleArea = Math.max(0, visible.width()) * Math.max(0, visible.height());
        return visibleArea >= viewArea * MIN_WINDOW_COPY_VISIBLE_RATIO;
    }

    /** 在分配线程上取 TextureView 的帧，回主线程合成；取帧或合成失败时回退窗口 PixelCopy / view.draw。 */
    private void scheduleCaptureWithTextureView(final TextureView textureView,
                                                final ViewGroup composeRoot,
                                                final View view,
                                                final Bitmap bitmap,
                                                final int viewWidth,
                                                final int viewHeight,
                                                final float drawRatio,
                                                final int[] rootLocation,
                                                final Callback callback,
                                                final Activity ownerActivity,
                                                final boolean viewInOwnerWindow,
                                                final View ownerDecor) {
        // Frame sizes truncate like the target: a 1081-wide TextureView at 0.25 reads 270 wide.
        final int tvW = Math.max(1, textureView.getWidth());
        final int tvH = Math.max(1, textureView.getHeight());
        final int frameW = Math.max(1, (int) (tvW * drawRatio));
        final int frameH = Math.max(1, (int) (tvH * drawRatio));
        bitmapAllocator.execute(new Runnable() {
            @Override public void run() {
                Bitmap frame = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // On API 24 and up, getBitmap(width, height) returns the content already
                        // scaled to the requested size.
                        frame = textureView.getBitmap(frameW, frameH);
                    } else {
                        frame = textureView.getBitmap();
                    }
                } catch (Throwable t) {
                    LogUtil.w(LogUtil.SCOPE_BITMAP, "TextureView.getBitmap failed", t);
                }
                final Bitmap frameBitmap = frame;
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        // The view may detach while the frame is read off the main thread. The
                        // frame itself is not recycled on this early return.
                        if (!view.isAttachedToWindow()) {
                            try { bitmap.recycle(); } catch (Throwable ignore) {}
                            safeOnDone(callback, null);
                            return;
                        }
                        // A null frame means the read threw or returned nothing, so the
                        // window-copy or draw fallback takes over.
                        if (frameBitmap == null) {
                            captureWindowOrViewDrawFallback(view, bitmap, viewWidth, viewHeight,
                                    drawRatio, rootLocation, callback, ownerActivity,
                                    viewInOwnerWindow, ownerDecor);
                            return;
                        }
                        if (!composeTextureFrame(textureView, composeRoot, frameBitmap, bitmap,
                                drawRatio, rootLocation)) {
                            captureWindowOrViewDrawFallback(view, bitmap, viewWidth, viewHeight,
                                    drawRatio, rootLocation, callback, ownerActivity,
                                    viewInOwnerWindow, ownerDecor);
                            return;
                        }
                        safeOnDone(callback, bitmap);
                    }
                });
            }
        });
    }

    private boolean composeTextureFrame(TextureView textureView,
                                        ViewGroup composeRoot,
                                        Bitmap frame,
                                        Bitmap target,
                                        float drawRatio,
                                        int[] rootLocation) {
        LogUtil.FramePerf.bitmapCaptureBegin("TextureView.getBitmap", "asyncCompose=true");
        long t0 = SystemClock.elapsedRealtime();
        try {
            // The container's own drawing is the base, as for SurfaceView; the frame goes on top.
            drawToBitmap(composeRoot, target, drawRatio);
            Canvas canvas = new Canvas(target);
            int[] tvLocation = new int[2];
            textureView.getLocationInWindow(tvLocation);
            float x = (tvLocation[0] - rootLocation[0]) * drawRatio;
            float y = (tvLocation[1] - rootLocation[1]) * drawRatio;
            canvas.drawBitmap(frame, x, y, null);
            drawControlsAboveHardware(composeRoot, textureView, canvas, rootLocation, drawRatio);
            LogUtil.FramePerf.bitmapCaptureEnd("TextureView.getBitmap", 0,
                    SystemClock.elapsedRealtime() - t0, null);
            return true;
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_BITMAP, "composeTextureFrame failed", t);
            return false;
        } finally {
            // The frame is temporary and is recycled whether composition succeeded or not.
            try { frame.recycle(); } catch (Throwable ignore) {}
        }
    }

    // ------------------------------------------------------------------
    // SurfaceView / TextureView 专用：findLargest + compose
    // ------------------------------------------------------------------

    /**
     * 同一遍 BFS 里找到的面积最大的 SurfaceView 和 TextureView。
     */
    private static final class HardwareViews {
        SurfaceView surfaceView;
        TextureView textureView;
        int surfaceArea;
        int textureArea;
    }

    /** 遍历 view 树找面积最大的 SurfaceView / TextureView（同一遍 BFS）。 */
    private static HardwareViews findLargestHardwareViews(ViewGroup root) {
        // The walk includes the root itself. Because the comparison is strict, a tie keeps the
        // view found first, which is the shallower or earlier one.
        HardwareViews best = new HardwareViews();
        ArrayDeque<View> queue = new ArrayDeque<View>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View v = queue.removeFirst();
            if (v instanceof SurfaceView) {
                int area = areaOf(v);
                if (area > best.surfaceArea) { best.surfaceArea = area; best.surfaceView = (SurfaceView) v; }
            } else if (v instanceof TextureView) {
                int area = areaOf(v);
                if (area > best.textureArea) { best.textureArea = area; best.textureView = (TextureView) v; }
            }
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i += 1) {
                    queue.addLast(vg.getChildAt(i));
                }
            }
        }
        return best;
    }

    private static int areaOf(View v) {
        int w = v.getWidth();
        int h = v.getHeight();
        // Unmeasured views count as area 0, so they can never be selected, since the initial best
        // area is also 0.
        return (w > 0 && h > 0) ? w * h : 0;
    }

    /** 硬件层面积必须 ≥ 树面积 12% 才值得走 PixelCopy compose，否则直接 view.draw 更轻。 */
    private static boolean hasSignificantHardware(HardwareViews hw, ViewGroup tree) {
        if (hw == null) return false;
        // Example: a 1080x1920 tree has area 2,073,600, so the minimum is 248,832. A 540x400
        // SurfaceView (216,000) does not count, while a 1080x608 one (656,640) does.
        int treeArea = Math.max(1, tree.getWidth() * tree.getHeight());
        int minArea = (int) (treeArea * 0.12f);
        if (hw.surfaceView != null && hw.surfaceArea >= minArea) return true;
        if (hw.textureView != null && hw.textureArea >= minArea) return true;
        return false;
    }

    /**
     * 按层级顺序把 hardware view 在 parent 里位于它之后的兄弟 + 它所有祖先节点（直到 composeRoot）
     * 之后的兄弟递归画进 canvas —— 这些软件内容不在硬件帧里，compose 要补上。
     */
    private void drawControlsAboveHardware(ViewGroup composeRoot, View hardwareView, Canvas canvas,
                                           int[] rootLocation, float drawRatio) {
        try {
            // The walk climbs from the hardware view toward composeRoot. At each level it draws
            // the siblings that follow the current node in its parent.
            View current = hardwareView;
            while (current != null) {
                ViewParent parent = current.getParent();
                if (!(parent instanceof ViewGroup)) break;
                ViewGroup pg = (ViewGroup) parent;
                int index = pg.indexOfChild(current);
                // In default drawing order, later children are drawn over earlier ones. Only they
                // can cover the hardware content; earlier siblings are already in the base
                // drawing.
                for (int i = index + 1; i < pg.getChildCount(); i += 1) {
                    drawViewTree(pg.getChildAt(i), canvas, rootLocation, drawRatio);
                }
                // The walk stops after composeRoot's own later children. Anything above
                // composeRoot is outside the capture.
                if (pg == composeRoot) break;
                current = pg;
            }
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_BITMAP, "drawControlsAboveHardware", t);
        }
    }

    /** 递归画一棵 view 树到 canvas，跳过 hardware view（其内容已来自硬件帧）。 */
    private void drawViewTree(View view, Canvas canvas, int[] rootLocation, float drawRatio) {
        // Invisible or gone subtrees are skipped. Nested hardware views are skipped too, because a
        // software draw cannot reproduce their content.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof SurfaceView || view instanceof TextureView) return;
        // Groups are only recursed into, so a group's own background is not painted here. Each
        // non-group view is positioned and drawn individually.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i += 1) {
                drawViewTree(vg.getChildAt(i), canvas, rootLocation, drawRatio);
            }
            return;
        }
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        int x = loc[0] - rootLocation[0];
        int y = loc[1] - rootLocation[1];
        canvas.save();
        // The scale comes before the translate, so the offset is given in unscaled pixels. A view
        // 400 px right of the root lands at 100 in the bitmap at ratio 0.25.
        canvas.scale(drawRatio, drawRatio);
        canvas.translate(x, y);
        view.draw(canvas);
        canvas.restore();
    }

    /**
     * 用 {@link View#draw(Canvas)} 软件绘制缩小版位图。
     *
     * <p>通过 {@code canvas.setMatrix} 按 drawRatio 缩放，直接画出目标尺寸，
     * 不需要再用 {@link Bitmap#createScaledBitmap} 缩放一次。
     *
     * @param drawRatio {@link BitmapFrameEngine#captureWithKnownSize} 里算好的 scale 系数
     */
    private void drawToBitmap(View view, Bitmap bitmap, float drawRatio) {
        try {
            Canvas canvas = new Canvas(bitmap);
            Matrix m = new Matrix();
            // The matrix maps view coordinates straight to target pixels: a 1080-wide view at 0.25
            // fills 270 columns. A draw exception is only logged, and callers still deliver the
            // bitmap.
            m.setScale(drawRatio, drawRatio);
            canvas.setMatrix(m);
            view.draw(canvas);
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_BITMAP, "drawToBitmap", t);
        }
    }
}
