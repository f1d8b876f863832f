/*
 * Holds immutable upload and device settings: the upload endpoint and app credentials, device
 * identifiers, a perf-log switch, the retry count and delays, and HTTP timeouts. A builder fills
 * each value, turning null strings into empty ones and raising numbers to their floors. build()
 * copies these into a config that also captures the TUSDK version name. isUploadConfigured() tells
 * whether endpoint, id and key are all set, and getRetryDelayMs() maps an attempt index onto the
 * delay table.
 */
package com.github.ixlevia.monitor;

import com.thinkup.core.api.TUSDK;

public final class MaterialMonitorConfig {

    private final String baseUploadUrl;
    private final String appId;
    private final String appKey;
    private final String oaid;
    private final String androidId;
    private final String gaid;
    private final String imei;
    private final String mac;
    private final String sdkVersionName;
    private final boolean debugPerfLogging;
    private final int maxUploadAttempts;
    private final long[] retryDelayMs;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;

    /**
     * Built with all builder defaults, so its URL, id and key are empty and isUploadConfigured()
     * returns false on it.
     */
    public static final MaterialMonitorConfig DEFAULT = new Builder().build();

    private MaterialMonitorConfig(Builder builder) {
        this.baseUploadUrl = builder.baseUploadUrl;
        this.appId = builder.appId;
        this.appKey = builder.appKey;
        this.oaid = builder.oaid;
        this.androidId = builder.androidId;
        this.gaid = builder.gaid;
        this.imei = builder.imei;
        this.mac = builder.mac;
        // sdkVersionName 取自 TUSDK，不由调用方配置
        this.sdkVersionName = TUSDK.getSDKVersionName();
        this.debugPerfLogging = builder.debugPerfLogging;
        this.maxUploadAttempts = builder.maxUploadAttempts;
        // Copied so the config does not share its array with the builder it came from.
        this.retryDelayMs = builder.retryDelayMs.clone();
        this.connectTimeoutMs = builder.connectTimeoutMs;
        this.readTimeoutMs = builder.readTimeoutMs;
    }

    /**
     * All three of URL, app id and app key must be non-empty; null also counts as unset.
     */
    public boolean isUploadConfigured() {
        return baseUploadUrl != null && !baseUploadUrl.isEmpty()
                && appId != null && !appId.isEmpty()
                && appKey != null && !appKey.isEmpty();
    }

    public String getBaseUploadUrl() {
        return baseUploadUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getOaid() {
        return oaid;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getGaid() {
        return gaid;
    }

    public String getImei() {
        return imei;
    }

    public String getMac() {
        return mac;
    }

    public String getSdkVersionName() {
        return sdkVersionName;
    }

    public boolean isDebugPerfLogging() {
        return debugPerfLogging;
    }

    public int getMaxUploadAttempts() {
        return maxUploadAttempts;
    }

    /**
     * The index is pinned into the table: with the default {5000, 15000}, index 0 gives 5000,
     * index 1 or any higher index gives 15000, and negatives give 5000. A missing or empty table
     * falls back to 5000.
     */
    public long getRetryDelayMs(int attemptIndex) {
        if (retryDelayMs == null || retryDelayMs.length == 0) {
            return 5000L;
        }
        int idx = Math.max(0, Math.min(attemptIndex, retryDelayMs.length - 1));
        return retryDelayMs[idx];
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public static final class Builder {

        /**
         * Every string starts empty and the setters map null to empty, so the built config never
         * holds null strings.
         */
        private String baseUploadUrl = "";
        private String appId = "";
        private String appKey = "";
        private String oaid = "";
        private String androidId = "";
        private String gaid = "";
        private String imei = "";
        private String mac = "";
        private boolean debugPerfLogging = false;
        /**
         * Defaults are three attempts, retry delays of 5 s then 15 s, a 15 s connect timeout and a
         * 30 s read timeout.
         */
        private int maxUploadAttempts = 3;
        private long[] retryDelayMs = new long[]{5000L, 15000L};
        private int connectTimeoutMs = 15000;
        private int readTimeoutMs = 30000;

        public Builder baseUploadUrl(String baseUploadUrl) {
            // Only the URL is trimmed; the other strings are stored as passed.
            this.baseUploadUrl = baseUploadUrl == null ? "" : baseUploadUrl.trim();
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId == null ? "" : appId;
            return this;
        }

        public Builder appKey(String appKey) {
            this.appKey = appKey == null ? "" : appKey;
            return this;
        }

        public Builder oaid(String oaid) {
            this.oaid = oaid == null ? "" : oaid;
            return this;
        }

        public Builder androidId(String androidId) {
            this.androidId = androidId == null ? "" : androidId;
            return this;
        }

        public Builder gaid(String gaid) {
            this.gaid = gaid == null ? "" : gaid;
            return this;
        }

        public Builder imei(String imei) {
            this.imei = imei == null ? "" : imei;
            return this;
        }

        public Builder mac(String mac) {
            this.mac = mac == null ? "" : mac;
            return this;
        }

        public Builder debugPerfLogging(boolean debugPerfLogging) {
            this.debugPerfLogging = debugPerfLogging;
            return this;
        }

        public Builder maxUploadAttempts(int maxUploadAttempts) {
            // At least one attempt, e.g. 0 or -3 becomes 1.
            this.maxUploadAttempts = Math.max(1, maxUploadAttempts);
            return this;
        }

        public Builder retryDelayMs(long firstMs, long secondMs) {
            // Exactly two delays; negative values are raised to 0.
            this.retryDelayMs = new long[]{Math.max(0L, firstMs), Math.max(0L, secondMs)};
            return this;
        }

        public Builder connectTimeoutMs(int connectTimeoutMs) {
            // Values under 3000 ms are raised to 3000, e.g. 1000 gives 3000; readTimeoutMs below
            // uses the same floor.
            this.connectTimeoutMs = Math.max(3000, connectTimeoutMs);
            return this;
        }

        public Builder readTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = Math.max(3000, readTimeoutMs);
            return this;
        }

        public MaterialMonitorConfig build() {
            return new MaterialMonitorConfig(this);
        }
    }
}
