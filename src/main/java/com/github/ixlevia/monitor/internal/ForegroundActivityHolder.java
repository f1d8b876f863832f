/*
 * Tracks the most recently resumed Activity through application lifecycle callbacks and holds it
 * weakly, so the tracked Activity can still be garbage-collected. register installs the callbacks
 * once. Each resume overwrites the reference, and destroying the tracked Activity clears it.
 * unregister removes the callbacks and clears the reference. getForegroundActivity also hides an
 * Activity that is finishing or destroyed.
 */
package com.github.ixlevia.monitor.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * 弱持前台 {@link Activity}；通过 {@link #register} 注册生命周期回调，{@link #unregister} 反注册并清空。
 */
public final class ForegroundActivityHolder {

    /**
     * Volatile, and each change swaps in a new WeakReference, so readers on other threads see a
     * complete reference. It starts empty, so nothing is returned before the first resume.
     */
    private volatile WeakReference<Activity> foregroundRef = new WeakReference<>(null);

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    public void register(Application application) {
        // A second call is ignored, even with another Application, so at most one set of callbacks
        // is active.
        if (lifecycleCallbacks != null) {
            return;
        }
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Pausing does not clear the reference; a paused Activity stays tracked until
                // another Activity resumes or it is destroyed.
                foregroundRef = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Activity current = foregroundRef.get();
                // Compares by identity, so destroying an older Activity after a newer one has
                // resumed leaves the newer one tracked.
                if (current == activity) {
                    foregroundRef = new WeakReference<>(null);
                }
            }
        };
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public void unregister(Application application) {
        if (lifecycleCallbacks == null) {
            return;
        }
        // A null application still resets local state but skips unregistering from the platform.
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        lifecycleCallbacks = null;
        foregroundRef = new WeakReference<>(null);
    }

    public Activity getForegroundActivity() {
        Activity activity = foregroundRef.get();
        if (activity == null) {
            return null;
        }
        // A weakly reachable Activity may still be finishing or already destroyed, so both states
        // return null.
        if (activity.isFinishing()) {
            return null;
        }
        if (activity.isDestroyed()) {
            return null;
        }
        return activity;
    }
}
