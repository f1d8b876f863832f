/*
 * Holds immutable screenshot settings (capture delay, size cap in KB, long-edge cap in pixels and
 * a quality-first flag), made through a nested builder that pulls each value into its allowed
 * range. Both defaults() and a copy builder seeded from existing options end in build(), which
 * checks the bounds again before freezing the values.
 */
package com.github.ixlevia.monitor;

public class FrameOptions {

    /** 单张截图大小下限。 */
    public static final int MIN_SIZE_KB = 80;

    /** 单张截图大小上限。 */
    public static final int MAX_SIZE_KB = 300;

    /** 长边上限。 */
    public static final int MAX_LONG_EDGE = 1440;

    /** 默认长边。 */
    public static final int DEFAULT_LONG_EDGE = 1080;

    /** 长边下限。 */
    public static final int MIN_LONG_EDGE = 540;

    /** delay 为 0 时 Banner 使用的最小延迟（ms）。 */
    public static final long BANNER_MIN_DELAY_WHEN_ZERO_MS = 500L;

    /**
     * Set only from a built Builder, so delayMs is at least 0, maxSizeKb lies in 80..300 and
     * maxLongEdge lies in 540..1440.
     */
    public final long delayMs;
    public final int maxSizeKb;
    public final int maxLongEdge;
    public final boolean keepQualityFirst;

    private FrameOptions(Builder builder) {
        this.delayMs = builder.delayMs;
        this.maxSizeKb = builder.maxSizeKb;
        this.maxLongEdge = builder.maxLongEdge;
        this.keepQualityFirst = builder.keepQualityFirst;
    }

    public static FrameOptions defaults() {
        return new Builder().build();
    }

    /** 截图行为选项构建器。非法值会被自动收敛到合法范围。 */
    public static class Builder {
        private long delayMs = 500L;
        private int maxSizeKb = MAX_SIZE_KB;
        private int maxLongEdge = DEFAULT_LONG_EDGE;
        private boolean keepQualityFirst = true;

        public Builder() {
        }

        /**
         * A null source leaves the builder's defaults in place; otherwise all four values are
         * copied so that single fields can be changed afterwards.
         */
        public Builder(FrameOptions other) {
            if (other != null) {
                this.delayMs = other.delayMs;
                this.maxSizeKb = other.maxSizeKb;
                this.maxLongEdge = other.maxLongEdge;
                this.keepQualityFirst = other.keepQualityFirst;
            }
        }

        public Builder delayMs(long delayMs) {
            // Negative delays become 0, e.g. -200 gives 0.
            this.delayMs = Math.max(0L, delayMs);
            return this;
        }

        public Builder maxSizeKb(int maxSizeKb) {
            this.maxSizeKb = clamp(maxSizeKb, MIN_SIZE_KB, MAX_SIZE_KB);
            return this;
        }

        public Builder maxLongEdge(int maxLongEdge) {
            this.maxLongEdge = clamp(maxLongEdge, MIN_LONG_EDGE, MAX_LONG_EDGE);
            return this;
        }

        public Builder keepQualityFirst(boolean keepQualityFirst) {
            this.keepQualityFirst = keepQualityFirst;
            return this;
        }

        public FrameOptions build() {
            // Clamped again here so the result is in range however the fields were set, including
            // values copied from another FrameOptions.
            maxSizeKb = clamp(maxSizeKb, MIN_SIZE_KB, MAX_SIZE_KB);
            maxLongEdge = clamp(maxLongEdge, MIN_LONG_EDGE, MAX_LONG_EDGE);
            if (delayMs < 0L) {
                delayMs = 0L;
            }
            return new FrameOptions(this);
        }

        /**
         * Bounds v to [min, max]: with 80..300, 50 gives 80, 1000 gives 300 and 200 stays 200.
         */
        private static int clamp(int v, int min, int max) {
            if (v < min) {
                return min;
            }
            if (v > max) {
                return max;
            }
            return v;
        }
    }
}
