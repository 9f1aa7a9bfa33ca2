/*
 * Acts as the process-wide application object. onCreate reads the debug and analytics switches
 * from the default preferences, creates two analytics trackers and opens the text database; other
 * code reaches the database and the loaded text list through the getters. Every analytic send is
 * gated by ANALYTIC_LOGGING. The static ad and Play services helpers work on the view or activity
 * they are given and keep no state of their own.
 */
package com.solsavia.randomQuestions;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;

import com.solsavia.randomQuestions.data.DatabaseHandler;
import com.solsavia.randomQuestions.data.Text;
import com.solsavia.randomQuestions.inappbilling.InAppMarketFragmentActivity;
import com.solsavia.randomQuestions.settings.DatePreference;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * The application: holds the text database and the loaded texts, sends analytics and sets up
 * the banner ads.
 */
public class RandomQuestions extends Application {

	private static final String TAG = RandomQuestions.class.getSimpleName();

	public static boolean DEBUG_LOGGING;
	public static boolean ANALYTIC_LOGGING;
	public static boolean IS_AD_BLOCK_ENABLED;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	// Made once in onCreate; helplib and aboutlib call the analytic methods by reflection on the
	// running application.
	private static Tracker sGlobalTracker;
	private static Tracker sLocalTracker;

	private DatabaseHandler mTextDatabase;
	/**
	 * Null until setTexts is called; getTexts hands out this same list object.
	 */
	private ArrayList<Text> mTexts;

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		DEBUG_LOGGING = prefs.getBoolean("debug", false);
		// Analytics stay on unless the user has turned the preference off.
		ANALYTIC_LOGGING = prefs.getBoolean("analytics", true);

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		sGlobalTracker = analytics.newTracker("UA-00000000-1");
		sLocalTracker = analytics.newTracker("UA-00000000-2");

		mTextDatabase = new DatabaseHandler(this);
	}

	public DatabaseHandler getTextDatabase() {
		return mTextDatabase;
	}

	public ArrayList<Text> getTexts() {
		return mTexts;
	}

	public void setTexts(ArrayList<Text> texts) {
		mTexts = texts;
	}

	/**
	 * AboutFragmentActivity finds this method and its two siblings with getDeclaredMethod by exact
	 * name and a single Map parameter. Renaming them or changing the parameter type makes those
	 * calls fail with only a printed stack trace.
	 */
	public void sendGlobalAnalyticEvent(Map<String, String> map) {
		if (ANALYTIC_LOGGING) {
			sGlobalTracker.send(map);
		}
	}

	public void sendLocalAnalyticEvent(Map<String, String> map) {
		if (ANALYTIC_LOGGING) {
			sLocalTracker.send(map);
		}
	}

	/**
	 * Social hits go to both trackers, unlike the other two event methods.
	 */
	public void sendSocialAnalyticEvent(Map<String, String> map) {
		if (ANALYTIC_LOGGING) {
			sGlobalTracker.send(map);
			sLocalTracker.send(map);
		}
	}

	/**
	 * The screen name is set on each tracker before its screen-view hit, because the hit carries
	 * the tracker's current screen name.
	 */
	public void setScreenView(String name) {
		if (ANALYTIC_LOGGING) {
			sGlobalTracker.setScreenName(name);
			sGlobalTracker.send(new HitBuilders.ScreenViewBuilder().build());
			sLocalTracker.setScreenName(name);
			sLocalTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	/**
	 * Hides the banner when the ad-free key is bought and ads are turned off; otherwise shows it
	 * and loads an ad built from the ad settings.
	 */
	public static void initAds(AdView adView, Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean isAdFree = InAppMarketFragmentActivity.getMarketPreference(activity)
				.getBoolean("comp", false);

		// Ads are hidden only when both conditions hold: the upgrade is owned, and the
		// advertisement preference (default on) has been switched off. An owner who leaves it on
		// still sees ads.
		if (isAdFree && !prefs.getBoolean("advertisement", true)) {
			adView.setVisibility(View.GONE);
			return;
		}

		adView.setVisibility(View.VISIBLE);

		AdRequest.Builder request = new AdRequest.Builder();
		request.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

		if (prefs.getBoolean("use_advertisement_gender", false)) {
			// The stored choice is shifted by one, so a stored 0 becomes gender 1 and a stored 1
			// becomes 2.
			request.setGender(Integer.parseInt(prefs.getString("advertisement_gender", "0")) + 1);
		}

		if (prefs.getBoolean("use_advertisement_birthday", false)) {
			// With no stored or readable birthday, getDateFor falls back to today.
			request.setBirthday(DatePreference.getDateFor(prefs, "advertisement_birthday").getTime());
		}

		adView.loadAd(request.build());
	}

	public static void resumeAd(AdView adView) {
		adView.resume();
	}

	public static void pauseAd(AdView adView) {
		adView.pause();
	}

	public static void endAd(AdView adView) {
		adView.destroy();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();

		// No active network gives a null info, which counts as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * Shows Google Play services' own error dialog when the services are missing or out of date
	 * and the user can fix that.
	 */
	public static void checkPlayServices(Activity activity) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

		// A missing or outdated service that the user cannot fix shows nothing.
		if (resultCode != ConnectionResult.SUCCESS
				&& GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
			GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
					PLAY_SERVICES_RESOLUTION_REQUEST).show();
		}
	}
}
