/*
 * Single-method interface that accepts a finished frame record with its ad info and report
 * callback for queued reporting.
 */
package com.github.ixlevia.monitor.internal;

import com.github.ixlevia.monitor.FrameRecord;
import com.github.ixlevia.monitor.ReportCallback;
import com.thinkup.core.api.TUAdInfo;

/**
 * 将已完成的帧加入待上报队列。
 */
public interface FrameReportSink {
    void enqueueReport(FrameRecord frameRecord, TUAdInfo tuAdInfo, ReportCallback callback);
}
