/*
 * Stand-in for the app's ad SDK (com.thinkup.core.api), which no reachable registry serves. Only
 * the member the monitor SDK calls. It is left out of the SDK's jar: the app brings the real one.
 */
package com.thinkup.core.api;

/** The ad SDK's entry point; the monitor reads its version for the upload's device info. */
public final class TUSDK {

    private static final String SDK_VERSION_NAME = "stand-in";

    private TUSDK() {
    }

    public static String getSDKVersionName() {
        return SDK_VERSION_NAME;
    }
}
