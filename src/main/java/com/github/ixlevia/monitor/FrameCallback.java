/*
 * Adds collect outcomes to ReportCallback's report outcomes, so one object follows a frame from
 * capture to upload.
 */
package com.github.ixlevia.monitor;

/**
 * 截图采集结果回调；上报结果沿用 {@link ReportCallback}。所有方法在主线程回调。
 */
public interface FrameCallback extends ReportCallback {

    void onCollectSuccess(FrameRecord record);

    void onCollectFailure(int errorCode, String message, Throwable throwable);
}
