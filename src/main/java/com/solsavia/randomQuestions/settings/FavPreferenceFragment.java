/*
 * Shows the favorites settings screen, built from the pref_favorites XML, and keeps the summary of
 * its "fav_sort" list showing the chosen entry. The summary is set once in onViewCreated. After
 * that, a listener that is registered in onStart and removed in onStop refreshes it whenever
 * "fav_sort" changes in the default shared preferences.
 */
package com.solsavia.randomQuestions.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.solsavia.randomQuestions.R;
import com.solsavia.randomQuestions.RandomQuestions;

public class FavPreferenceFragment extends PreferenceFragment {
    private final String TAG = FavPreferenceFragment.class.getSimpleName();

    // Listens to any changes in the preference and updates the summaries and stuff
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            // setValue comes before getEntry because getEntry returns the label that matches the
            // current value, so the summary shows the new choice. "0" is the value used when the
            // key is missing.
            if (key.equals("fav_sort")) {
                ((ListPreference) findPreference(key)).
                        setValue(sharedPreferences.getString(key, "0"));
                ((ListPreference) findPreference(key)).
                        setSummary(((ListPreference) findPreference(key)).getEntry());
            }
        }
    };

    // Creates the preference
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With readAgain false, the XML defaults are written only once, so an existing sort choice
        // is kept.
        super.onCreate(savedInstanceState);
        // Set default values so we do not override them
        PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_favorites, false);
        // Create the preference
        addPreferencesFromResource(R.xml.pref_favorites);
    }

    // Restore listener
    @Override
    public void onStart() {
        // Registering here, paired with removal in onStop, keeps the listener active only while
        // the fragment is started.
        super.onStart();
        ((RandomQuestions) getActivity().getApplication()).setScreenView("Favorite Preference Page");
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    // Remove listener
    @Override
    public void onStop() {
        // Unregistering stops the preferences from calling back into a fragment that is no longer
        // started.
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    // Set summary
    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The summary is filled from the stored value at creation, since the listener only fires
        // on later changes.
        super.onViewCreated(view, savedInstanceState);
        ((ListPreference) findPreference("fav_sort")).
                setSummary(((ListPreference) findPreference("fav_sort")).getEntry());
    }
}
