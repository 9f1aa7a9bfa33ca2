/*
 * Exercises the settings activity opened from the main screen's menu. The tests cover the header
 * pages and the summaries their preferences show, the birthday and gender preferences, restoring
 * defaults through a confirm dialog, and the ad switch that asks for a purchase until the product
 * is owned. Values are read and written through the default SharedPreferences. Summaries are
 * checked to follow writes made to those preferences directly.
 */
package com.solsavia.randomQuestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.android.vending.billing.InAppBillingService;
import com.solsavia.randomQuestions.inappbilling.InAppMarketFragmentActivity;
import com.solsavia.randomQuestions.settings.Settings;

import org.jraf.android.backport.switchwidget.Switch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/** Job 8: the settings pages and their summaries, restore defaults, the ad switch's purchase check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Settings settings;
	private SharedPreferences prefs;

	@After
	public void tearDown() {
		// The owned list is static and outlives each test; without this, the test that marks
		// "comp" owned would carry into the next.
		InAppBillingService.setOwnedForTest("comp", false);
	}

	@Test
	public void menuOpensFiveHeadersWhosePagesShowTheirSummaries() throws Exception {
		open();
		// The pages are reached by header index: 0 general, 1 favourites sort, 2 speech, 3 ads, 4
		// analytics, as the keys checked below show.
		assertEquals(5, settings.getListAdapter().getCount());
		// Defaults: text_size "0" reads "Small", gender reads "Male", and birthday shows today's
		// date in the locale's date format.
		assertEquals("Small", page(settings, 0).findPreference("text_size").getSummary());
		assertEquals(settings.getString(R.string.fav_sort_text_az), page(settings, 1).findPreference("fav_sort").getSummary());
		PreferenceFragment ads = page(settings, 3);
		assertEquals("Male", ads.findPreference("advertisement_gender").getSummary());
		assertEquals(DateFormat.getDateInstance().format(new Date()),
				ads.findPreference("advertisement_birthday").getSummary());
		assertTrue(((android.preference.CheckBoxPreference) page(settings, 4).findPreference("analytics")).isChecked());

		PreferenceFragment speech = page(settings, 2);
		// The speech page's preference opens the system text-to-speech settings by intent action.
		speech.findPreference("text_to_speech_settings").performClick(speech.getPreferenceScreen());
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(settings).getNextStartedActivity().getAction());
	}

	@Test
	public void birthdayFromItsDialogAndGenderUpdateTheSummaries() throws Exception {
		open();
		PreferenceFragment ads = page(settings, 3);
		DialogPreference birthday = (DialogPreference) ads.findPreference("advertisement_birthday");
		// performClick opens the preference's dialog, and its DatePicker is found in the dialog's
		// window by type.
		birthday.performClick(ads.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) birthday.getDialog();
		// DatePicker months start at zero, so month 4 is May and the stored value is "1990-05-17".
		find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(1990, 4, 17);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The value is stored as year-month-day, while the summary uses the locale's date format.
		assertEquals("1990-05-17", prefs.getString("advertisement_birthday", null));
		assertEquals(DateFormat.getDateInstance().format(new GregorianCalendar(1990, 4, 17).getTime()),
				birthday.getSummary());

		// A direct write to the gender preference still updates the summary: "1" reads "Female".
		prefs.edit().putString("advertisement_gender", "1").commit();
		assertEquals("Female", ads.findPreference("advertisement_gender").getSummary());
	}

	@Test
	public void restoreDefaultsFromTheMenuAsksThenResets() throws Exception {
		open();
		PreferenceFragment general = page(settings, 0);
		// text_size "2" reads "Large".
		prefs.edit().putString("text_size", "2").putBoolean("random", false).commit();
		assertEquals("Large", general.findPreference("text_size").getSummary());

		shadowOf(settings).clickMenuItem(R.id.action_default_settings);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The neutral button cancels the restore, so the value stays "2".
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("2", prefs.getString("text_size", null));

		shadowOf(settings).clickMenuItem(R.id.action_default_settings);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("0", prefs.getString("text_size", null));
		assertTrue(prefs.getBoolean("random", false));
		assertEquals("Small", general.findPreference("text_size").getSummary());
		assertEquals(settings.getString(R.string.default_settings_restored), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adSwitchAsksForThePurchaseUntilTheKeyIsOwned() throws Exception {
		open();
		PreferenceFragment ads = page(settings, 3);
		Switch adSwitch = find(ads.getView(), Switch.class);
		// A real down and up sequence is dispatched so the switch's touch handling runs as it
		// would on a device.
		tap(adSwitch);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(settings.getString(R.string.ad_free_purchase_dialog_title), shadowOf(dialog).getTitle().toString());
		// While the product is not owned, the tap opens the purchase dialog and advertisement
		// stays true.
		assertTrue(prefs.getBoolean("advertisement", true));

		// The negative button starts the in-app market activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Intent market = shadowOf(settings).getNextStartedActivity();
		assertEquals(InAppMarketFragmentActivity.class.getName(), market.getComponent().getClassName());
		// The product is marked owned, then the market activity is run through setup before the
		// switch is tapped again.
		InAppBillingService.setOwnedForTest("comp", true);
		Robolectric.buildActivity(InAppMarketFragmentActivity.class, market).setup();

		// Now no new dialog appears, and the tap turns advertisement off.
		tap(adSwitch);
		assertSame("no second purchase dialog", dialog, ShadowDialog.getLatestDialog());
		assertFalse("the tap turned ads off", prefs.getBoolean("advertisement", true));
	}

	/** Starts the app and opens Settings from the main screen's menu. */
	private void open() throws Exception {
		MainActivity main = AppDriver.startApp();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		settings = Robolectric.buildActivity(Settings.class, intent).setup().visible().get();
		prefs = PreferenceManager.getDefaultSharedPreferences(settings);
	}

	/** Taps the header and returns the page it shows (in one pane, in place of the previous one). */
	static PreferenceFragment page(Settings settings, int header) {
		// The click is handled by position, so no row view is passed. After idling, pending
		// fragment transactions are run so that the page is attached before it is returned.
		settings.getListView().performItemClick(null, header, header);
		idle();
		settings.getFragmentManager().executePendingTransactions();
		return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
	}

	/** Taps the view as its window would deliver it: each touch reaches the touch listener first. */
	private static void tap(View v) {
		// Both events share one down time, and the up comes 50 ms later at the same point (1,1),
		// so together they form a tap rather than a drag.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/**
	 * Depth-first search that checks v itself first, then each child in order. It returns the
	 * first view of the type, or null.
	 */
	static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Runs the tasks queued on the main looper, such as clicks posted by the preference screens.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
