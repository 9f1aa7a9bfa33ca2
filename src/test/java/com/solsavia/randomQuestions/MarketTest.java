/*
 * Tests the in-app market screen opened from the main menu and the "comp" record it writes to the
 * market preferences. InAppBillingService.setOwnedForTest decides what the billing side reports as
 * owned. The main screen's banner is checked against both that record and the "advertisement"
 * setting. Each test sets the main and market fields, the latter through openMarket.
 */
package com.solsavia.randomQuestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.solsavia.randomQuestions.inappbilling.InAppMarketFragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the market screen and the ad-free key it records, which the banner follows. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
	private MainActivity main;
	private InAppMarketFragmentActivity market;

	@After
	public void tearDown() {
		// Ownership is set through a static call, so it is reset here to keep a later test from
		// starting with the key owned.
		InAppBillingService.setOwnedForTest("comp", false);
	}

	@Test
	public void marketShowsTheAdFreeKeyNotOwnedAndBuyingAnswersUnpaid() throws Exception {
		main = AppDriver.startApp();
		openMarket();
		// comp() defaults to true, so false here proves the screen wrote a not-owned record.
		assertFalse(comp());
		assertEquals(market.getString(R.string.market_comp_not_owned), status());
		View buy = market.findViewById(R.id.comp_buy);
		assertTrue(buy.isEnabled());

		// Without a paid purchase, buying gives the failure toast, and the record and the status
		// text stay at not owned.
		buy.performClick();
		assertEquals(market.getString(R.string.market_purchase_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(comp());
		assertEquals(market.getString(R.string.market_comp_not_owned), status());
	}

	@Test
	public void ownedKeyHidesTheBannerOnlyWhenAdsAreTurnedOff() throws Exception {
		main = AppDriver.startApp();
		View banner = main.findViewById(R.id.adView);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		shadowOf(main).clickMenuItem(R.id.action_settings); // main follows the ad settings while Settings is open
		// The Settings intent is taken off the queue so that openMarket's getNextStartedActivity
		// returns the market intent.
		shadowOf(main).getNextStartedActivity();
		prefs.edit().putBoolean("advertisement", false).commit();
		assertEquals("no key: the banner stays", View.VISIBLE, banner.getVisibility());

		// Ownership is set before the market opens, so resuming the screen reads it as owned.
		InAppBillingService.setOwnedForTest("comp", true);
		ActivityController<InAppMarketFragmentActivity> screen = openMarket();
		assertTrue(comp());
		assertEquals(market.getString(R.string.market_comp_owned), status());
		assertFalse(market.findViewById(R.id.comp_buy).isEnabled());
		// With the key owned and ads on, the banner still shows. It goes only when both the key is
		// recorded and ads are off, as checked on the next two lines.
		prefs.edit().putBoolean("advertisement", true).commit();
		assertEquals(View.VISIBLE, banner.getVisibility());
		prefs.edit().putBoolean("advertisement", false).commit();
		assertEquals(View.GONE, banner.getVisibility());

		InAppBillingService.setOwnedForTest("comp", false);
		// Pausing and resuming the same market screen makes it read the owned products again,
		// which rewrites the record to false.
		screen.pause().resume();
		assertFalse("the record follows the billing service", comp());
	}

	/** Opens the market from the main screen's menu; resuming it reads the owned products. */
	private ActivityController<InAppMarketFragmentActivity> openMarket() {
		shadowOf(main).clickMenuItem(R.id.action_in_app_market);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(InAppMarketFragmentActivity.class.getName(), intent.getComponent().getClassName());
		// setup().visible() runs the screen through resume, which is where the owned products are
		// read.
		ActivityController<InAppMarketFragmentActivity> controller =
				Robolectric.buildActivity(InAppMarketFragmentActivity.class, intent).setup().visible();
		market = controller.get();
		return controller;
	}

	/** The ad-free key as recorded; a missing record counts as owned here so that it must be written. */
	private boolean comp() {
		return InAppMarketFragmentActivity.getMarketPreference(main).getBoolean("comp", true);
	}

	private String status() {
		return ((TextView) market.findViewById(R.id.comp_status)).getText().toString();
	}
}
