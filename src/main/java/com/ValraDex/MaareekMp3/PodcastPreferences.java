/*
 * Hosts the podcast preferences screen. onCreate inflates the layout, puts a
 * PodcastPreferencesFragment into its content container and makes the toolbar the action bar with
 * an up arrow, which finishes the activity when pressed. The static getDefaultPlayMode reads the
 * play mode from the default shared preferences, which is the store the fragment's preferences
 * edit, and falls back to STREAM. onStop reports the stop to ActivityLifecycle.
 */
package com.ValraDex.MaareekMp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

//======================================================================================================================
// PodcastPreferences Class
//======================================================================================================================
/**
 * Activity that hosts the podcast preferences fragment.
 */
public class PodcastPreferences extends AppCompatActivity
{
//======================================================================================================================
   // Constants
   protected final static String DEFAULT_PLAY_MODE_KEY = "DEFAULT_PLAY_MODE";
   /**
    * Value returned when the default shared preferences cannot be obtained.
    */
   private final static PlayMode DEFAULT_PLAY_MODE     = PlayMode.STREAM;

//======================================================================================================================
   //Data fields
   protected Toolbar toolbar;

//======================================================================================================================
// Static methods

   /** Reads PlayMode preference from shared preferences. */
   public static PlayMode getDefaultPlayMode(Context context)
   {
      // Starts at the fallback, so a null preferences object still yields STREAM.
      PlayMode playMode = DEFAULT_PLAY_MODE;

      // This must be the same store and key that the preference screen writes; the fragment looks
      // up its list by DEFAULT_PLAY_MODE_KEY.
      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      // The stored string is turned back into a PlayMode with valueOf, so stored values must be
      // exact enum constant names. A missing key reads as "STREAM".
      if (sharedPrefs != null)
      {  playMode = PlayMode.valueOf(sharedPrefs.getString(DEFAULT_PLAY_MODE_KEY, PlayMode.STREAM.name()));
      }

      return playMode;
   }

//======================================================================================================================
   //State transition methods
   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The layout must contain the podcast_pref_content container and the toolbar id used below.
      setContentView(R.layout.podcast_preferences_layout);

      // replace removes any fragment already in the container, such as one restored after a
      // configuration change, so only one preferences fragment is shown.
      getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
          .commit();

      //Get the toolbar and set it to be this activity's action bar.
      toolbar = (Toolbar) findViewById(R.id.toolbar);
      // If the layout has no toolbar, the action bar from the theme, if there is one, is set up
      // below instead.
      if (toolbar != null)
      {  setSupportActionBar(toolbar);
      }

      //Set up the action bar.
      android.support.v7.app.ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
      {
         // Shows the title and hides any custom view and logo.
         actionBar.setDisplayShowTitleEnabled(true);
         actionBar.setDisplayShowCustomEnabled(false);
         actionBar.setDisplayUseLogoEnabled(false);

         // Enables the home button as an up arrow, so that its clicks reach onOptionsItemSelected
         // as android.R.id.home.
         actionBar.setDisplayShowHomeEnabled(true);
         actionBar.setDisplayHomeAsUpEnabled(true);

         //Use preference label not app label for title.
         actionBar.setTitle(R.string.options_menu_preferences);
      }
   }

//======================================================================================================================
   //Options menu methods
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // The up arrow closes this screen instead of going to a parent activity. The superclass call
      // still runs, and its result is returned.
      if (item.getItemId() == android.R.id.home) finish();
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onStart()
   {
      super.onStart();
   }

   @Override
   public void onStop()
   {
      super.onStop();
      // Runs after the superclass's onStop, so ActivityLifecycle is told only once this activity
      // has stopped.
      ActivityLifecycle.onStopped(this);
   }
//======================================================================================================================

}
