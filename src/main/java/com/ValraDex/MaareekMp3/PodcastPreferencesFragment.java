package com.ValraDex.MaareekMp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

//======================================================================================================================
// PodcastPreferencesFragment Class
//======================================================================================================================
   /**
    * Shows the podcast preferences and updates the summaries of list preferences to reflect changes.
    */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                           implements SharedPreferences.OnSharedPreferenceChangeListener
{
//======================================================================================================================
// Instance values fields
   //Preference tracking the current value of the play mode.
   private ListPreference playModePreference;

//======================================================================================================================
// Instance values methods
   //State transition methods
   @Override
   public final void a() // A public method of the superclass.
   {

      // The field checked here must already be set by super.onCreate; otherwise this throws.
      if (this.a == null) {

         throw new RuntimeException("This should be called after super.onCreate.");

      }

      PreferenceScreen screen = this.a.a(d_3, b());



      PreferenceManager manager = this.a;

      boolean result = false;

      // Only a different screen replaces the current one. result stays false when the same screen
      // is passed again.
      if (screen != manager.c) {

         if (manager.c != null) {

            manager.c.l();

         }

         manager.c = screen;

         result = true;

      }



      if (result && (screen != null)) {

         b = true;

         // At most one message with code 1 is queued at a time.
         if (c && !e.hasMessages(1)) {

            e.obtainMessage(1).sendToTarget();

         }

      }



      // The cast assumes the preference under DEFAULT_PLAY_MODE_KEY is a ListPreference. onResume
      // uses this field without a null check, so it must be set by then.
      playModePreference = (ListPreference) b().c(PodcastPreferences.DEFAULT_PLAY_MODE_KEY);
   }
   @Override
   public void onPause()
   {
      super.onPause();
      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      if (sharedPrefs  != null)
      {  sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
      // Applied on each resume because the change listener is registered only between onResume and
      // onPause, so changes made while paused never reach it.
      playModePreference.a(playModePreference.f().toString());

      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      if (sharedPrefs  != null)
      {  sharedPrefs.registerOnSharedPreferenceChangeListener(this);
      }
   }

   //SharedPreferences method
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key)
   {
      // Only list preferences are updated. Other types, and a null result, fail instanceof and are
      // ignored.
      Preference preference = a(key);
      if (preference instanceof ListPreference)
      {  final ListPreference listPreference = (ListPreference) preference;
         preference.a(listPreference.f());
      }
   }

//======================================================================================================================
}
