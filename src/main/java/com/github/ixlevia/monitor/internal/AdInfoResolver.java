/*
 * Maps a TUAdInfo's format text to a MaterialStyle and pulls a creative identifier out of its
 * ext-info map. Both paths accept a null ad info: it becomes an empty format or a null map, so
 * callers get SPLASH or an empty string instead of an exception.
 */
package com.github.ixlevia.monitor.internal;

import android.text.TextUtils;

import com.github.ixlevia.monitor.MaterialStyle;
import com.thinkup.core.api.TUAdInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * 广告格式像素类型解析（{@link TUAdInfo} → {@link MaterialStyle}）。
 * <p>
 * 静态工具类。
 */
public final class AdInfoResolver {

    private AdInfoResolver() {
    }

    /**
     * 按 {@link TUAdInfo#getFormat()} 映射 {@link MaterialStyle}。
     * <p>
     * 格式按大小写不敏感比较（如 {@code Banner}/{@code Interstitial}/...）。
     * 传 {@code null} 或未知格式时记录警告日志并兜底为 {@link MaterialStyle#SPLASH}。
     */
    public static MaterialStyle resolveStyle(TUAdInfo adInfo) {
        String format = readAdFormat(adInfo);
        if ("Banner".equalsIgnoreCase(format)) {
            return MaterialStyle.BANNER;
        }
        if ("Interstitial".equalsIgnoreCase(format)) {
            return MaterialStyle.INTERSTITIAL;
        }
        if ("RewardedVideo".equalsIgnoreCase(format)) {
            return MaterialStyle.REWARDED_VIDEO;
        }
        if ("Native".equalsIgnoreCase(format)) {
            return MaterialStyle.NATIVE;
        }
        if ("Splash".equalsIgnoreCase(format)) {
            return MaterialStyle.SPLASH;
        }

        // 其它未知格式统一兜底为 SPLASH。
        LogUtil.w(LogUtil.SCOPE_AD, "Unknown ad format: " + format + ", fallback to SPLASH.");
        return MaterialStyle.SPLASH;
    }

    private static String readAdFormat(TUAdInfo adInfo) {
        if (adInfo == null) {
            return "";
        }
        // Any non-null format object is compared by its String.valueOf text, so the checks below
        // match on text, not on type.
        Object result = adInfo.getFormat();
        return result == null ? "" : String.valueOf(result);
    }

    /**
     * 读取 {@code creative_id}：优先 {@code nw_extra_info.creative_id}，
     * 其次 {@code creative_id}，再其次 {@code offer_id}，
     * 均无时返回空串。
     */
    static String resolveCreativeId(TUAdInfo adInfo) {
        return extractCreativeId(readExtInfoMap(adInfo));
    }

    static String extractCreativeId(Map<String, Object> extInfoMap) {
        if (extInfoMap == null || extInfoMap.isEmpty()) {
            return "";
        }
        // Precedence example: a map holding nw_extra_info {creative_id: "c1"} and creative_id "c2"
        // yields "c1". If the nested value is empty, or nw_extra_info is not a JSONObject, "c2" is
        // used instead.
        Object nwExtraInfo = extInfoMap.get("nw_extra_info");
        if (nwExtraInfo instanceof JSONObject) {
            String creativeId = ((JSONObject) nwExtraInfo).optString("creative_id", "");
            if (!TextUtils.isEmpty(creativeId)) {
                return creativeId;
            }
        }
        // offer_id is consulted only when the creative_id key is absent or maps to null; a present
        // value, even an empty string, wins.
        Object v = extInfoMap.get("creative_id");
        if (v == null) {
            v = extInfoMap.get("offer_id");
        }
        // Non-string values are turned into text, e.g. the number 123 becomes "123".
        return v == null ? "" : String.valueOf(v);
    }

    private static Map<String, Object> readExtInfoMap(TUAdInfo adInfo) {
        return adInfo == null ? null : adInfo.getExtInfoMap();
    }
}
