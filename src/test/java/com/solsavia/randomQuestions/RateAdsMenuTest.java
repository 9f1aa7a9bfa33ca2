package com.solsavia.randomQuestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.solsavia.randomQuestions.inappbilling.InAppMarketFragmentActivity;
import com.solsavia.randomQuestions.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Job 12: the rate prompt, the banner and interstitial requests, reload and exit, the Play services check. */
@RunWith(RobolectricTestRunner.class)
public class RateAdsMenuTest {
	/**
	 * The number of milliseconds in a day: 86,400,000. It is a long, so days * DAY is computed as
	 * a long.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private Thread.UncaughtExceptionHandler oldHandler;

	@Before
	public void keepHandler() {
		// AppRate chains its crash recorder to the handler found; none, so a recorded crash stops there.
		oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(oldHandler);
	}

	private static void firstLaunchDaysAgo(long days) {
		// Moves the first launch back, for example by 5 days, to now minus 432,000,000 ms.
		RuntimeEnvironment.getApplication().getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE).edit()
				.putLong("date_first_launch", System.currentTimeMillis() - days * DAY).commit();
	}

	/** Starts MainActivity once more and says whether the rate prompt came up then. */
	private static boolean launchPrompts() {
		int before = ratePrompts();
		// Each build is a new launch that AppRate counts.
		Robolectric.buildActivity(MainActivity.class).setup();
		return ratePrompts() > before;
	}

	private static int ratePrompts() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Matches by title, so the Play services error dialog is not counted as a rate prompt.
			if (d instanceof AlertDialog && "Rate this app".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				n++;
			}
		}
		return n;
	}

	private static InterstitialAd interstitial(SplashScreen splash) throws Exception {
		return (InterstitialAd) field(splash, "mInterstitial");
	}

	/** The gender of the request that an ad's client (an AdView's zzoJ, an InterstitialAd's zzoL) is loading, from Play services 8.4.0's fields. */
	private static int requestedGender(Object ad, String client) throws Exception {
		Object o = field(ad, client);
		// Follows the path one field at a time. Any name that is not found throws
		// NoSuchFieldException from field().
		for (String name : new String[] {"zzuL", "zzpj", "zzrn", "zzHh", "zzHt", "zztD"}) {
			o = field(o, name);
		}
		return (Integer) o;
	}

	private static Object field(Object o, String name) throws Exception {
		// Searches the class, then each superclass in turn. The loop ends only by returning the
		// value or by rethrowing once the top class has no superclass.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	@Test
	public void ratePromptAfterFourLaunchesAndFiveDays() throws Exception {
		AppDriver.startApp();
		assertEquals(0, ratePrompts());
		// Launches 2 and 3 at five days do not prompt. Launch 4 at four days does not either.
		// Launch 5 at five days does, so the prompt waits on both the launch count and the age of
		// the first launch.
		firstLaunchDaysAgo(5);
		assertFalse("launch 2", launchPrompts());
		assertFalse("launch 3", launchPrompts());
		firstLaunchDaysAgo(4);
		assertFalse("launch 4, four days", launchPrompts());
		firstLaunchDaysAgo(5);
		assertTrue("launch 5, five days", launchPrompts());
	}

	@Test
	public void ratePromptNotAfterCrash() throws Exception {
		assertFalse(launchPrompts());
		// The first launch set AppRate's recorder as the default handler, because keepHandler
		// cleared it. Calling it here records a crash, and after that no launch prompts, even at
		// five days.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
		firstLaunchDaysAgo(5);
		for (int i = 2; i <= 5; i++) {
			assertFalse("launch " + i, launchPrompts());
		}
	}

	@Test
	public void adsRequestedAndPlayServicesChecked() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		InterstitialAd ad = interstitial(splash);
		assertTrue(ad.isLoading());
		// No ad arrives here: the splash goes on to the main screen when the questions are loaded.
		Intent next = AppDriver.nextStarted(splash);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// A finished splash with no ad loaded shows that the main screen is not waiting for the
		// interstitial.
		assertFalse(ad.isLoaded());
		assertTrue(splash.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		AdView banner = (AdView) main.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.isLoading());
		// Play services are missing under Robolectric, which the user can mend: onResume shows the error dialog.
		AlertDialog play = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(play.isShowing());
		assertTrue(String.valueOf(shadowOf(play).getMessage()).contains("Google Play services"));

		// Female chosen on the Advertisement page reaches the next start's interstitial and banner requests.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
		PreferenceFragment page = SettingsTest.page(settings, 3);
		page.findPreference("use_advertisement_gender").performClick(page.getPreferenceScreen());
		ListPreference gender = (ListPreference) page.findPreference("advertisement_gender");
		gender.performClick(page.getPreferenceScreen());
		// Idles so the list dialog is built before its item is clicked.
		SettingsTest.idle();
		// Item 1 is Female, as the summary check below confirms.
		shadowOf((AlertDialog) gender.getDialog()).clickOnItem(1);
		SettingsTest.idle();
		assertEquals("Female", String.valueOf(gender.getSummary()));
		// splashAd() and banner() each start a new activity, which reads the saved gender into its
		// request.
		assertEquals(AdRequest.GENDER_FEMALE, requestedGender(splashAd(), "zzoL"));
		assertEquals(AdRequest.GENDER_FEMALE, requestedGender(banner(), "zzoJ"));
	}

	@Test
	public void adsFollowSettingsKeyAndNetwork() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Ads turned off without the ad-free key: the banner still loads; the splash turns ads back on and requests the interstitial.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("advertisement", false).commit();
		assertTrue(banner().isLoading());
		assertTrue(splashAd().isLoading());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("advertisement", false));
		// With the key and ads off: no interstitial and no banner.
		InAppMarketFragmentActivity.getMarketPreference(app).edit().putBoolean("comp", true).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("advertisement", false).commit();
		// With the key and ads off, the splash leaves the interstitial null.
		assertNull(splashAd());
		AdView banner = banner();
		assertEquals(View.GONE, banner.getVisibility());
		assertFalse(banner.isLoading());
		// With the key and ads on: the banner loads. With no network the interstitial is skipped.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("advertisement", true).commit();
		assertTrue(banner().isLoading());
		// A null active network means offline, so the splash requests no interstitial.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(splashAd());
	}

	/** Runs a splash screen on to the main screen; returns the interstitial it requested, or null. */
	private static InterstitialAd splashAd() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		InterstitialAd ad = interstitial(splash);
		// Whether or not an ad was requested, the splash must still go on to the main screen.
		assertEquals(MainActivity.class.getName(), AppDriver.nextStarted(splash).getComponent().getClassName());
		return ad;
	}

	private static AdView banner() {
		return (AdView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.adView);
	}

	@Test
	public void menuReloadsAndExits() throws Exception {
		MainActivity main = AppDriver.startApp();
		shadowOf(main).clickMenuItem(R.id.action_reload_text);
		// Reloading restarts the splash screen and finishes the main screen.
		assertEquals(SplashScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_exit);
		assertTrue(main.isFinishing());
		// Exit finishes the screen without starting another.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
