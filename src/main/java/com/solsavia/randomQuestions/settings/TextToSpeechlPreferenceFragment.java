package com.solsavia.randomQuestions.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.solsavia.randomQuestions.R;
import com.solsavia.randomQuestions.RandomQuestions;

/** This fragment shows the text to speech preferences */
public class TextToSpeechlPreferenceFragment extends PreferenceFragment
{

	/** Tag used for accessing the class name quickly */
	private final String TAG = TextToSpeechlPreferenceFragment.class.getSimpleName();

	/** Listener used to listen for changes in shared preferences */
	private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener
										// Implements the on shared preference change listener
										= new SharedPreferences.OnSharedPreferenceChangeListener()
										{
											@Override
											public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
													String key)
											{
												// Shared preference was changed for text to speech
												if (key
														.equals(Settings.PREF_TEXT_TO_SPEECH))
												{
													((CheckBoxPreference) findPreference(key))
															.setChecked(sharedPreferences
																	.getBoolean(key, false));
												}
											}
										};

	/**
	 * Loads the text to speech preferences
	 * 
	 * @see Bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With false the defaults are written only on first use, so values the user already
		// changed are kept.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_text_to_speech, false);
		addPreferencesFromResource(R.xml.pref_text_to_speech);
	}

	/**
	 * When this view starts register the listener for shared preferences and un-register onStop
	 * 
	 * @see RandomQuestions
	 * @see PreferenceFragment#onStart
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		((RandomQuestions) this.getActivity().getApplication())
				.setScreenView("Text To Speech Preference Page");
		// The listener is registered only while the fragment is started, so it never calls
		// findPreference on a stopped fragment; it must stay paired with the unregister in onStop.
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}

	/**
	 * When this view stops un-register the shared preferences listener
	 * 
	 * @see PreferenceFragment
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}

	/**
	 * View has currently been created so add listener for text to speech settings
	 * 
	 * @see PreferenceFragment
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The key "text_to_speech_settings" must exist in pref_text_to_speech or findPreference
		// returns null and this call throws.
		findPreference("text_to_speech_settings").setOnPreferenceClickListener(
															new Preference.OnPreferenceClickListener()
															{
																/**
																 * Sends the user to the system text to speech settings
																 * view
																 *
																 * @see Preference.OnPreferenceClickListener
																 */
																@Override
																public boolean onPreferenceClick(Preference preference)
																{
																	// This is a plain action string, and some devices
																	// may have no activity for it; the catch leaves the
																	// click with no effect instead of crashing.
																	try
																	{
																		startActivity(new Intent(
																				"com.android.settings.TTS_SETTINGS"));
																	}
																	catch (Exception e)
																	{
																		/* Do Nothing */
																	}
																	// Returning true marks the click as handled even if
																	// no settings screen opened.
																	return true;
																}
															});
	}

}
