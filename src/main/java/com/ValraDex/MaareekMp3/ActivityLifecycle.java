/*
 * Provides an empty static hook that screens not derived from AndromoActivity call after stopping;
 * the private constructor keeps the class from being instantiated.
 */
package com.ValraDex.MaareekMp3;

import android.app.Activity;

/**
 * Hook for a screen outside AndromoActivity to call after its onStop. The app keeps no
 * foreground bookkeeping (no analytics session), so nothing is done there.
 */
public final class ActivityLifecycle {
    private ActivityLifecycle() {
    }

    /** Called after super.onStop() has returned. */
    public static void onStopped(Activity activity) {
    }
}
