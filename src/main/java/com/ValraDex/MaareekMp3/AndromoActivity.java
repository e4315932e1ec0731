/*
 * Base screen class: onCreate runs the subclass's layout hook, swaps in the toolbar and decides
 * whether the Up arrow shows, and onOptionsItemSelected acts on that arrow. Both steps ask the
 * subclass through isDetailActivity and isParentReachable. The parent intent is always built from
 * the first entry of getParentClassNamesArray. ParentNavHelper caches the reachability answer, so
 * the package manager is queried once per helper.
 */
package com.ValraDex.MaareekMp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the {@link #setContentView()} hook, puts the
 * toolbar in place of the action bar and handles the Up arrow. A detail screen closes on Up; a
 * top-level screen goes up to the home screen, the first class of
 * {@link #getParentClassNamesArray()}, when {@link ParentNavHelper} finds it reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go up to. Screens keep one in a static field, so the
     * answer is worked out once and shared by every instance of the screen.
     */
    public static class ParentNavHelper {
        /**
         * Null until the first isReachable call; afterwards the cached answer is returned even if
         * a different activity is passed in.
         */
        private Boolean reachable;

        /**
         * True when the home screen is another screen than the activity's own and is declared in
         * the app. The app has one navigation style, so navStyle does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String navStyle) {
            if (reachable == null) {
                Intent parent = getParentIntent(activity);
                String ownName = activity.getClass().getName();
                // All three conditions are needed: a parent class must be named, the home screen
                // must not offer Up to itself, and the class must resolve through the package
                // manager, since starting an unresolvable intent throws ActivityNotFoundException.
                reachable = parent != null
                        && !parent.getComponent().getClassName().equals(ownName)
                        && parent.resolveActivity(activity.getPackageManager()) != null;
            }
            return reachable;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the toolbar lookup, because R.id.toolbar only exists once the subclass's
        // layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without the toolbar view keeps whatever action bar the theme supplies.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The arrow appears on detail screens and on top-level screens with a reachable home
            // screen, matching the two cases handled in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    /** Shows the string resource as the screen's title in the toolbar. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends the screens' menu creation; the menu is shown. The flag is true on the podcast screens,
     * whose menus carry the preferences item; the base adds nothing either way.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasPreferences) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up closes a detail screen and brings back the home screen from a top-level one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Detail screens are checked first, so a detail screen just closes even when a parent
            // is also reachable.
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                // CLEAR_TOP reuses an existing home screen in the task and removes the screens
                // above it; finishing this screen as well keeps it from staying behind when it was
                // not in that stack.
                startActivity(getParentIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Any other item, and Up on a screen with nowhere to go, falls through to the framework
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /** Called when ads may be loaded again. The ad stand-in never calls it. */
    public void onDelayedAdLoad() {
    }

    /** An intent for the home screen, or null when the screen names none. */
    private static Intent getParentIntent(AndromoActivity activity) {
        String[] classNames = activity.getParentClassNamesArray();
        // Only index 0 is used; a null or empty array means no parent, which makes ParentNavHelper
        // answer false.
        return classNames != null && classNames.length > 0
                ? new Intent().setClassName(activity, classNames[0]) : null;
    }

    /** The screen's title as analytics would report it; the app has no analytics layer. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours the window itself; the base colours nothing. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the app's top-level screens; the first is the home screen. */
    public abstract String[] getParentClassNamesArray();

    /**
     * True makes Up simply finish the screen and takes precedence over isParentReachable.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * When false, the toolbar lookup is skipped and only the theme's action bar, if any, gets the
     * Up setting.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Gives the toolbar colour and its text colour from the artwork palette, -1 for none. The app
     * has no palette library, so the base never calls it and screens keep their theme colours.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    /** Sets the screen's layout; called first thing in onCreate. */
    protected abstract void setContentView();
}
