package com.solsavia.randomQuestions.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.solsavia.randomQuestions.R;
import com.solsavia.randomQuestions.RandomQuestions;
import com.solsavia.randomQuestions.inappbilling.InAppMarketFragmentActivity;
import com.google.android.gms.analytics.HitBuilders;

import java.util.List;

/**
 * Used to allow user to edit preference of application
 */
public class Settings extends PreferenceActivity
{
	/** Tag Representing This Class */
	private static final String TAG = Settings.class.getName();

	/** Random question index */
	public static final String PREF_RANDOM_INDEX = "ran_index";

	/** Shake the device to produce a new question */
	public static final String PREF_SHAKE = "shake";

	/** If pressed the control buttons will be visible. False by default */
	public static final String PREF_SHOW_BUTTONS = "show_buttons";

	/** Submit a question */
	public static final String PREF_SUBMIT = "submit";

	/** Backup current application data */
	public static final String PREF_BACKUP = "backup";

	/** Restore application data */
	public static final String PREF_RESTORE = "restore";

	/** Restores all default settings */
	public static final String PREF_DEFAULT_SETTINGS = "default_settings";

	/** Randomize questions */
	public static final String PREF_RANDOM = "random";

	/** Question sort order */
	public static final String PREF_TEXT_SORT = "text_sort";

	/** Question text size */
	public static final String PREF_TEXT_SIZE = "text_size";

	/** Favorites sort order */
	public static final String PREF_FAV_SORT = "fav_sort";

	/** Check for updates */
	public static final String PREF_CHECK_FOR_UPDATES = "check_for_updates";

	/** Show advertisement */
	public static final String PREF_ADVERTISEMENT = "advertisement";

	/** Support application development */
	public static final String PREF_SUPPORT_DEVELOPMENT = "support_development";

	/** Allow analytics */
	public static final String PREF_ANALYTICS = "analytics";

	/** Allow debugging */
	public static final String PREF_DEBUG = "debug";

	/** User advertisement preference birthday */
	public static final String PREF_ADVERTISEMENT_BIRTHDAY = "advertisement_birthday";

	/** User advertisement preference gender */
	public static final String PREF_ADVERTISEMENT_GENDER = "advertisement_gender";

	/** Whether the advertisement preference birthday is used */
	public static final String PREF_ADVERTISEMENT_USE_BIRTHDAY = "use_advertisement_birthday";

	/** Whether the advertisement preference gender is used */
	public static final String PREF_ADVERTISEMENT_USE_GENDER = "use_advertisement_gender";

	/** Do text to speech */
	public static final String PREF_TEXT_TO_SPEECH = "text_to_speech";

	/** Checks if data is already loaded or not */
	public static final String PREF_DATA_LOADED = "data_loaded";

	/**
	 * Loads the preference headers from resource
	 * 
	 * @see PreferenceActivity#onBuildHeaders(List)
	 */
	@Override
	public void onBuildHeaders(List<Header> target)
	{
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	/**
	 * Sends the current preferences as a local analytics event before closing
	 */
	@Override
	public void finish()
	{
		// Each value below is read with the same fallback the settings screens use, so keys the
		// user never touched still report a value; for example an untouched Debug key reports
		// "false".
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The category "Settings Activity" and action "Settings Data" identify this event;
		// anything that groups these hits depends on both strings staying unchanged.
		HitBuilders.EventBuilder event = new HitBuilders.EventBuilder("Settings Activity", "Settings Data");

		// App Preferences
		event.set("Check For Updates", "" + prefs.getBoolean(Settings.PREF_CHECK_FOR_UPDATES, true));
		event.set("Support Development", "" + prefs.getBoolean(Settings.PREF_SUPPORT_DEVELOPMENT, true));
		event.set("Analytics", "" + prefs.getBoolean(Settings.PREF_ANALYTICS, true));
		event.set("Debug", "" + prefs.getBoolean(Settings.PREF_DEBUG, false));
		event.set("Advertisement", "" + prefs.getBoolean(Settings.PREF_ADVERTISEMENT, true));
		event.set("Advertisement Include Birthday", "" + prefs.getBoolean(Settings.PREF_ADVERTISEMENT_USE_BIRTHDAY,
				false));
		event.set("Advertisement Include Gender", "" + prefs.getBoolean(Settings.PREF_ADVERTISEMENT_USE_GENDER, false));

		// The birthday is only read and sent when the user opted in, so the stored date never
		// leaves the device without that flag being true.
		if (prefs.getBoolean(Settings.PREF_ADVERTISEMENT_USE_BIRTHDAY, false))
		{
			event.set("Advertisement Birthday",
					"" + DatePreference.getDateFor(prefs, Settings.PREF_ADVERTISEMENT_BIRTHDAY).getTime());
		}

		if (prefs.getBoolean(Settings.PREF_ADVERTISEMENT_USE_GENDER, false))
		{
			// Gender is sent as the stored string, falling back to "0" when the key is absent.
			event.set("Advertisement Gender", prefs.getString(Settings.PREF_ADVERTISEMENT_GENDER, "0"));
		}

		// User Preferences
		event.setLabel("User Settings");
		event.set("Shake", "" + prefs.getBoolean(Settings.PREF_SHAKE, false));
		event.set("Show Arrows", "" + prefs.getBoolean(Settings.PREF_SHOW_BUTTONS, false));
		event.set("Randomize Questions", "" + prefs.getBoolean(Settings.PREF_RANDOM, true));
		event.set("Text To Speech", "" + prefs.getBoolean(Settings.PREF_TEXT_TO_SPEECH, false));
		event.set("Text Size", prefs.getString(Settings.PREF_TEXT_SIZE, "0"));
		event.set("Question Sort", prefs.getString(Settings.PREF_TEXT_SORT, "0"));

		((RandomQuestions) this.getApplication()).sendLocalAnalyticEvent(event.build());
		super.finish();
	}

	/**
	 * Setup the action item menu with its correct options
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/** If there is a reason to warn the user about something ask them friendly before doing it */
	public static AlertDialog.Builder promptDialog(Context context, String message, String title)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		return builder;
	}

	/**
	 * when user selects a item from the menu respond appropriately<br>
	 * Items that can be selected are:
	 * 
	 * <ul>
	 * <li><b>Default Settings</b> -> <i>Asks to restore all default settings</i></li>
	 * <li><b>Home</b> -> <i>Closes the settings</i></li>
	 * </ul>
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retValue = true;
		switch (item.getItemId())
		{
			case R.id.action_default_settings:
				promptDialog(this, getString(R.string.dialog_message_restore_pref),
						getString(R.string.dialog_title_restore_pref))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Clear the shared preferences.
								PreferenceManager.getDefaultSharedPreferences(Settings.this).edit().clear().commit();

								// Load the default values.
								PreferenceManager.setDefaultValues(Settings.this, R.xml.pref_advertisement, true);
								PreferenceManager.setDefaultValues(Settings.this, R.xml.pref_other, true);
								PreferenceManager.setDefaultValues(Settings.this, R.xml.pref_text_to_speech, true);
								PreferenceManager.setDefaultValues(Settings.this, R.xml.pref_general, true);
								// The toast appears only after the prefs file is rewritten; open
								// preference screens keep their old displayed values until they
								// reload.
								Toast.makeText(Settings.this, R.string.default_settings_restored, Toast.LENGTH_SHORT)
										.show();
							}
						}).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						}).show();
				break;
			case android.R.id.home:
				finish();
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}

		return retValue;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The home icon enables the android.R.id.home branch of onOptionsItemSelected, which
		// closes the screen through finish().
		getActionBar().setDisplayHomeAsUpEnabled(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Show the purchase dialog with message if user tries to turn on features that require them to have purchased
	 * application
	 */
	public static void showPurchaseDialog(Context context, int title, int message)
	{
		// The context is copied to a final local so the market button listener can start the
		// purchase activity.
		final Context ct = context;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		// set title
		alertDialogBuilder.setTitle(title);

		// set dialog message
		alertDialogBuilder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.maybe_later, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// if this button is clicked, close the dialog
						dialog.cancel();
					}
				})
				.setNegativeButton(R.string.market, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// if this button is clicked, go to Market
						ct.startActivity(new Intent(ct, InAppMarketFragmentActivity.class));
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					// Handle back button
					@Override
					public boolean onKey(DialogInterface dialog, int arg1, KeyEvent keyEvent)
					{
						boolean ret = false;
						int keyCode = keyEvent.getKeyCode();
						// Only back is consumed; other keys return false and reach the default
						// handling. Back cancels the dialog the same way the later button does.
						if (keyCode == KeyEvent.KEYCODE_BACK)
						{
							dialog.cancel();
							ret = true;
						}
						return ret;
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	@Override
	public void onStart()
	{
		((RandomQuestions) this.getApplication()).setScreenView("Settings Page");
		super.onStart();
	}

}
