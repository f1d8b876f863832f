/*
 * Sends a single POST to the configured base URL plus /v1/creative/upload as multipart/form-data.
 * The body carries app_id, sign and meta text parts, followed by a JPEG image part when a local
 * file exists. The full body length is computed before connecting so the connection can stream
 * with a fixed Content-Length. The meta-only body is built entirely in memory, while the image
 * body is a prebuilt prefix, then the file in 8 KB chunks, then CRLF and the closing boundary. The
 * JSON response becomes an UploadResult, and any throwable turns into a failed result.
 */
package com.github.ixlevia.monitor.internal;

import com.github.ixlevia.monitor.MaterialMonitorConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Creative Audit 服务端 multipart/form-data 上传（单次请求）。
 * 请求体通过 {@link HttpURLConnection#setFixedLengthStreamingMode(long)} 声明 {@code Content-Length} 后再写入。
 */
public final class CreativeAuditUploader {

    private CreativeAuditUploader() {
    }

    /**
     * @param imageFile 有效文件时走 multipart 传图；为空或不存在时仅 meta，由服务端用 meta.image_url。
     */
    public static UploadResult upload(File imageFile, String metaString, String appId, String signHexUpper,
                                     MaterialMonitorConfig config) {
        HttpURLConnection conn = null;
        try {
            // A null base becomes "" and one trailing slash is dropped, e.g. "host/api/" becomes
            // "host/api/v1/creative/upload" with no doubled slash.
            String base = config.getBaseUploadUrl();
            if (base == null) {
                base = "";
            }
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            String urlStr = base + "/v1/creative/upload";

            // A random UUID with its dashes removed adds 32 hex characters, giving a 59-character
            // boundary that is unlikely to occur inside the part contents.
            String boundary = "----MaterialMonitorBoundary" + UUID.randomUUID().toString().replace("-", "");
            // A null or missing file selects the text-only body. An existing but empty file still
            // takes the image path, with a zero-length image part.
            boolean urlOnly = imageFile == null || !imageFile.exists();
            if (urlOnly) {
                // 无本地图文件：仅 multipart 文本分段，meta 中 image_url 指向图源。
                byte[] bodyBytes = buildMetaOnlyBodyBytes(boundary, appId, signHexUpper, metaString);
                // Content-Length = 上述整段 multipart 体字节数（CRLF 分隔的文本分段），非 JPEG 大小。
                LogUtil.perf(LogUtil.SCOPE_UPLOAD,
                        "upload multipart meta+image_url only requestBodyBytes=" + bodyBytes.length);

                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(config.getConnectTimeoutMs());
                conn.setReadTimeout(config.getReadTimeoutMs());
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // The declared length must equal the bytes actually written; if they differ, the
                // connection throws, and the outer catch turns that into a failed result.
                conn.setFixedLengthStreamingMode(bodyBytes.length);

                BufferedOutputStream out = null;
                try {
                    out = new BufferedOutputStream(conn.getOutputStream());
                    out.write(bodyBytes);
                    out.flush();
                } finally {
                    closeQuietly(out);
                }
            } else {
                String filename = multipartFilename(imageFile);
                byte[] prefixBytes = buildPrefixBytes(boundary, appId, signHexUpper, metaString, filename);
                byte[] filePartTrailer = "\r\n".getBytes(StandardCharsets.UTF_8);
                byte[] finalBoundary = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
                // The length is read once here, so the file must keep this size until streaming
                // ends, because contentLength is fixed from it.
                long fileLen = imageFile.length();
                // Example: a 300-byte prefix, a 10000-byte file, the 2-byte CRLF and the 65-byte
                // closing boundary ("--" plus 59 plus "--\r\n") give 10367.
                long contentLength = prefixBytes.length + fileLen + filePartTrailer.length + finalBoundary.length;

                // requestBodyBytes：整段 HTTP 体字节数（与 Content-Length 一致），含文本分段与头，非 JPEG 大小。
                LogUtil.perf(LogUtil.SCOPE_UPLOAD,
                        "upload multipart imageJpegBytes=" + fileLen
                        + " requestBodyBytes=" + contentLength
                        + " (multipart/form-data Content-Length)");

                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(config.getConnectTimeoutMs());
                conn.setReadTimeout(config.getReadTimeoutMs());
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                conn.setFixedLengthStreamingMode(contentLength);

                BufferedOutputStream out = null;
                BufferedInputStream fileIn = null;
                try {
                    out = new BufferedOutputStream(conn.getOutputStream());
                    out.write(prefixBytes);
                    // The file is opened only after the prefix is written, so its bytes follow
                    // directly after the image part's blank header line.
                    fileIn = new BufferedInputStream(new FileInputStream(imageFile));
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = fileIn.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    // The CRLF ends the image content before the closing boundary line, as
                    // multipart framing requires.
                    out.write(filePartTrailer);
                    out.write(finalBoundary);
                    out.flush();
                } finally {
                    closeQuietly(fileIn);
                    closeQuietly(out);
                }
            }

            // Reading the status completes the request; it must come after the body is flushed.
            int http = conn.getResponseCode();
            String body;
            // 2xx responses are read from the input stream and all others from the error stream.
            // The error stream can be null, and readStreamAsString then returns "", which
            // parseResponse reports as "empty response".
            InputStream is = (http >= 200 && http < 300) ? conn.getInputStream() : conn.getErrorStream();
            try {
                body = readStreamAsString(is);
            } finally {
                closeQuietly(is);
            }

            return parseResponse(http, body);
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_GATEWAY, "upload request failed", t);
            String msg = t.getMessage();
            // Failures in connecting, writing or reading all end here with HTTP code 0 and gateway
            // code -1, using the exception message when there is one.
            return UploadResult.fail(0, -1, msg != null ? msg : "upload exception", "", 0L);
        } finally {
            if (conn != null) {
                try {
                    // Runs on both success and failure so the connection is released whichever
                    // branch returned.
                    conn.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Builds the complete text-only body: the three text parts and the closing boundary, with no
     * image part.
     */
    private static byte[] buildMetaOnlyBodyBytes(String boundary, String appId, String signHexUpper, String metaString)
            throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
        writeUtf8Part(bos, boundary, "app_id", appId);
        writeUtf8Part(bos, boundary, "sign", signHexUpper);
        writeUtf8Part(bos, boundary, "meta", metaString);
        bos.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return bos.toByteArray();
    }

    /**
     * Builds the same three text parts as the meta-only body, then the image part headers ending
     * in a blank line, so the raw file bytes can follow with nothing in between.
     */
    private static byte[] buildPrefixBytes(String boundary, String appId, String signHexUpper, String metaString,
                                           String filename) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
        writeUtf8Part(bos, boundary, "app_id", appId);
        writeUtf8Part(bos, boundary, "sign", signHexUpper);
        writeUtf8Part(bos, boundary, "meta", metaString);
        String head = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"image\"; filename=\"" + filename + "\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n";
        bos.write(head.getBytes(StandardCharsets.UTF_8));
        return bos.toByteArray();
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable ignored) {
        }
    }

    /** 取文件名用于 multipart，去掉路径，空时给兜底名。 */
    private static String multipartFilename(File imageFile) {
        // A blank name falls back to "image.jpg". A backslash-separated name such as "x\\a.jpg" is
        // cut to "a.jpg".
        String n = imageFile.getName();
        if (n == null || n.trim().isEmpty()) {
            return "image.jpg";
        }
        int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        // A separator in the last position is left in place, because the text after it would be
        // empty.
        if (slash >= 0 && slash < n.length() - 1) {
            n = n.substring(slash + 1);
        }
        return n.trim().isEmpty() ? "image.jpg" : n;
    }

    /**
     * Each part is a boundary line, a Content-Disposition header, a blank line, the value (null
     * becomes "") and a CRLF, all encoded as UTF-8.
     */
    private static void writeUtf8Part(OutputStream out, String boundary, String name, String value) throws IOException {
        String part = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + (value != null ? value : "") + "\r\n";
        out.write(part.getBytes(StandardCharsets.UTF_8));
    }

    private static String readStreamAsString(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        int n;
        while ((n = br.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    /**
     * Maps the HTTP code and body text to an UploadResult. An empty body fails with gateway code
     * -1.
     */
    private static UploadResult parseResponse(int http, String body) {
        String traceId = "";
        if (body == null || body.length() == 0) {
            return UploadResult.fail(http, -1, "empty response", traceId, 0L);
        }
        try {
            JSONObject o = new JSONObject(body);
            // A missing code counts as -1, and only code 0 means success; the HTTP status is not
            // checked here, so code 0 succeeds even with a non-2xx status.
            int code = o.optInt("code", -1);
            String msg = o.optString("msg", "");
            traceId = o.optString("trace_id", "");
            long qta = 0L;
            JSONObject data = o.optJSONObject("data");
            if (data != null) {
                qta = data.optLong("daily_quota_reset_at", 0L);
            }
            if (code == 0) {
                // ok always records a quota reset of 0, so data.daily_quota_reset_at is carried
                // only on failures.
                return UploadResult.ok(http, code, msg, traceId);
            }
            // 非 code==0：原样带回 gatewayCode/message/traceId/httpCode/dailyQuotaResetAt。
            return UploadResult.fail(http, code, msg, traceId, qta);
        } catch (Exception e) {
            // A body that is not JSON, such as an HTML error page, becomes the failure message
            // verbatim, with gateway code -1 and an empty traceId.
            return UploadResult.fail(http, -1, body != null ? body : e.getMessage(), traceId, 0L);
        }
    }

    /**
     * 上传业务结果。
     */
    public static final class UploadResult {
        public final boolean success;
        /**
         * 0 when the request threw before any status was read.
         */
        public final int httpCode;
        /**
         * The body's code field. It is -1 for local exceptions, empty or non-JSON bodies, and
         * bodies that lack a code.
         */
        public final int gatewayCode;
        public final String message;
        public final String traceId;
        /** 响应中的 {@code data.daily_quota_reset_at}（Unix 秒）；无则为 0。 */
        public final long dailyQuotaResetAtUnixSeconds;

        private UploadResult(boolean success, int httpCode, int gatewayCode, String message, String traceId,
                             long dailyQuotaResetAtUnixSeconds) {
            this.success = success;
            this.httpCode = httpCode;
            this.gatewayCode = gatewayCode;
            this.message = message;
            this.traceId = traceId;
            this.dailyQuotaResetAtUnixSeconds = dailyQuotaResetAtUnixSeconds;
        }

        static UploadResult ok(int http, int gw, String msg, String trace) {
            return new UploadResult(true, http, gw, msg, trace, 0L);
        }

        /**
         * Overload for callers that have no quota value; it records 0.
         */
        public static UploadResult fail(int http, int gw, String msg, String trace) {
            return fail(http, gw, msg, trace, 0L);
        }

        public static UploadResult fail(int http, int gw, String msg, String trace, long dailyQuotaResetAtUnixSeconds) {
            return new UploadResult(false, http, gw, msg, trace, dailyQuotaResetAtUnixSeconds);
        }
    }
}
