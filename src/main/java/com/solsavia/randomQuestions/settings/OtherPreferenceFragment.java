/*
 * Shows the miscellaneous settings screen from the pref_other XML, with four checkboxes for debug,
 * update checks, analytics and supporting development. A listener registered in onStart and
 * removed in onStop copies any new stored value for those keys into its checkbox. There are no
 * summaries to fill, so the view and activity callbacks only call their superclass.
 */
package com.solsavia.randomQuestions.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.solsavia.randomQuestions.R;
import com.solsavia.randomQuestions.RandomQuestions;

public class OtherPreferenceFragment extends PreferenceFragment {
    private final String TAG = OtherPreferenceFragment.class.getSimpleName();

    // Listens to any changes in the preference and updates the summaries and stuff
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            // findPreference(key) works because each listed key is also the key of a
            // CheckBoxPreference in pref_other. Debug defaults to false and the other three to
            // true when the key is missing.
            if (key.equals("debug")) {
                ((CheckBoxPreference) findPreference(key))
                        .setChecked(sharedPreferences.getBoolean(key, false));
            } else if (key.equals("check_for_updates")) {
                ((CheckBoxPreference) findPreference(key))
                        .setChecked(sharedPreferences.getBoolean(key, true));
            } else if (key.equals("analytics")) {
                ((CheckBoxPreference) findPreference(key))
                        .setChecked(sharedPreferences.getBoolean(key, true));
            } else if (key.equals("support_development")) {
                ((CheckBoxPreference) findPreference(key))
                        .setChecked(sharedPreferences.getBoolean(key, true));
            }
        }
    };

    // Creates the preference
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With readAgain false, XML defaults are applied only once, so checkboxes the user already
        // set keep their values.
        super.onCreate(savedInstanceState);
        // Set default values so we do not override them
        PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_other, false);
        // Create the preference
        addPreferencesFromResource(R.xml.pref_other);
    }

    @Override
    public void onStart() {
        // Registering here and removing in onStop limits callbacks to the time the fragment is
        // started.
        super.onStart();
        ((RandomQuestions) getActivity().getApplication()).setScreenView("Other Preference Page");
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    @Override
    public void onStop() {
        // Unregistering matches the registration in onStart, so the preferences stop calling this
        // listener once the fragment stops.
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
