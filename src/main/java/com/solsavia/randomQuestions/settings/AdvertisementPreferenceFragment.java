/*
 * Shows the advertisement settings screen and keeps its widgets in step with the default shared
 * preferences. The preference references are looked up in onViewCreated and then used by the
 * change listener, which is registered in onStart and removed in onStop. The ads switch gets a
 * touch handler that checks the market preference "comp". When it is not set, the handler consumes
 * the tap or drag and shows a purchase dialog instead of toggling the switch.
 */
package com.solsavia.randomQuestions.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.solsavia.randomQuestions.R;
import com.solsavia.randomQuestions.RandomQuestions;
import com.solsavia.randomQuestions.inappbilling.InAppMarketFragmentActivity;

import org.jraf.android.backport.switchwidget.Switch;
import org.jraf.android.backport.switchwidget.SwitchPreference;

public class AdvertisementPreferenceFragment extends PreferenceFragment {
    private final String TAG = AdvertisementPreferenceFragment.class.getSimpleName();

    /**
     * Assigned in onViewCreated; the change listener reads these three fields when a matching key
     * changes.
     */
    private Preference mSwitch;
    private Preference mGender;
    private Preference mBirthday;

    // Listens to any changes in the preference and updates the summaries and stuff
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            // Each branch copies the newly stored value into its widget or summary, so a change
            // written elsewhere shows up while the screen is visible.
            if (key.equals("advertisement_birthday")) {
                mBirthday.setSummary(DatePreference.getDateForString(sharedPreferences, key));
            } else if (key.equals("advertisement_gender")) {
                // Gender is stored as a string, and "0" (also the default when the key is missing)
                // shows male; any other value shows female.
                mGender.setSummary(sharedPreferences.getString(key, "0").equals("0") ?
                        R.string.male : R.string.female);
            } else if (key.equals("advertisement")) {
                ((SwitchPreference) mSwitch).setChecked(sharedPreferences.getBoolean(key, true));
            } else if (key.equals("use_advertisement_birthday")) {
                ((CheckBoxPreference) findPreference("use_advertisement_birthday"))
                        .setChecked(sharedPreferences.getBoolean(key, false));
            } else if (key.equals("use_advertisement_gender")) {
                ((CheckBoxPreference) findPreference("use_advertisement_gender"))
                        .setChecked(sharedPreferences.getBoolean(key, false));
            }
        }
    };

    // Creates the preference
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setDefaultValues with readAgain false writes the XML defaults only if defaults were
        // never set before, so values the user already chose are kept.
        super.onCreate(savedInstanceState);
        // Set default values so we do not override them
        PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_advertisement, false);
        // Create the preference
        addPreferencesFromResource(R.xml.pref_advertisement);
    }

    // Restore listener
    @Override
    public void onStart() {
        // The listener is registered only between onStart and onStop, so changes made while the
        // fragment is stopped are not pushed to its widgets; onViewCreated sets the summaries from
        // stored values.
        super.onStart();
        ((RandomQuestions) getActivity().getApplication()).setScreenView("Advertisement Preference Page");
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    // Remove listener
    @Override
    public void onStop() {
        // Unregistering here pairs with the registration in onStart, so the preferences no longer
        // hold this listener after the fragment stops.
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    // Set summary
    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The "advertisement" entry in the XML must be the backport SwitchPreference, because its
        // bind hook is used to reach the Switch view.
        mSwitch = (SwitchPreference) findPreference("advertisement");
        mGender = findPreference("advertisement_gender");
        mBirthday = findPreference("advertisement_birthday");

        ((SwitchPreference) mSwitch).setOnBindListener(new SwitchPreference.OnBindViewListener() {
            // Bind the view
            @Override
            public void onBindView(Switch switchPref) {
                // Override the default on click
                switchPref.setOnTouchListener(new View.OnTouchListener() {
                    // Check if the ad free in-app product was bought,
                    // if not ask for the purchase
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The flag is read again on every touch event, so a purchase completed
                        // while the screen is open takes effect on the next touch.
                        boolean result = false;
                        boolean adFreeEnabled = InAppMarketFragmentActivity
                                .getMarketPreference(getActivity()).getBoolean("comp", false);
                        // On release without ad-free, returning true consumes the event so the
                        // switch does not toggle, and the purchase dialog opens instead.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (!adFreeEnabled) {
                                Settings.showPurchaseDialog(getActivity(),
                                        R.string.ad_free_purchase_dialog_title,
                                        R.string.ad_free_purchase_dialog_message);
                                result = true;
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE){
                                result = !adFreeEnabled;
                        }
                        return result;
                    }
                });

            }
        });

        // Update summaries
        mGender.setSummary(prefs.getString("advertisement_gender", "0").equals("0")
                ? R.string.male : R.string.female);
        // Summaries are set here from the stored values because the listener only reacts to later
        // changes.
        mBirthday.setSummary(DatePreference.getDateForString(prefs, "advertisement_birthday"));
    }
}
