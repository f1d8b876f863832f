/*
 * Gives every FrameCallback method an empty body, so a subclass overrides only the collect or
 * report events it needs and ignores the rest. The failure hooks receive an error code, a message
 * and a throwable.
 */
package com.github.ixlevia.monitor;

public abstract class AbstractFrameCallback implements FrameCallback {

    @Override
    public void onCollectSuccess(FrameRecord record) {}

    @Override
    public void onCollectFailure(int errorCode, String message,
                                 Throwable throwable) {}

    @Override
    public void onReportSuccess(FrameRecord record) {}

    @Override
    public void onReportSkip(FrameRecord record, String reason) {}

    @Override
    public void onReportFailure(int errorCode, String message,
                                FrameRecord recordOrNull,
                                Throwable throwable) {}
}
