/*
 * Receives the outcome of reporting one frame record: success, a skip with its reason, or a
 * failure with a code, a message and a cause.
 */
package com.github.ixlevia.monitor;

/** 截图上报结果回调。 */
public interface ReportCallback {

    void onReportSuccess(FrameRecord record);

    void onReportSkip(FrameRecord record, String reason);

    void onReportFailure(int errorCode,
                         String message,
                         FrameRecord record,
                         Throwable throwable);
}
