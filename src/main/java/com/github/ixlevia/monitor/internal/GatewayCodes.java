/*
 * Names the fixed nonzero result codes a receiving gateway returns and sorts them into groups:
 * codes that end retrying, quota codes, and a pass-through to the SDK error code.
 */
package com.github.ixlevia.monitor.internal;

/**
 * 接收端非 0 错误码（固定数字，不配置化）。
 */
final class GatewayCodes {

    static final int OK = 0;

    static final int UNAUTHORIZED = 1001;
    static final int FORBIDDEN = 1002;

    static final int INVALID_PARAMS = 2001;
    static final int IMAGE_TOO_LARGE = 2002;
    static final int INVALID_IMAGE_FORMAT = 2003;
    static final int REQUEST_BODY_TOO_LARGE = 2005;

    static final int ACCOUNT_QUOTA_EXCEEDED = 3001;
    static final int APP_QUOTA_EXCEEDED = 3002;

    static final int RATE_LIMIT_EXCEEDED = 4001;

    static final int UPLOAD_FAILED = 5001;

    private GatewayCodes() {
    }

    /**
     * True for 1001, 1002 and the whole range 2001–2005, so 2004, which has no constant, also
     * counts. Codes 3001, 3002, 4001 and 5001 return false.
     */
    static boolean isNonRetriableTerminal(int gatewayCode) {
        return gatewayCode == UNAUTHORIZED
                || gatewayCode == FORBIDDEN
                || (gatewayCode >= INVALID_PARAMS && gatewayCode <= REQUEST_BODY_TOO_LARGE);
    }

    static boolean isQuotaExceeded(int gatewayCode) {
        return gatewayCode == ACCOUNT_QUOTA_EXCEEDED || gatewayCode == APP_QUOTA_EXCEEDED;
    }

    /**
     * 接收端错误码原样作为错误码返回。
     */
    static int toErrorCode(int gatewayCode) {
        return gatewayCode;
    }
}
