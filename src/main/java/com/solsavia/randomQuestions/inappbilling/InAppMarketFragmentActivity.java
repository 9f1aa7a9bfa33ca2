package com.solsavia.randomQuestions.inappbilling;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.InAppBillingService;
import com.solsavia.randomQuestions.R;

/**
 * The market: shows whether the ad-free upgrade is owned and lets the user buy it. The purchase
 * record kept in the market preference follows what the billing service answers.
 */
public class InAppMarketFragmentActivity extends ActionBarActivity implements OnClickListener {

	private static final String TAG = InAppMarketFragmentActivity.class.getSimpleName();

	/** The ad-free upgrade's sku, also its key in the market preference */
	private static final String SKU_AD_FREE = "comp";

	private ImageView mCompIcon;
	private TextView mCompStatus;
	private Button mCompBuy;

	/**
	 * The app's purchase record: each product's sku holds whether it is owned.
	 */
	public static SharedPreferences getMarketPreference(Context context) {
		// This file is private to the app, and initAds reads the same file.
		return context.getSharedPreferences("market", Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.in_app_market_activity);

		mCompIcon = (ImageView) findViewById(R.id.comp_icon);
		mCompStatus = (TextView) findViewById(R.id.comp_status);
		mCompBuy = (Button) findViewById(R.id.comp_buy);

		mCompBuy.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The screen refreshes on every resume, so a purchase made elsewhere shows on return.
		refresh();
	}

	/**
	 * Asks the billing service for the owned products, records the ad-free upgrade and shows it.
	 */
	public void refresh() {
		// The record is overwritten with the service's answer every time, so losing ownership is
		// recorded too.
		boolean owned = InAppBillingService.getOwnedProducts().contains(SKU_AD_FREE);

		// commit updates the preference immediately, so initAds sees the new value right after.
		getMarketPreference(this).edit().putBoolean(SKU_AD_FREE, owned).commit();

		mCompIcon.setImageResource(owned ? R.drawable.ic_action_purchased
				: R.drawable.ic_action_not_purchased);
		mCompStatus.setText(owned ? R.string.market_comp_owned : R.string.market_comp_not_owned);
		// Buy is disabled once the upgrade is owned, so a second purchase cannot start here.
		mCompBuy.setEnabled(!owned);
	}

	/**
	 * Buys the ad-free upgrade. Only the billing service's answer changes the record.
	 */
	@Override
	public void onClick(View v) {
		if (InAppBillingService.purchase(SKU_AD_FREE) != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			Toast.makeText(this, R.string.market_purchase_failed, Toast.LENGTH_SHORT).show();
		}

		// The screen refreshes whether or not the purchase succeeded, so it always shows the
		// service's answer.
		refresh();
	}
}
