/*
 * Shows the general settings screen from the pref_general XML and keeps its widgets in step with
 * the default shared preferences. A listener, registered in onStart and removed in onStop, copies
 * changed values for "shake", "show_buttons", "random" and "text_size" into the matching
 * preference. The text size summary is filled once in onViewCreated and then refreshed by the
 * listener, so it always shows the label of the chosen list entry.
 */
package com.solsavia.randomQuestions.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.solsavia.randomQuestions.R;
import com.solsavia.randomQuestions.RandomQuestions;

public class GeneralPreferenceFragment extends PreferenceFragment {
    private final String TAG = GeneralPreferenceFragment.class.getSimpleName();

    // Listens to any changes in the preference and updates the summaries and stuff
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            // Each branch reads the new value with its own default: false for shake and
            // show_buttons, true for random, and "0" for text_size. These only apply when the key
            // has been removed.
            if (key.equals("shake")) {
                ((CheckBoxPreference) findPreference("shake")).
                        setChecked(sharedPreferences.getBoolean(key, false));
            } else if (key.equals("show_buttons")) {
                ((CheckBoxPreference) findPreference("show_buttons")).
                        setChecked(sharedPreferences.getBoolean(key, false));
            } else if (key.equals("random")) {
                ((CheckBoxPreference) findPreference("random")).
                        setChecked(sharedPreferences.getBoolean(key, true));
            } else if (key.equals("text_size")) {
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
        // setDefaultValues with readAgain false writes the XML defaults only the first time, so
        // the user's saved values are not overwritten.
        super.onCreate(savedInstanceState);
        // Set default values so we do not override them
        PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_general, false);
        // Create the preference
        addPreferencesFromResource(R.xml.pref_general);
    }

    // Restore listener
    @Override
    public void onStart() {
        // The listener runs only between onStart and onStop. Changes made while the fragment is
        // stopped are not pushed to these widgets.
        super.onStart();
        ((RandomQuestions) getActivity().getApplication()).setScreenView("General Preference Page");
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    // Remove listener
    @Override
    public void onStop() {
        // Removing the listener here balances the registration in onStart.
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    // Set summary
    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sets the text size summary from the stored value, since the listener reacts only to
        // later changes.
        super.onViewCreated(view, savedInstanceState);
        ((ListPreference) findPreference("text_size")).
                setSummary(((ListPreference) findPreference("text_size")).getEntry());
    }
}
