/*
 * Creative-audit gateway replacement: a small stand-in for the audit gateway the SDK uploads to,
 * which can't be had here. JDK only, so it starts straight from this file:
 *
 *   java stubs/gateway/creativeaudit/CreativeAuditGateway.java \
 *       --port 8787 --app-id demo-app --app-key demo-key --store target/gateway-store --daily-quota 100
 *
 * It serves POST /v1/creative/upload on 127.0.0.1 as multipart/form-data (app_id, sign, meta and
 * an optional image), checks the app id and the HMAC-MD5 sign of meta, checks meta and the image,
 * counts a daily upload quota per app (UTC days), stores what it accepts as <trace_id>.json (meta)
 * and <trace_id>.jpg (image) in the store folder, and answers the JSON the SDK parses:
 * {"code":..,"msg":..,"trace_id":..[,"data":{"daily_quota_reset_at":..}]}.
 */
package creativeaudit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CreativeAuditGateway {

    static final int OK = 0;
    static final int UNAUTHORIZED = 1001;
    static final int FORBIDDEN = 1002;
    static final int INVALID_PARAMS = 2001;
    static final int IMAGE_TOO_LARGE = 2002;
    static final int INVALID_IMAGE_FORMAT = 2003;
    static final int APP_QUOTA_EXCEEDED = 3002;
    static final int UPLOAD_FAILED = 5001;

    /** The SDK never sends more than its 300 KB cap. */
    static final int MAX_IMAGE_BYTES = 300 * 1024;

    private final HttpServer server;
    private final String appId;
    private final String appKey;
    private final Path store;
    private final int dailyQuota;
    private LocalDate quotaDay;
    private int acceptedToday;

    private CreativeAuditGateway(HttpServer server, String appId, String appKey, Path store, int dailyQuota) {
        this.server = server;
        this.appId = appId;
        this.appKey = appKey;
        this.store = store;
        this.dailyQuota = dailyQuota;
    }

    /** Starts on 127.0.0.1; port 0 takes a free one, which {@link #port()} then tells. */
    public static CreativeAuditGateway start(int port, String appId, String appKey, Path store, int dailyQuota)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CreativeAuditGateway gateway = new CreativeAuditGateway(server, appId, appKey, store, dailyQuota);
        server.createContext("/v1/creative/upload", gateway::handle);
        server.start();
        return gateway;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        CreativeAuditGateway gateway = start(
                Integer.parseInt(opts.getOrDefault("--port", "8787")),
                opts.getOrDefault("--app-id", "demo-app"),
                opts.getOrDefault("--app-key", "demo-key"),
                Paths.get(opts.getOrDefault("--store", "gateway-store")).toAbsolutePath(),
                Integer.parseInt(opts.getOrDefault("--daily-quota", "100")));
        System.out.println("creative-audit gateway on http://127.0.0.1:" + gateway.port()
                + " app_id=" + gateway.appId + " store=" + gateway.store
                + " daily_quota=" + gateway.dailyQuota);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String traceId = UUID.randomUUID().toString().replace("-", "");
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer = answer(INVALID_PARAMS, "POST only", traceId, 0L);
            } else {
                byte[] body = exchange.getRequestBody().readAllBytes();
                answer = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body, traceId);
            }
        } catch (RuntimeException e) {
            answer = answer(INVALID_PARAMS, "bad request: " + e.getMessage(), traceId, 0L);
        }
        System.out.println("upload trace_id=" + traceId + " -> " + answer);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String upload(String contentType, byte[] body, String traceId) {
        Map<String, byte[]> parts = parseMultipart(contentType, body);
        String id = text(parts.get("app_id"));
        String sign = text(parts.get("sign"));
        String meta = text(parts.get("meta"));
        if (!appId.equals(id)) {
            return answer(FORBIDDEN, "unknown app_id", traceId, 0L);
        }
        if (!hmacMd5HexUpper(appKey, meta).equals(sign)) {
            return answer(UNAUTHORIZED, "sign mismatch", traceId, 0L);
        }
        Object parsed;
        try {
            parsed = new Json(meta).parseDocument();
        } catch (IllegalArgumentException e) {
            return answer(INVALID_PARAMS, "meta is not JSON: " + e.getMessage(), traceId, 0L);
        }
        if (!(parsed instanceof Map)) {
            return answer(INVALID_PARAMS, "meta is not a JSON object", traceId, 0L);
        }
        Map<?, ?> root = (Map<?, ?>) parsed;
        if (field(root.get("event_info"), "show_id").isEmpty()
                || field(root.get("supply_info"), "placement_id").isEmpty()) {
            return answer(INVALID_PARAMS, "meta lacks show_id or placement_id", traceId, 0L);
        }
        byte[] image = parts.get("image");
        boolean hasImageUrl = root.get("image_url") instanceof String
                && !((String) root.get("image_url")).isEmpty();
        if (image == null && !hasImageUrl) {
            return answer(INVALID_PARAMS, "neither image nor image_url", traceId, 0L);
        }
        if (image != null) {
            if (image.length < 3 || (image[0] & 0xFF) != 0xFF || (image[1] & 0xFF) != 0xD8
                    || (image[2] & 0xFF) != 0xFF) {
                return answer(INVALID_IMAGE_FORMAT, "image is not a JPEG", traceId, 0L);
            }
            if (image.length > MAX_IMAGE_BYTES) {
                return answer(IMAGE_TOO_LARGE, "image over " + MAX_IMAGE_BYTES + " bytes", traceId, 0L);
            }
        }
        synchronized (this) {
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            if (!today.equals(quotaDay)) {
                quotaDay = today;
                acceptedToday = 0;
            }
            if (acceptedToday >= dailyQuota) {
                long resetAt = today.plusDays(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
                return answer(APP_QUOTA_EXCEEDED, "daily upload quota exceeded", traceId, resetAt);
            }
            try {
                Files.createDirectories(store);
                Files.write(store.resolve(traceId + ".json"), meta.getBytes(StandardCharsets.UTF_8));
                if (image != null) {
                    Files.write(store.resolve(traceId + ".jpg"), image);
                }
            } catch (IOException e) {
                return answer(UPLOAD_FAILED, "storage failed: " + e, traceId, 0L);
            }
            acceptedToday++;
        }
        return answer(OK, "ok", traceId, 0L);
    }

    private static String answer(int code, String msg, String traceId, long dailyQuotaResetAt) {
        StringBuilder sb = new StringBuilder("{\"code\":").append(code)
                .append(",\"msg\":").append(Json.quote(msg))
                .append(",\"trace_id\":").append(Json.quote(traceId));
        if (dailyQuotaResetAt > 0L) {
            sb.append(",\"data\":{\"daily_quota_reset_at\":").append(dailyQuotaResetAt).append('}');
        }
        return sb.append('}').toString();
    }

    private static String text(byte[] part) {
        return part == null ? "" : new String(part, StandardCharsets.UTF_8);
    }

    private static String field(Object object, String name) {
        Object value = object instanceof Map ? ((Map<?, ?>) object).get(name) : null;
        return value instanceof String ? (String) value : "";
    }

    static String hmacMd5HexUpper(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
            }
            return sb.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parts by name; a part's bytes run from after its blank header line to the CRLF before the next delimiter. */
    static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new IllegalArgumentException("not multipart/form-data");
        }
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(body, nextDelimiter, headersEnd < 0 ? start : headersEnd);
            if (headersEnd < 0 || end < 0) {
                throw new IllegalArgumentException("truncated multipart body");
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] content = new byte[end - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name, content);
            }
            pos = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Just enough JSON to read meta: objects, arrays, strings, numbers, true, false and null. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object parseDocument() {
            Object value = value();
            skipSpace();
            if (i != s.length()) {
                throw new IllegalArgumentException("trailing text at " + i);
            }
            return value;
        }

        private Object value() {
            skipSpace();
            if (i >= s.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                if (peek('}')) {
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            try {
                return Double.parseDouble(s.substring(start, i));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            }
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') {
                throw new IllegalArgumentException("string expected at " + i);
            }
            StringBuilder sb = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') {
                    i++;
                    return sb.toString();
                }
                if (c == '\\' && i + 1 < s.length()) {
                    char e = s.charAt(++i);
                    if (e == 'u' && i + 4 < s.length()) {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        sb.append("bfnrt".indexOf(e) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(e)) : e);
                    }
                } else {
                    sb.append(c);
                }
            }
            throw new IllegalArgumentException("unterminated string");
        }

        private boolean peek(char c) {
            skipSpace();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw new IllegalArgumentException("'" + c + "' expected at " + i);
            }
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        static String quote(String text) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.append('"').toString();
        }
    }
}
