/*
 * Operations for frame capture and reporting. Frames can be captured from an ad container view,
 * from a native ad container with an extra asset URL, or from an ad Activity, with results
 * delivered to a FrameCallback instead of returned. Stored FrameRecords can then be listed by
 * MaterialStyle, deleted, or reported, optionally with a ReportCallback.
 */
package com.github.ixlevia.monitor.internal;

import android.app.Activity;
import android.view.View;

import com.github.ixlevia.monitor.AdTimingInput;
import com.github.ixlevia.monitor.FrameCallback;
import com.github.ixlevia.monitor.FrameOptions;
import com.github.ixlevia.monitor.FrameRecord;
import com.github.ixlevia.monitor.MaterialStyle;
import com.github.ixlevia.monitor.ReportCallback;
import com.thinkup.core.api.TUAdInfo;

import java.util.List;

/**
 * 帧采集对外暴露的能力约定（采集 / 列表 / 删除 / 上报）。
 */
public interface FrameContract {

    /**
     * Takes timing and a FrameOptions argument named as a snapshot along with the ad info; the
     * result reaches the caller only through callback.
     */
    void collectFrameFromAdContainer(View adContainerView, TUAdInfo adInfo, AdTimingInput timing,
                                     FrameOptions optionsSnapshot,
                                     FrameCallback callback);

    /**
     * Same as collectFrameFromAdContainer, with an added creativeAssetUrl.
     */
    void collectFrameFromNativeAdContainer(View adContainerView, TUAdInfo adInfo, AdTimingInput timing,
                                           FrameOptions optionsSnapshot, String creativeAssetUrl,
                                           FrameCallback callback);

    void collectFrameFromAdPage(Activity activity,
                                TUAdInfo adInfo,
                                AdTimingInput timing,
                                FrameOptions optionsSnapshot,
                                FrameCallback callback);

    void onAdClosed(TUAdInfo tuAdInfo);

    /**
     * style uses the MaterialStyle values that AdInfoResolver.resolveStyle produces.
     */
    List<FrameRecord> getRecords(MaterialStyle style);

    boolean deleteRecord(FrameRecord record);

    /**
     * Overload without a callback. The three-argument form takes a ReportCallback, which can later
     * be passed to detachCallback.
     */
    void reportFrameRecord(FrameRecord record, TUAdInfo adInfo);

    void reportFrameRecord(FrameRecord record, TUAdInfo adInfo, ReportCallback callback);

    void detachCallback(ReportCallback callback);

    void flushPendingFrames();
}
