package com.ValraDex.MaareekMp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad service, which this build cannot have. It shows no banner and no
 * interstitial: what should follow an interstitial runs at once.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /** Would load a banner into the container (which may be null); shows nothing. */
    public static void loadBanner(Activity activity, LinearLayout adContainer) {
    }

    /** Would show an interstitial first; starts the screen at once. */
    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    /** Would reset the ad state when a screen restarts; there is none. */
    public static void onActivityRestart() {
    }
}
