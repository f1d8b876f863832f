/*
 * Keeps captured frames as JPEG files, one folder per style, under the app's external pictures
 * directory, or under its internal files directory when external storage is unavailable.
 * saveBitmap compresses a bitmap to fit a kilobyte budget by stepping the JPEG quality down. If no
 * quality fits, it shrinks the image and tries again. getRecords lists a style folder newest-first
 * and wraps each file in a FrameRecord, and deleteRecord removes the file behind one. Scaled
 * copies made while saving are recycled, but the caller's bitmap is not.
 */
package com.github.ixlevia.monitor.internal;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.github.ixlevia.monitor.FrameRecord;
import com.github.ixlevia.monitor.MaterialStyle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 视频帧本地存储（简化版管理功能）。
 */
public final class FrameStorage {

    private static final String ROOT_DIR = "material_monitor";
    /**
     * Quality drops by 8 per try while it stays at or above 30. A start of 90 tries 90, 82, 74,
     * 66, 58, 50, 42 and 34 (eight tries), and a start of 96 tries 96 down to 32 (nine tries).
     */
    private static final int MIN_JPEG_QUALITY = 30;
    private static final int QUALITY_STEP = 8;
    /**
     * Each downscale multiplies width and height by 0.8, which leaves about 64% of the pixels.
     * Pass 0 uses the input as given, so there are at most three downscales: a 1000-pixel edge
     * becomes 800, then 640, then 512.
     */
    private static final float DOWNSCALE_RATIO = 0.8f;
    private static final int MAX_DOWNSCALE_PASSES = 3;

    private final Application application;

    public FrameStorage(Application application) {
        this.application = application;
    }

    /**
     * Files are ordered by lastModified, newest first, and Collections.sort is stable, so files
     * with equal times keep their listing order. A missing folder, an empty folder or any thrown
     * error all give an empty mutable list.
     */
    public List<FrameRecord> getRecords(MaterialStyle style) {
        try {
            File dir = getStyleDir(style);
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                return new ArrayList<>();
            }
            List<File> sorted = new ArrayList<>();
            Collections.addAll(sorted, files);
            Collections.sort(sorted, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
            List<FrameRecord> out = new ArrayList<>();
            for (File file : sorted) {
                // Subdirectories are skipped, so only plain files become records.
                if (!file.isFile()) {
                    continue;
                }
                long ts = file.lastModified();
                // Only the style, the modification time and the file can be recovered from disk,
                // so the string fields are empty and the numeric fields are zero.
                out.add(new FrameRecord(
                        "",
                        "",
                        style,
                        "",
                        ts,
                        0L,
                        0L,
                        0L,
                        "",
                        file
                ));
            }
            return out;
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_STORAGE, "getRecords failed", t);
            return new ArrayList<>();
        }
    }

    public boolean deleteRecord(FrameRecord record) {
        // Returns false for a null record, a null file, a file that is already gone, or a delete
        // that fails.
        return record != null && record.file != null && record.file.exists() && record.file.delete();
    }

    /**
     * 保存 Bitmap（{@code Bitmap.compress} JPEG），必要时多轮缩放并逐步降档 JPEG 质量。
     *
     * @param placementId 广告位 id（文件名用短后缀）
     * @param showId      本次展示 id
     */
    public File saveBitmap(Bitmap bitmap,
                           MaterialStyle style,
                           String placementId,
                           String showId,
                           String uploadTaskId,
                           int maxSizeKb,
                           long timestamp,
                           boolean keepQualityFirst) {
        if (bitmap == null) {
            return null;
        }
        LogUtil.FramePerf.storageSaveBegin(bitmap, maxSizeKb, keepQualityFirst);
        File dir = getStyleDir(style);
        // The style folder is created on demand. If it cannot be made, the method returns null
        // without logging a save failure.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File target = new File(dir, buildFileName(style, placementId, showId, uploadTaskId, timestamp));
        // The long factor keeps large budgets from overflowing int; for example, 200 KB gives
        // 204800 bytes.
        long targetBytes = maxSizeKb * 1024L;
        // Quality-first saving starts the ladder at 96 instead of 90, which allows one more try
        // before any downscale.
        int jpegQuality = keepQualityFirst ? 96 : 90;

        Bitmap toCompress = bitmap;
        boolean scaledCopy = false;
        try {
            for (int pass = 0; pass <= MAX_DOWNSCALE_PASSES; pass++) {
                // Each pass runs the whole quality ladder at the current size before the image is
                // shrunk.
                CompressResult result = compressUntilFits(toCompress, jpegQuality, targetBytes);
                if (result.bytes != null) {
                    File file = writeBytes(target, result.bytes);
                    LogUtil.FramePerf.storageSaveOk(
                            toCompress,
                            file.length(),
                            result.jpegQuality,
                            pass);
                    return file;
                }
                // The last pass ends the loop without creating a scaled copy that would never be
                // compressed.
                if (pass == MAX_DOWNSCALE_PASSES) {
                    break;
                }
                // Sizes are truncated to int and floored at 1. A 1x1 bitmap stays 1x1, so the loop
                // stops rather than retrying the same size; a 4-pixel edge becomes 3.
                int nextW = Math.max(1, (int) (toCompress.getWidth() * DOWNSCALE_RATIO));
                int nextH = Math.max(1, (int) (toCompress.getHeight() * DOWNSCALE_RATIO));
                if (nextW == toCompress.getWidth() && nextH == toCompress.getHeight()) {
                    break;
                }
                LogUtil.FramePerf.storageSaveDownscale(pass, toCompress, nextW, nextH);
                Bitmap next = Bitmap.createScaledBitmap(toCompress, nextW, nextH, true);
                // The previous scaled copy is recycled only after its successor exists, and the
                // caller's bitmap is never recycled here.
                if (scaledCopy && toCompress != bitmap) {
                    toCompress.recycle();
                }
                toCompress = next;
                scaledCopy = true;
            }
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_STORAGE, "saveBitmap failed", t);
        } finally {
            // The last scaled copy is recycled both after a successful return, when its bytes are
            // already on disk, and after a failure.
            if (scaledCopy && toCompress != bitmap) {
                try {
                    toCompress.recycle();
                } catch (Throwable ignored) {
                }
            }
        }
        // This point is reached when every pass fails or something throws. Any partly written
        // target file is removed.
        if (target.exists()) {
            target.delete();
        }
        LogUtil.FramePerf.storageSaveFailed(bitmap, targetBytes);
        return null;
    }

    /**
     * Carries the JPEG bytes and the quality that produced them. bytes is null and quality is -1
     * when no quality met the budget.
     */
    private static final class CompressResult {
        final byte[] bytes;
        final int jpegQuality;

        CompressResult(byte[] bytes, int jpegQuality) {
            this.bytes = bytes;
            this.jpegQuality = jpegQuality;
        }
    }

    /**
     * One buffer, starting at 64 KB, is reset and reused for every quality try.
     */
    private static CompressResult compressUntilFits(Bitmap bitmap, int startQuality, long targetBytes) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(64 * 1024);
        for (int quality = startQuality; quality >= MIN_JPEG_QUALITY; quality -= QUALITY_STEP) {
            buffer.reset();
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, buffer);
            // A compress that returns false is treated like an oversized result, and the next
            // lower quality is tried.
            if (ok && buffer.size() <= targetBytes) {
                return new CompressResult(buffer.toByteArray(), quality);
            }
        }
        return new CompressResult(null, -1);
    }

    /**
     * Overwrites the target. On any error it deletes the partial file and returns null, and it
     * always tries to close the stream.
     */
    private static File writeBytes(File target, byte[] bytes) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(target);
            fos.write(bytes);
            fos.flush();
            return target;
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_STORAGE, "writeBytes failed", t);
            if (target.exists()) {
                target.delete();
            }
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Never returns null: a missing or unreadable folder gives an empty array.
     */
    File[] listStyleFiles(MaterialStyle style) {
        File[] files = getStyleDir(style).listFiles();
        return files == null ? new File[0] : files;
    }

    private String buildFileName(MaterialStyle style,
                                 String placementId,
                                 String showId,
                                 String uploadTaskId,
                                 long timestamp) {
        // The time includes milliseconds, so two frames saved within the same second still get
        // different names.
        String timeText = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(timestamp));
        String placementSuffix = shortId(placementId);
        String showSuffix = shortId(showId);
        String uploadSuffix = shortId(uploadTaskId);
        // Names take the form folder_time_pX_sY_uZ.jpg, where X, Y and Z are shortened ids.
        return style.getFolderName()
                + "_" + timeText
                + "_p" + placementSuffix
                + "_s" + showSuffix
                + "_u" + uploadSuffix
                + ".jpg";
    }

    /**
     * Keeps only letters, digits, underscore and hyphen, then takes the last ten characters. For
     * example, "ad:slot/123456789012" becomes "adslot123456789012" and then "3456789012". A null
     * or empty id gives "na", but an id made only of removed characters gives an empty suffix.
     */
    private String shortId(String id) {
        if (TextUtils.isEmpty(id)) {
            return "na";
        }
        String safe = id.replaceAll("[^A-Za-z0-9_\\-]", "");
        if (safe.length() <= 10) {
            return safe;
        }
        return safe.substring(safe.length() - 10);
    }

    /**
     * Only builds the path and does not create folders; saveBitmap creates them when needed.
     */
    private File getStyleDir(MaterialStyle style) {
        File externalRoot = application.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File root = externalRoot != null
                ? new File(externalRoot, ROOT_DIR)
                : new File(application.getFilesDir(), ROOT_DIR);
        return new File(root, style.getFolderName());
    }

}
