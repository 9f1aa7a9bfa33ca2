/*
 * Shows a splash screen while a retained SplashScreenFragment loads the question data, and decides
 * whether an interstitial ad follows it. onCreate attaches the fragment and, only on a fresh
 * start, calls buildInterstitialAd, which either sets mSkipAd or starts loading an ad with a
 * SplashAdListener. When loading finishes the fragment calls showAd, which shows the loaded ad or
 * goes straight to MainActivity. Closing the ad also opens MainActivity, and every exit through
 * finish cancels the fragment's load first.
 */
package com.solsavia.randomQuestions;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.solsavia.randomQuestions.inappbilling.InAppMarketFragmentActivity;
import com.solsavia.randomQuestions.settings.DatePreference;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;

public class SplashScreen extends FragmentActivity {
	private static final String TAG = SplashScreen.class.getSimpleName();
	private SplashScreenFragment mSplashScreenFragment;
	private InterstitialAd mInterstitial;
	private boolean mSkipAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.splash_screen_activity);
	    
		// The fragment is retained across recreation, so the tagged instance is reused and its
		// running load is not started twice.
		mSplashScreenFragment = (SplashScreenFragment) getSupportFragmentManager().findFragmentByTag("splash");
		if (mSplashScreenFragment == null) { 
			mSplashScreenFragment = SplashScreenFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mSplashScreenFragment, "splash").commit();
		} else {
			getSupportFragmentManager().beginTransaction().attach(mSplashScreenFragment).commit();
		}
		
		// The ad is only requested on the first creation
		if (savedInstanceState == null) { buildInterstitialAd(); }
    }

	/**
	 * Builds an ad and sets the listeners. If there is no network or the ads
	 * are disabled, the ad is skipped and the splash screen goes directly
	 * to the main activity.
	 */
	public void buildInterstitialAd() {
		// Ad blocking or no network skips the ad outright, leaving mInterstitial null.
		if (RandomQuestions.IS_AD_BLOCK_ENABLED || !RandomQuestions.isNetworkAvailable(this)) {
			mSkipAd = true; 
			return; 
		}
		SharedPreferences result = InAppMarketFragmentActivity.getMarketPreference(this);
		boolean isAdFree = result.getBoolean("comp", false);
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		boolean adEnabled = preference.getBoolean("advertisement", true);
		
		// A purchased ad-free flag ("comp") combined with ads switched off is the only case
		// besides the one above that skips the ad.
		if (isAdFree && !adEnabled) {
			((RandomQuestions) getApplicationContext()).sendGlobalAnalyticEvent(
					new HitBuilders.EventBuilder("Splash Screen", "Ad Free Request").setLabel("App Action").build());
			((RandomQuestions) getApplicationContext()).sendLocalAnalyticEvent(
					new HitBuilders.EventBuilder("Splash Screen", "Ad Free Request").setLabel("App Action").build());
            if (RandomQuestions.DEBUG_LOGGING) { Log.d(TAG, "Ad Free Request"); }
			mSkipAd = true; 
			return; 
		}
		// Ads switched off without the purchase are switched back on, and the method then goes on
		// to load an ad.
		if (!isAdFree && !adEnabled) {
			((RandomQuestions) getApplicationContext()).sendGlobalAnalyticEvent(
					new HitBuilders.EventBuilder("Splash Screen", "Ad Request Without Key").setLabel("App Action").build());
			((RandomQuestions) getApplicationContext()).sendLocalAnalyticEvent(
					new HitBuilders.EventBuilder("Splash Screen", "Ad Request Without Key").setLabel("App Action").build());
            if (RandomQuestions.DEBUG_LOGGING) { Log.d(TAG, "Ad Request Without Key"); }
			preference.edit().putBoolean("advertisement", true).commit();
		}
		
		mInterstitial = new InterstitialAd(this);
		mInterstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		AdRequest.Builder request = new AdRequest.Builder();
		request.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

		if (preference.getBoolean("use_advertisement_gender", false)) {
			// The stored choice is zero-based and one is added for the request: "0" sends 1 and
			// "1" sends 2.
			request.setGender(Integer.parseInt(preference.getString("advertisement_gender", "0")) + 1);
		}

		if (preference.getBoolean("use_advertisement_birthday", false)) {
			request.setBirthday(DatePreference.getDateFor(preference, "advertisement_birthday").getTime());
		}

		// Only this path clears mSkipAd, so showAd can display an ad only after reaching here.
		mSkipAd = false;
		mInterstitial.setAdListener(new SplashAdListener(this));
		
		mInterstitial.loadAd(request.build());
    }
	
	public class SplashAdListener extends AdListener {
		private Activity activity;
		/**
		 * The activity passed in is this SplashScreen, so finishing it runs the overriding finish
		 * below.
		 */
		public SplashAdListener(Activity activity){ this.activity = activity; }
		
	    @Override
	    public void onAdLoaded() {
	    	((RandomQuestions) getApplicationContext()).sendGlobalAnalyticEvent(
	    			new HitBuilders.EventBuilder("Splash Screen", "Ad Loaded").setLabel("App Action").build());
			((RandomQuestions) getApplicationContext()).sendLocalAnalyticEvent(
					new HitBuilders.EventBuilder("Splash Screen", "Ad Loaded").setLabel("App Action").build());
            if (RandomQuestions.DEBUG_LOGGING) { Log.d(TAG, "Ad Loaded"); }
	    }
	  
	    @Override
	    public void onAdFailedToLoad(int errorCode) {
	    	// Maps the error code to a readable reason
	    	String errorReason = "";
	    	// Codes outside these four leave the reason as an empty string in the analytics event.
	    	switch (errorCode) {
	    		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
	    			errorReason = "Internal error";
	    			break;
	    		case AdRequest.ERROR_CODE_INVALID_REQUEST:
	    			errorReason = "Invalid request";
	    			break;
	    		case AdRequest.ERROR_CODE_NETWORK_ERROR:
	    			errorReason = "Network Error";
	    			break;
	    		case AdRequest.ERROR_CODE_NO_FILL:
	    			errorReason = "No fill";
	    			break;
	    	}
	    	
	    	((RandomQuestions) getApplicationContext()).sendGlobalAnalyticEvent(
	    			new HitBuilders.EventBuilder("Splash Screen", "Ad Failed To Load").setLabel("Error").set("Code", errorReason).build());
			((RandomQuestions) getApplicationContext()).sendLocalAnalyticEvent(
					new HitBuilders.EventBuilder("Splash Screen", "Ad Failed To Load").setLabel("Error").set("Code", errorReason).build());
            if (RandomQuestions.DEBUG_LOGGING) { Log.d(TAG, "Error Cannot Load Ad"); }
	    }
	        
	    @Override
	    public void onAdOpened() {
	    	((RandomQuestions) getApplicationContext()).sendGlobalAnalyticEvent(
	    			new HitBuilders.EventBuilder("Splash Screen", "Ad Opened").setLabel("App Actions").build());
	    	((RandomQuestions) getApplicationContext()).sendLocalAnalyticEvent(
	    			new HitBuilders.EventBuilder("Splash Screen", "Ad Opened").setLabel("App Actions").build());
            if (RandomQuestions.DEBUG_LOGGING) { Log.d(TAG, "Ad Opened"); }
	    }
	  
	    @Override
	    public void onAdClosed() { 
	    	// Closes the window and goes to the main activity
	    	activity.finish();
			Intent intent = new Intent(activity, MainActivity.class);
			startActivity(intent);
	    }
	    
	    @Override
	    public void onAdLeftApplication() {} 
	}

	/**
	 * Shows the ad if it was successfully loaded earlier.
	 * Otherwise, it will go directly to the main screen
	 */
	public void showAd() {
		// After recreation buildInterstitialAd is not called again, so mInterstitial is null and
		// this falls to the else branch; an ad still loading also counts as not loaded.
		if (!mSkipAd && mInterstitial != null && mInterstitial.isLoaded()) {
			mInterstitial.show();
    	} else {
    		// Closes the window and goes to the main activity
    		finish();
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
    	}
	}


	@Override
	public void finish() { 
		// Cancelling the fragment's task makes its onCancelled mark "data_loaded" as false if the
		// load was still running; this needs onCreate to have set the fragment.
		mSplashScreenFragment.stopLoading();
		super.finish(); 
	}
}
