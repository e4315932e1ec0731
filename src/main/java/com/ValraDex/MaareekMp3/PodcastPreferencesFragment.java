/*
 * Shows the preferences defined in podcast_preferences and keeps each list preference's summary
 * equal to the label of its selected entry. The play mode summary is refreshed whenever the
 * fragment resumes. A change listener on the default shared preferences is registered in onResume
 * and unregistered in onPause, and while it is registered it updates the summary of whichever list
 * preference changed.
 */
package com.ValraDex.MaareekMp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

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
   public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
   {
      // The XML must define a ListPreference under DEFAULT_PLAY_MODE_KEY, because the cast below
      // assumes that type.
      addPreferencesFromResource(R.xml.podcast_preferences);

      playModePreference = (ListPreference) findPreference(PodcastPreferences.DEFAULT_PLAY_MODE_KEY);
   }
   @Override
   public void onPause()
   {
      // Unregistering here means changes made while the fragment is paused do not reach it;
      // onResume catches up instead.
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
      // Setting the summary on every resume covers changes made while the listener was off.
      playModePreference.setSummary(playModePreference.getEntry().toString());

      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      if (sharedPrefs  != null)
      {  sharedPrefs.registerOnSharedPreferenceChangeListener(this);
      }
   }

   //SharedPreferences method
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key)
   {
      // The key may belong to a preference that is not on this screen, or to one that is not a
      // list. findPreference then returns null or another type, and instanceof is false for both,
      // so the change is ignored.
      Preference preference = findPreference(key);
      if (preference instanceof ListPreference)
      {  final ListPreference listPreference = (ListPreference) preference;
         preference.setSummary(listPreference.getEntry());
      }
   }

//======================================================================================================================
}
