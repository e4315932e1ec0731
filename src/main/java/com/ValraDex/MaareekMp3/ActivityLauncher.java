/*
 * Holds an activity and an intent and starts that intent from the activity when run, so the launch
 * can be handed to code that decides when it happens.
 */
package com.ValraDex.MaareekMp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen once the ad layer is done with an interstitial.
 */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
