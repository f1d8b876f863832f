package com.github.ixlevia.monitor.internal;

import android.app.Application;
import android.text.TextUtils;

import com.github.ixlevia.monitor.MaterialMonitorConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组装上传 {@code meta} 字符串（含 {@code device_info}）。
 */
public final class CreativeMetaBuilder {

    private CreativeMetaBuilder() {
    }

    /**
     * @param app        Application
     * @param config     配置（字符型 device 字段来源）
     * @param snap       广告快照
     * @param showId     展示会话 ID
     * @param requestTimeMs 请求时间（Unix 毫秒）；非正时兜底用 {@code showTimeMs}
     * @param fillTimeMs    填充时间（Unix 毫秒）；非正时兜底用 {@code showTimeMs}
     * @param showTimeMs    展示时间（Unix 毫秒），导出为 show_ts 与兜底
     * @param imageUrl 非空时写入 {@code image_url}
     */
    public static String buildMetaString(Application app, MaterialMonitorConfig config, AdInfoSnapshot snap,
                                         String showId, long requestTimeMs, long fillTimeMs, long showTimeMs,
                                         String imageUrl) throws JSONException {
        // Times are converted to seconds before the fallbacks. Division truncates, so 1999 ms
        // becomes 1 s.
        long reqSec = msToSec(requestTimeMs);
        long fillSec = msToSec(fillTimeMs);
        long showSec = msToSec(showTimeMs);
        // A missing request or fill time borrows the show time. If showTimeMs is also
        // non-positive, all three become 0.
        if (reqSec <= 0L) {
            reqSec = showSec;
        }
        if (fillSec <= 0L) {
            fillSec = showSec;
        }

        JSONObject supply = new JSONObject();
        supply.put("placement_id", snap.placementId);

        JSONObject ad = new JSONObject();
        ad.put("ad_source_id", snap.adSourceId);
        ad.put("ad_network_firm_id", snap.adNetworkFirmId);
        ad.put("creative_id", snap.creativeId);
        ad.put("ad_type", snap.adType);
        ad.put("ecpm", snap.ecpm);

        JSONObject event = new JSONObject();
        event.put("show_id", showId);
        event.put("request_id", snap.requestId);
        event.put("request_ts", reqSec);
        event.put("fill_ts", fillSec);
        event.put("show_ts", showSec);

        JSONObject root = new JSONObject();
        root.put("supply_info", supply);
        root.put("ad_info", ad);
        root.put("event_info", event);
        root.put("device_info", DeviceInfoBuilder.build(app, config));
        // image_hash is always sent as an empty string.
        root.put("image_hash", "");
        // When the value is null or empty, the image_url key is left out rather than sent empty.
        if (!TextUtils.isEmpty(imageUrl)) {
            root.put("image_url", imageUrl);
        }
        return root.toString();
    }

    /** 毫秒时间戳 → Unix 秒；非正返回 0。 */
    private static long msToSec(long ms) {
        // Zero and negative inputs both map to 0, which the caller treats as missing.
        if (ms <= 0L) {
            return 0L;
        }
        return ms / 1000L;
    }
}
