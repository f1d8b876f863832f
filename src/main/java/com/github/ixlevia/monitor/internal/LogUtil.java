/*
 * Wraps android.util.Log under one tag and prefixes each message with a scope label and a space.
 * Warnings and errors always print. Debug output goes only through perf and the FramePerf helpers,
 * and each of these checks a volatile switch first, so disabled calls build no strings. The size
 * helpers turn bitmaps and planned dimensions into short text such as "720x1280 rgb565
 * est=1.76MB".
 */
package com.github.ixlevia.monitor.internal;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

/**
 * SDK 日志（{@code Log.d/w/e}，tag：{@value #TAG}）。
 * <p>
 * 所有输出自动追加位置前缀（如 {@code [monitor] ...}）。
 * {@link #perf} 仅在 {@link #setPerfLoggingEnabled(boolean)} 开启后输出。
 */
public final class LogUtil {

    /** 日志 tag。 */
    public static final String TAG = "MaterialLog@1.0";

    public static final String SCOPE_MONITOR = "[monitor]";

    public static final String SCOPE_FRAME = "[frame]";

    public static final String SCOPE_BITMAP = "[bitmap]";

    public static final String SCOPE_UPLOAD = "[upload]";

    public static final String SCOPE_DB = "[db]";

    public static final String SCOPE_STORAGE = "[storage]";

    public static final String SCOPE_AD = "[ad]";

    public static final String SCOPE_GATEWAY = "[gateway]";

    /**
     * Volatile so that a change made on one thread is seen by logging calls on others. It is false
     * until set.
     */
    private static volatile boolean perfLoggingEnabled;

    private LogUtil() {
    }

    public static void setPerfLoggingEnabled(boolean enabled) {
        perfLoggingEnabled = enabled;
    }

    /** 仅性能/耗时类日志（默认关闭）。 */
    public static void perf(String scope, String message) {
        if (!perfLoggingEnabled) {
            return;
        }
        log(scope, message);
    }

    /** 始终输出告警。 */
    public static void w(String scope, String message) {
        Log.w(TAG, format(scope, message));
    }

    public static void w(String scope, String message, Throwable throwable) {
        Log.w(TAG, format(scope, message), throwable);
    }

    /** 始终输出 warn：SDK 未 {@link com.github.ixlevia.monitor.MaterialMonitor#init init} 时调用了对外 API。 */
    public static void warnNotInitialized(String api) {
        String message = "MaterialMonitor not initialized. Call MaterialMonitor.init(application) first.";
        if (api != null && !api.isEmpty()) {
            message += " api=" + api;
        }
        w(SCOPE_MONITOR, message);
    }

    public static void e(String scope, String message) {
        Log.e(TAG, format(scope, message));
    }

    public static void e(String scope, String message, Throwable throwable) {
        Log.e(TAG, format(scope, message), throwable);
    }

    private static void log(String scope, String message) {
        Log.d(TAG, format(scope, message));
    }

    /**
     * A null or empty scope returns the message alone. A null message becomes empty, so ("[db]",
     * null) gives "[db] ".
     */
    private static String format(String scope, String message) {
        if (scope == null || scope.isEmpty()) {
            return message != null ? message : "";
        }
        String body = message != null ? message : "";
        return scope + " " + body;
    }

    /** rgb565 预估字节：{@code width * height * 2}（每像素 2 byte） */
    private static String rgb565Summary(int width, int height) {
        // The size is an estimate at 2 bytes per pixel: 720x1280 gives 1,843,200 bytes, shown as
        // 1.76MB.
        return width + "x" + height + " rgb565 est=" + formatBytes(estimateRgb565Bytes(width, height));
    }

    /** 实际 Bitmap：宽×高 {@code config} 占用内存 */
    private static String bitmapSummary(Bitmap bitmap) {
        if (bitmap == null) {
            return "null";
        }
        return bitmap.getWidth() + "x" + bitmap.getHeight() + " " + bitmap.getConfig()
                + " alloc=" + formatBytes(allocationBytes(bitmap));
    }

    /**
     * Long multiplication keeps large sizes from overflowing int; a 50000x50000 estimate needs
     * 5,000,000,000 bytes.
     */
    private static long estimateRgb565Bytes(int width, int height) {
        return (long) width * (long) height * 2L;
    }

    private static long allocationBytes(Bitmap bitmap) {
        // Below KitKat, getAllocationByteCount is unavailable, so the RGB565 estimate is used
        // whatever the bitmap's real config is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        }
        return estimateRgb565Bytes(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Uses 1024-based units: 1023 gives "1023B", 1536 gives "1.5KB", and 1048576 gives "1.00MB".
     * Locale.US keeps the decimal point a dot.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + "B";
        }
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.US, "%.1fKB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.2fMB", bytes / (1024.0 * 1024.0));
    }

    /**
     * 帧捕获 / 截图链路（均为 {@link #SCOPE_FRAME} / {@link #SCOPE_BITMAP} / {@link #SCOPE_STORAGE}）。
     */
    public static final class FramePerf {

        private FramePerf() {
        }

        /**
         * Logs the view size as an RGB565 estimate before any bitmap exists.
         */
        public static void frameCaptureStart(String uploadTaskId, int viewW, int viewH, int maxLongEdge) {
            if (!perfLoggingEnabled) {
                return;
            }
            log(SCOPE_FRAME, "frame capture start uploadTaskId=" + uploadTaskId
                    + " view=" + rgb565Summary(viewW, viewH)
                    + " maxLongEdge=" + maxLongEdge);
        }

        /**
         * A null bitmap is still logged, with bitmapNull=true and no size summary.
         */
        public static void frameBitmapReady(String uploadTaskId, long getBitmapMs, Bitmap bitmap, int maxLongEdge) {
            if (!perfLoggingEnabled) {
                return;
            }
            log(SCOPE_FRAME, "frame bitmap ready uploadTaskId=" + uploadTaskId
                    + " getBitmap_ms=" + getBitmapMs
                    + " bitmapNull=" + (bitmap == null)
                    + (bitmap != null ? " " + bitmapSummary(bitmap) : "")
                    + " maxLongEdge=" + maxLongEdge);
        }

        public static void bitmapSizePlan(int fullW, int fullH, int targetW, int targetH,
                                          int maxLongEdge, int viewLongEdge, float scaleRatio) {
            if (!perfLoggingEnabled) {
                return;
            }
            // Any ratio below 1 is reported as a downscale; a ratio of exactly 1 or more is not.
            boolean downscaled = scaleRatio < 1f;
            log(SCOPE_BITMAP, "sizePlan view=" + rgb565Summary(fullW, fullH)
                    + " target=" + rgb565Summary(targetW, targetH)
                    + " maxLongEdge=" + maxLongEdge
                    + " viewLongEdge=" + viewLongEdge
                    + " scaleRatio=" + String.format(Locale.US, "%.4f", scaleRatio)
                    + " downscaled=" + downscaled);
        }

        public static void bitmapAllocated(Bitmap bitmap) {
            if (!perfLoggingEnabled) {
                return;
            }
            log(SCOPE_BITMAP, "allocated " + bitmapSummary(bitmap));
        }

        public static void bitmapWaitLayoutBegin(long timeoutMs) {
            if (!perfLoggingEnabled) {
                return;
            }
            log(SCOPE_BITMAP, "waitForLayout begin timeoutMs=" + timeoutMs);
        }

        public static void bitmapWaitLayoutEnd(int measuredWidth, int measuredHeight) {
            if (!perfLoggingEnabled) {
                return;
            }
            log(SCOPE_BITMAP, "waitForLayout end view=" + measuredWidth + "x" + measuredHeight);
        }

        /**
         * The extra text is appended only when it is non-empty.
         */
        public static void bitmapCaptureBegin(String method, String extra) {
            if (!perfLoggingEnabled) {
                return;
            }
            String msg = "capture begin api=" + method;
            if (extra != null && !extra.isEmpty()) {
                msg += " " + extra;
            }
            log(SCOPE_BITMAP, msg);
        }

        /**
         * copyResult is printed as the raw integer the caller passes in.
         */
        public static void bitmapCaptureEnd(String method, int copyResult, long elapsedMs, String extra) {
            if (!perfLoggingEnabled) {
                return;
            }
            StringBuilder sb = new StringBuilder(96);
            sb.append("capture end api=").append(method)
                    .append(" copyResult=").append(copyResult)
                    .append(" elapsedMs=").append(elapsedMs);
            if (extra != null && !extra.isEmpty()) {
                sb.append(' ').append(extra);
            }
            log(SCOPE_BITMAP, sb.toString());
        }

        public static void storageSaveBegin(Bitmap inputBitmap, int maxSizeKb, boolean keepQualityFirst) {
            if (!perfLoggingEnabled) {
                return;
            }
            log(SCOPE_STORAGE, "saveBitmap begin " + bitmapSummary(inputBitmap)
                    + " maxSizeKb=" + maxSizeKb
                    + " keepQualityFirst=" + keepQualityFirst);
        }

        /**
         * fileBytes is the saved file's length. A downscale pass of 0 means the frame fit at its
         * original size.
         */
        public static void storageSaveOk(Bitmap compressed, long fileBytes, int jpegQuality, int downscalePass) {
            if (!perfLoggingEnabled) {
                return;
            }
            log(SCOPE_STORAGE, "saveBitmap ok " + bitmapSummary(compressed)
                    + " jpegBytes=" + fileBytes
                    + " jpegQuality=" + jpegQuality
                    + " downscalePass=" + downscalePass);
        }

        public static void storageSaveDownscale(int pass, Bitmap from, int nextW, int nextH) {
            if (!perfLoggingEnabled) {
                return;
            }
            log(SCOPE_STORAGE, "saveBitmap downscale pass=" + pass
                    + " from=" + bitmapSummary(from)
                    + " to=" + rgb565Summary(nextW, nextH));
        }

        /**
         * budgetBytes is the byte budget saveBitmap derived from maxSizeKb times 1024. The input
         * summary describes the caller's bitmap, not a scaled copy.
         */
        public static void storageSaveFailed(Bitmap inputBitmap, long budgetBytes) {
            if (!perfLoggingEnabled) {
                return;
            }
            log(SCOPE_STORAGE, "saveBitmap failed budgetBytes=" + budgetBytes
                    + " input=" + bitmapSummary(inputBitmap));
        }
    }
}
