/*
 * Immutable holder for the request, fill and show times of one ad showing, in Unix milliseconds.
 * The constructor does not check their order. Tests expect the three values copied unchanged onto
 * the collected FrameRecord.
 */
package com.github.ixlevia.monitor;

/**
 * 广告请求 / 填充 / 展示时间（Unix 毫秒），由宿主在展示广告时传入。
 */
public final class AdTimingInput {

    public final long requestTimeMs;
    public final long fillTimeMs;
    public final long showTimeMs;

    public AdTimingInput(long requestTimeMs, long fillTimeMs, long showTimeMs) {
        this.requestTimeMs = requestTimeMs;
        this.fillTimeMs = fillTimeMs;
        this.showTimeMs = showTimeMs;
    }

    @Override
    public String toString() {
        return "AdTimingInput{requestTimeMs=" + requestTimeMs
                + ", fillTimeMs=" + fillTimeMs
                + ", showTimeMs=" + showTimeMs + "}";
    }
}
