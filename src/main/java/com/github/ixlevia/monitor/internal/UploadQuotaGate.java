/*
 * Holds a single upload block deadline in Unix seconds in SharedPreferences, shared through one
 * lazily created instance. extendBlockUntilUnixSeconds only moves the deadline later. isBlockedNow
 * and delayMsUntilUnblocked first remove an expired deadline and then compare it with the current
 * wall clock.
 */
package com.github.ixlevia.monitor.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 上报限流闸门：记录一个 <strong>Unix 秒级时间戳</strong>（距 1970-01-01 的秒数），
 * 在该时刻之前视为受限。
 */
public final class UploadQuotaGate {

    private static final String PREF = "material_monitor_upload_quota";
    private static final String KEY_BLOCK_UNTIL_SEC = "block_until_unix_sec";

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object. The
     * context passed on any later call is ignored.
     */
    private static volatile UploadQuotaGate instance;

    private final SharedPreferences prefs;

    private UploadQuotaGate(Context context) {
        Context app = context.getApplicationContext();
        this.prefs = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static UploadQuotaGate getInstance(Context context) {
        if (instance == null) {
            synchronized (UploadQuotaGate.class) {
                if (instance == null) {
                    instance = new UploadQuotaGate(context);
                }
            }
        }
        return instance;
    }

    /** @return 0 表示未限制 */
    public long getBlockUntilUnixSeconds() {
        return prefs.getLong(KEY_BLOCK_UNTIL_SEC, 0L);
    }

    /** 若已过解封时间则清除，避免过期数据长期存在。 */
    public synchronized void clearIfExpired() {
        long until = getBlockUntilUnixSeconds();
        if (until <= 0L) {
            return;
        }
        long nowSec = System.currentTimeMillis() / 1000L;
        if (nowSec >= until) {
            // apply() writes to disk in the background, but later reads through the same prefs
            // already see the removal.
            prefs.edit().remove(KEY_BLOCK_UNTIL_SEC).apply();
        }
    }

    public boolean isBlockedNow() {
        clearIfExpired();
        long until = getBlockUntilUnixSeconds();
        if (until <= 0L) {
            return false;
        }
        return System.currentTimeMillis() / 1000L < until;
    }

    /**
     * 设置「不得早于该 Unix 秒发起新上报」。多次设置时取较晚的解封时刻。
     */
    public synchronized void extendBlockUntilUnixSeconds(long unixSeconds) {
        if (unixSeconds <= 0L) {
            return;
        }
        long nowSec = System.currentTimeMillis() / 1000L;
        if (unixSeconds <= nowSec) {
            return;
        }
        long cur = getBlockUntilUnixSeconds();
        // The later deadline wins; for example a stored 1000 and a request of 900 keep 1000.
        long next = cur > unixSeconds ? cur : unixSeconds;
        prefs.edit().putLong(KEY_BLOCK_UNTIL_SEC, next).apply();
    }

    /**
     * 距离解封的剩余毫秒数；未限制时为 0。
     */
    public long delayMsUntilUnblocked() {
        clearIfExpired();
        long until = getBlockUntilUnixSeconds();
        if (until <= 0L) {
            return 0L;
        }
        // The deadline is converted to milliseconds; for example a deadline of 1000 s at a current
        // time of 998500 ms gives 1500 ms, and a past deadline gives 0.
        long endMs = until * 1000L;
        long d = endMs - System.currentTimeMillis();
        return d > 0L ? d : 0L;
    }
}
