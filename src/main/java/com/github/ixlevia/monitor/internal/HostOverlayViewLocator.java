/*
 * Picks the root view that best shows what is on top of an activity. It tries another window root
 * from the window manager list first, then the root of the focused view when that lies outside the
 * host window, then the largest visible decor child that is not the content view. If none of these
 * qualifies, it returns the host decor itself. Candidates are rejected when their area is below a
 * share of the screen.
 */
package com.github.ixlevia.monitor.internal;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * 在宿主 Activity 上定位「当前覆盖在最上面的页面」根 View。
 * 覆盖场景：PopupWindow、Dialog、DialogFragment、主 Window 内覆盖层、自绘弹层等。
 */
final class HostOverlayViewLocator {

    /** 子节点至少占屏幕面积该比例才视为弹层容器 */
    private static final float MIN_SCREEN_AREA_RATIO = 0.15f;

    private HostOverlayViewLocator() {
    }

    /**
     * 解析应参与截图的根 View（有最上层浮层时返回浮层 root，否则返回 host decor）。
     */
    static View resolveCaptureView(Activity activity, View excludedDecor) {
        // A finishing or destroyed activity yields null rather than a view to capture.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        View decor = activity.getWindow().getDecorView();

        // excludedDecor is handed to the window-list lookup so that this root is skipped there.
        View fromWindow = HostOverlayWindowRoots.resolveOverlayRoot(activity, excludedDecor);
        if (fromWindow != null) {
            return fromWindow;
        }

        View fromFocus = resolveFromFocus(activity, decor);
        if (fromFocus != null) {
            return fromFocus;
        }

        View fromDecor = resolveTopOverlayChild(activity, decor);
        if (fromDecor != null) {
            return fromDecor;
        }

        return decor;
    }

    static boolean isHostDecor(Activity activity, View view) {
        if (activity == null || view == null) {
            return false;
        }
        return activity.getWindow().getDecorView() == view;
    }

    private static View resolveFromFocus(Activity activity, View hostDecor) {
        View focus = activity.getCurrentFocus();
        // When the activity reports no attached focus, it falls back to searching focus inside the
        // host decor.
        if (focus == null || !focus.isAttachedToWindow()) {
            focus = hostDecor.findFocus();
        }
        if (focus == null || !focus.isAttachedToWindow()) {
            return null;
        }
        View root = focus.getRootView();
        // Focus inside the host window means no separate overlay window was found this way.
        if (root == null || root == hostDecor) {
            return null;
        }
        int area = areaOf(root);
        // A root with zero area, which has not been laid out yet, is still accepted; only a
        // measured size below the minimum is rejected.
        if (area > 0 && area < minArea(activity)) {
            return null;
        }
        return root;
    }

    /**
     * Children are scanned from the last one drawn. The strict greater-than test keeps the
     * later-drawn child when two candidates have the same area.
     */
    private static View resolveTopOverlayChild(Activity activity, View decor) {
        if (!(decor instanceof ViewGroup)) {
            return null;
        }
        ViewGroup decorGroup = (ViewGroup) decor;
        View content = activity.findViewById(android.R.id.content);
        int minArea = minArea(activity);

        View best = null;
        int bestArea = 0;
        for (int i = decorGroup.getChildCount() - 1; i >= 0; i--) {
            View child = decorGroup.getChildAt(i);
            if (child == null || child.getVisibility() != View.VISIBLE) {
                continue;
            }
            // Skips the content view and any child that contains it, so only siblings drawn beside
            // the page content are considered.
            if (content != null && (child == content || isAncestorOf(child, content))) {
                continue;
            }
            int area = areaOf(child);
            if (area < minArea) {
                continue;
            }
            if (area > bestArea) {
                bestArea = area;
                best = child;
            }
        }
        return best;
    }

    private static int areaOf(View view) {
        int w = view.getWidth();
        int h = view.getHeight();
        return (w > 0 && h > 0) ? (w * h) : 0;
    }

    private static boolean isAncestorOf(View ancestor, View descendant) {
        View p = descendant;
        while (p != null) {
            if (p == ancestor) {
                return true;
            }
            // Walks up the parents until the parent is not a View, which ends at the window root.
            p = p.getParent() instanceof View ? (View) p.getParent() : null;
        }
        return false;
    }

    private static int minArea(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Minimum area is 15% of the screen; a 1080x2400 screen (2,592,000 pixels) gives 388,800.
        int screenArea = Math.max(1, dm.widthPixels * dm.heightPixels);
        return (int) (screenArea * MIN_SCREEN_AREA_RATIO);
    }
}
