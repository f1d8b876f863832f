/*
 * Immutable record of the ad fields the creative upload needs, built either from a live TUAdInfo
 * or from JSON produced by toJsonString. The constructor turns null strings into empty ones, so
 * every string field is non-null whichever factory built it. toJsonString writes the same keys
 * that fromJson reads, so a snapshot survives a round trip through a string.
 */
package com.github.ixlevia.monitor.internal;

import com.thinkup.core.api.TUAdInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 采集创意/上传链路使用的广告字段快照（{@link TUAdInfo} 或 JSON 恢复）。
 */
public final class AdInfoSnapshot {

    public final String placementId;
    public final String adSourceId;
    /** meta 键 {@code ad_network_firm_id}：{@link TUAdInfo#getNetworkFirmId()}。 */
    public final int adNetworkFirmId;
    public final int adType;
    public final double ecpm;
    public final String requestId;
    public final String creativeId;

    /**
     * Package-private, so outside code goes through fromAdInfo or fromJson.
     */
    AdInfoSnapshot(String placementId, String adSourceId, int adNetworkFirmId, int adType, double ecpm,
                   String requestId, String creativeId) {
        this.placementId = placementId == null ? "" : placementId;
        this.adSourceId = adSourceId == null ? "" : adSourceId;
        this.adNetworkFirmId = adNetworkFirmId;
        this.adType = adType;
        this.ecpm = ecpm;
        this.requestId = requestId == null ? "" : requestId;
        this.creativeId = creativeId == null ? "" : creativeId;
    }

    /**
     * Returns "{}" instead of throwing; for example, an ecpm of NaN or infinity makes org.json's
     * put throw, and the method then returns "{}".
     */
    public String toJsonString() {
        try {
            JSONObject o = new JSONObject();
            o.put("placement_id", placementId);
            o.put("ad_source_id", adSourceId);
            o.put("ad_network_firm_id", adNetworkFirmId);
            o.put("ad_type", adType);
            o.put("ecpm", ecpm);
            o.put("request_id", requestId);
            o.put("creative_id", creativeId);
            return o.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * 从 JSON 恢复快照；无效或空则返回全空字段。
     */
    public static AdInfoSnapshot fromJson(String json) {
        if (json == null || json.length() == 0) {
            return new AdInfoSnapshot("", "", 0, 0, 0d, "", "");
        }
        try {
            // Missing keys fall back to "" or 0 through the opt getters; only text that is not a
            // JSON object reaches the catch.
            JSONObject o = new JSONObject(json);
            return new AdInfoSnapshot(
                    o.optString("placement_id", ""),
                    o.optString("ad_source_id", ""),
                    o.optInt("ad_network_firm_id", 0),
                    o.optInt("ad_type", 0),
                    o.optDouble("ecpm", 0d),
                    o.optString("request_id", ""),
                    o.optString("creative_id", ""));
        } catch (JSONException e) {
            return new AdInfoSnapshot("", "", 0, 0, 0d, "", "");
        }
    }

    /**
     * 从 {@link TUAdInfo} 构造；{@code adInfo} 为 null 时全空。
     */
    public static AdInfoSnapshot fromAdInfo(TUAdInfo adInfo) {
        if (adInfo == null) {
            return new AdInfoSnapshot("", "", 0, 0, 0d, "", "");
        }
        String placementId = nz(adInfo.getPlacementId());
        String adSourceId = nz(adInfo.getAdsourceId());
        int networkFirmId = adInfo.getNetworkFirmId();
        int adType = adInfo.getAdSourceAdType();
        double ecpm = adInfo.getEcpm();
        // An ecpm of exactly 0 counts as unset and is replaced by publisher revenue when that is
        // non-null; otherwise it stays 0.
        if (ecpm == 0d) {
            Double pr = adInfo.getPublisherRevenue();
            if (pr != null) {
                ecpm = pr.doubleValue();
            }
        }
        String requestId = nz(adInfo.getRequestId());
        // Uses AdInfoResolver's chain: nw_extra_info.creative_id, then creative_id, then offer_id.
        String creativeId = AdInfoResolver.resolveCreativeId(adInfo);
        return new AdInfoSnapshot(placementId, adSourceId, networkFirmId, adType, ecpm, requestId, creativeId);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
