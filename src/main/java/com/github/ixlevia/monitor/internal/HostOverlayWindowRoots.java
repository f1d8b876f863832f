/*
 * Reads the process's window root views by reflection on the platform WindowManagerGlobal
 * singleton. It takes the last attached, visible root that is large enough, treating the end of
 * the list as the top window. resolveOverlayRoot also skips the host decor and any root whose
 * context unwraps to a different activity. resolveTopMostExcluding skips only the excluded view.
 * Both measure size against 8% of the screen area when a screen is known.
 */
package com.github.ixlevia.monitor.internal;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.DisplayMetrics;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 通过 WindowManager 枚举当前最上层窗口根 View（Dialog / PopupWindow 等）。
 */
final class HostOverlayWindowRoots {

    /**
     * This floor is lower than the 15% in HostOverlayViewLocator; on 1080x2400 it is 207,360
     * pixels.
     */
    private static final float MIN_SCREEN_AREA_RATIO = 0.08f;

    private HostOverlayWindowRoots() {
    }

    static View resolveOverlayRoot(Activity host, View excludedDecor) {
        if (host == null || host.isFinishing() || host.isDestroyed()) {
            return null;
        }
        View hostDecor = host.getWindow().getDecorView();
        View[] roots = loadRootViews();
        if (roots == null || roots.length == 0) {
            return null;
        }
        int minArea = (int) (screenArea(host) * MIN_SCREEN_AREA_RATIO);

        // Scanning from the end means later-added windows win over earlier ones.
        for (int i = roots.length - 1; i >= 0; i--) {
            View root = roots[i];
            if (!isCandidate(root, host, hostDecor, excludedDecor, minArea)) {
                continue;
            }
            return root;
        }
        return null;
    }

    /**
     * 取当前最上层、且非 {@code excludedDecor} 的 WindowManager 根 View。
     */
    static View resolveTopMostExcluding(View excludedDecor, Activity areaHint) {
        View[] roots = loadRootViews();
        if (roots == null || roots.length == 0) {
            return null;
        }
        // With neither an activity nor an excluded view to read display metrics from, any root
        // with a nonzero area passes.
        int minArea = 1;
        if (areaHint != null) {
            // The activity hint takes precedence over the excluded view's resources when both are
            // given.
            minArea = (int) (screenArea(areaHint) * MIN_SCREEN_AREA_RATIO);
        } else if (excludedDecor != null && excludedDecor.getResources() != null) {
            DisplayMetrics dm = excludedDecor.getResources().getDisplayMetrics();
            minArea = (int) (Math.max(1, dm.widthPixels * dm.heightPixels) * MIN_SCREEN_AREA_RATIO);
        }
        for (int i = roots.length - 1; i >= 0; i--) {
            View root = roots[i];
            if (root == null) {
                continue;
            }
            if (excludedDecor != null && root == excludedDecor) {
                continue;
            }
            if (!root.isAttachedToWindow() || root.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (areaOf(root) < minArea) {
                continue;
            }
            return root;
        }
        return null;
    }

    private static boolean isCandidate(View root,
                                       Activity host,
                                       View hostDecor,
                                       View excludedDecor,
                                       int minArea) {
        if (root == null || root == hostDecor) {
            return false;
        }
        if (excludedDecor != null && root == excludedDecor) {
            return false;
        }
        if (!root.isAttachedToWindow() || root.getVisibility() != View.VISIBLE) {
            return false;
        }
        Context ctx = root.getContext();
        Activity rootActivity = activityFromContext(ctx);
        // A root whose context chain holds no activity, such as one built on an application
        // context, is still accepted.
        if (rootActivity != null && rootActivity != host) {
            return false;
        }
        return areaOf(root) >= minArea;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. It stops at the first context that
     * is neither an Activity nor a wrapper.
     */
    static Activity activityFromContext(Context context) {
        Context ctx = context;
        while (ctx != null) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            if (ctx instanceof ContextWrapper) {
                ctx = ((ContextWrapper) ctx).getBaseContext();
            } else {
                break;
            }
        }
        return null;
    }

    private static int areaOf(View view) {
        int w = view.getWidth();
        int h = view.getHeight();
        return (w > 0 && h > 0) ? (w * h) : 0;
    }

    private static int screenArea(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return Math.max(1, dm.widthPixels * dm.heightPixels);
    }

    /**
     * Tries the getRootViews method first, then falls back to the mViews field, which may hold a
     * List or an array. Any reflective failure is logged and gives null.
     */
    private static View[] loadRootViews() {
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            if (global == null) {
                return null;
            }
            try {
                Method getRootViews = globalClass.getDeclaredMethod("getRootViews");
                getRootViews.setAccessible(true);
                Object result = getRootViews.invoke(global);
                // A result that is not a View array falls through to the field lookup.
                if (result instanceof View[]) {
                    return (View[]) result;
                }
            } catch (NoSuchMethodException ignored) {
            }
            Field viewsField = globalClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            Object viewsObj = viewsField.get(global);
            if (viewsObj instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) viewsObj;
                List<View> out = new ArrayList<>();
                // Entries that are not Views are dropped from the list copy.
                for (Object o : list) {
                    if (o instanceof View) {
                        out.add((View) o);
                    }
                }
                return out.toArray(new View[0]);
            }
            if (viewsObj instanceof View[]) {
                return (View[]) viewsObj;
            }
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_FRAME, "loadRootViews failed", t);
        }
        return null;
    }
}
