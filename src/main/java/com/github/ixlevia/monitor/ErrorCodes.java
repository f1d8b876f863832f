package com.github.ixlevia.monitor;

/**
 * Codes passed to the failure callbacks. The values 6001 to 6009 must stay distinct so callers can
 * tell causes apart.
 */
public final class ErrorCodes {

    /** targetView 不符合要求。 */
    public static final int VIEW_INVALID = 6001;

    /** Activity 无效。 */
    public static final int ACTIVITY_INVALID = 6002;

    /** 截屏失败。 */
    public static final int COLLECTION_FAILED = 6003;

    /** 压缩失败。 */
    public static final int COMPRESS_FAILED = 6004;

    /** 入参非法。 */
    public static final int PARAM_INVALID = 6005;

    /** 网络上传失败。 */
    public static final int NETWORK_ERROR = 6006;

    /** 上传重试次数用尽。 */
    public static final int RETRY_EXHAUSTED = 6007;

    /** SDK 尚未 init。 */
    public static final int NOT_READY = 6008;

    /** 任务被取消。 */
    public static final int COLLECT_CANCELLED = 6009;

    /**
     * Private so this constants holder is never instantiated.
     */
    private ErrorCodes() {
        // 常量类
    }
}
