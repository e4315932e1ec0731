/*
 * Maps the app's top-level screens to and from their position in the activity_000_classes string
 * array, and looks up a screen's manifest label with the application label as fallback. The index
 * is the shared identifier: getActivityId turns a class name into it, and getActivityName turns it
 * back into display text.
 */
package com.ValraDex.MaareekMp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * The app's top-level screens by index in the array activity_000_classes.
 */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    /**
     * The label of the screen at the index as the manifest gives it, or the app's label for an
     * index outside the array (-1 means none) or a screen without a label of its own.
     */
    public static String getActivityName(Context context, int activityIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        // The range check also covers -1: with an array of three classes, index 3 or -1 skips the
        // lookup and the app's label is returned.
        if (activityIndex >= 0 && activityIndex < classNames.length) {
            try {
                return packageManager.getActivityInfo(
                        new ComponentName(context, classNames[activityIndex]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: the app's label below.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }

    /** The index of a screen class, -1 if it is not a top-level screen. */
    public static int getActivityId(Context context, String activityClassName) {
        // indexOf compares full class names with equals, so a name missing from the array gives
        // -1.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(activityClassName);
    }

    /** The index of the calling screen itself. */
    public static int getOwnActivityId(Context context) {
        // Uses the runtime class of the context, so it needs the screen itself; an application
        // context's class is not in the array and gives -1.
        return getActivityId(context, context.getClass().getName());
    }
}
