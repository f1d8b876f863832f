/*
 * Builds the device_info JSON object. Identifier fields come from the host configuration; OS
 * version, model, package name and app version come from the platform; a coarse network label and
 * the screen size in pixels are added. Every value has a fallback of "" or "unknown", so the
 * object always carries the same keys.
 */
package com.github.ixlevia.monitor.internal;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.github.ixlevia.monitor.MaterialMonitorConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组装 {@code meta.device_info}。字符型字段读宿主 {@link MaterialMonitorConfig}，缺失时给空串；
 * {@code os_version}、{@code device_model}、{@code package_name} 等由内部从系统 API 拼出。
 */
final class DeviceInfoBuilder {

    private DeviceInfoBuilder() {
    }

    /**
     * Neither app nor config is null-checked, so both must be non-null.
     */
    static JSONObject build(Application app, MaterialMonitorConfig config) throws JSONException {
        JSONObject d = new JSONObject();
        d.put("oaid", nz(config.getOaid()));
        d.put("android_id", nz(config.getAndroidId()));
        d.put("gaid", nz(config.getGaid()));
        d.put("imei", nz(config.getImei()));
        d.put("mac", nz(config.getMac()));
        d.put("os", "android");
        d.put("os_version", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
        d.put("device_model", Build.MODEL != null ? Build.MODEL : "");
        d.put("package_name", app.getPackageName() != null ? app.getPackageName() : "");
        d.put("app_version", readAppVersion(app));
        d.put("sdk_version", config.getSdkVersionName() != null ? config.getSdkVersionName() : "");
        d.put("network_type", readNetworkType(app));
        d.put("screen_resolution", readScreenResolution(app));
        return d;
    }

    private static String nz(String s) {
        return s != null ? s : "";
    }

    private static String readAppVersion(Application app) {
        try {
            // Flag 0 asks for no optional package details. A package-lookup failure yields ""
            // rather than propagating.
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static String readNetworkType(Application app) {
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return "unknown";
            }
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) {
                return "unknown";
            }
            // Any connected mobile network is reported as "4G" whatever its generation. Other
            // types, such as Ethernet, fall back to the platform's type name.
            int type = ni.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                return "WiFi";
            }
            if (type == ConnectivityManager.TYPE_MOBILE) {
                return "4G";
            }
            return ni.getTypeName() != null ? ni.getTypeName() : "unknown";
        } catch (Throwable t) {
            return "unknown";
        }
    }

    private static String readScreenResolution(Application app) {
        try {
            WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return "";
            }
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            // Example: a 1080 by 2340 display gives "1080x2340". Any failure gives "".
            return dm.widthPixels + "x" + dm.heightPixels;
        } catch (Throwable t) {
            return "";
        }
    }
}
