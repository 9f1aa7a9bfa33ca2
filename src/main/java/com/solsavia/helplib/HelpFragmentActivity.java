/*
 * Shows a help screen whose settings, page texts and page ids arrive as extras on the launching
 * Intent; onCreate copies them into static fields and member lists before building the pager. The
 * help pages are shown in a ViewPager with a circle indicator. The FAQ fragment goes into a side
 * frame when the layout has content_frame, and otherwise becomes the pager's last page. Menu
 * actions are reported to analytics methods looked up by reflection on the Application. The
 * contact action opens an email chooser whose body is built by getDeviceInfoForSupportEmail.
 */
package com.solsavia.helplib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public class HelpFragmentActivity extends ActionBarActivity {
	
	private static final String TAG = HelpFragmentActivity.class.getSimpleName();
	
	/**
	 * These statics are reassigned from the Intent on every onCreate, so other code reading them
	 * sees the values of the latest launch. Before any launch they hold the language defaults,
	 * false or null.
	 */
	public static boolean DEBUG_LOGGING;
	public static String SERVER_DATA_PATH;
	public static String APP_NAME;
	public static String APP_THEME_COLOR;
	public static boolean ANALYTIC_LOGGING;
	
	private PageIndicator mIndicator;
	private ViewPager mPager;
	private HelpAppFaqFragment mFaqFragment;
	private HelpFragmentAdapter mAdapter;
	
	/**
	 * The adapter indexes these lists by page position, so mContentIds and mTitleText must be at
	 * least as long as mContentText. getCount calls size() on mContentText, so that extra must be
	 * present.
	 */
	private ArrayList<String> mContentText;
	private ArrayList<String> mTitleText;
	private ArrayList<String> mContentIds;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_fragment_activity);
		
		DEBUG_LOGGING = getIntent().getBooleanExtra("debug", false);
		SERVER_DATA_PATH = getIntent().getStringExtra("server_data_path");
		APP_NAME = getIntent().getStringExtra("app_name");
		APP_THEME_COLOR = getIntent().getStringExtra("theme_color");
		ANALYTIC_LOGGING = getIntent().getBooleanExtra("analytics", true);
		// These lists are read before the adapter is created, because the adapter's first calls
		// already use them.
		mContentText = getIntent().getStringArrayListExtra("titles_titles");
		mTitleText = getIntent().getStringArrayListExtra("content_titles");
		mContentIds = getIntent().getStringArrayListExtra("content_ids");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// content_frame exists only in layouts with a side frame. Looking the fragment up by tag
		// first reuses the one the FragmentManager restores after recreation, instead of adding a
		// second.
		if (findViewById(R.id.content_frame) != null) {
			mFaqFragment = (HelpAppFaqFragment) getSupportFragmentManager().findFragmentByTag("help_faq");
			if (mFaqFragment == null) {
				mFaqFragment = HelpAppFaqFragment.newInstance();
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mFaqFragment, "help_faq").commit();
			}
		}
		
		// The adapter constructor checks content_frame again and creates the FAQ fragment for the
		// pager when the frame is absent.
		mAdapter = new HelpFragmentAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		// Ten pages on each side of the current one are kept alive, so paging between help pages
		// does not rebuild them.
		mPager.setOffscreenPageLimit(10);
		mPager.setAdapter(mAdapter);
		mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
	}
	
	public void sendLocalAnalyticEvent(Map<String, String> map){
		// The call is made by reflection on the running Application object, as the library does not
		// know the application's class. If the class has no matching declared method, the exception
		// is caught and only printed.
		Class paramTypes[] = {Map.class};
		
		try{
			Class cls = getApplication().getClass();
			Method method = cls.getDeclaredMethod("sendLocalAnalyticEvent",paramTypes);
			method.invoke(getApplication(), map);
		} catch (Exception e)	{
			e.printStackTrace();
		}
	}
	
	/**
	 * Works the same way as sendLocalAnalyticEvent, but invokes the Application's
	 * sendGlobalAnalyticEvent.
	 */
	public void sendGlobalAnalyticEvent(Map<String, String> map){
		Class paramTypes[] = {Map.class};
		
		try{
			Class cls = getApplication().getClass();
			Method method = cls.getDeclaredMethod("sendGlobalAnalyticEvent",paramTypes);
			method.invoke(getApplication(), map);
		} catch (Exception e)	{
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the two event methods, a missing method or a failed call is ignored silently here.
	 */
	public void setScreenView(String name){
		Class paramTypes[] = {String.class};
		
		try{
			Class cls = getApplication().getClass();
			Method method = cls.getDeclaredMethod("setScreenView",paramTypes);
			method.invoke(getApplication(), name);
		} catch (Exception e)	{
			// Ignore
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning from the background counts as another view of the
		// page.
		setScreenView("Help Page");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selection is reported to both trackers before it is handled, Up included. The
		// event map has category "Help", the item title as action and the label "Menu Action".
		sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Help", item.getTitle().toString()).setLabel("Menu Action").build());
		sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Help", item.getTitle().toString()).setLabel("Menu Action").build());
		if(DEBUG_LOGGING) Log.d(TAG, "Menu Action: "+item.getTitle().toString());

		// Stays true for every item handled here; only items not matched below go to super.
		boolean returnVal = true;
		
		if(item.getItemId() == android.R.id.home){
			finish();
		} else if(item.getItemId() == R.id.action_contact){
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,  new String[] {"support@helpdesk.example"}); 
			// The subject joins the app name and a string resource, for example "Quiz Support"
			// when APP_NAME is "Quiz". A missing app_name extra makes the text start with "null".
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, APP_NAME+ " " + getString(R.string.help_support));  
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getDeviceInfoForSupportEmail(this));  
			// If no app can handle the chooser intent, the failure is reported to analytics and
			// shown as a toast instead of crashing.
			try  {
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			}  catch  (ActivityNotFoundException e)   {
				if(DEBUG_LOGGING) Log.e(TAG, "No Email Client");
				
				sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Help", "No Email Client Installed").setLabel("Error").build());
				sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Help", "No Email Client Installed").setLabel("Error").build());
				
				Toast.makeText(this, R.string.help_prompt_no_email_clients, Toast.LENGTH_SHORT).show();
			}
		} else if(item.getItemId() == R.id.action_youtube){
			Toast.makeText(this, R.string.help_youtube_coming_soon, Toast.LENGTH_SHORT).show();
		} else if(item.getItemId() == R.id.action_faq){
			// Targets the last page of the adapter, the FAQ when the pager holds it.
			mPager.setCurrentItem(mAdapter.getCount()-1);
		} else {
			returnVal = super.onOptionsItemSelected(item);
		}

		return returnVal;
	}

	public class HelpFragmentAdapter extends FragmentPagerAdapter {
		public HelpFragmentAdapter(FragmentManager fm) {
			super(fm);

			// Without a side frame the FAQ is shown as the last pager page
			if (findViewById(R.id.content_frame) == null) {
				mFaqFragment = HelpAppFaqFragment.newInstance();
			}
		}

		@Override
		public Fragment getItem(int position) {
			// With three content pages and no side frame, getCount is 4: positions 0 to 2 give
			// HelpPageFragment instances and position 3 gives the FAQ.
			if (position == mContentText.size() && findViewById(R.id.content_frame) == null) {
				return mFaqFragment;
			}
			else {
				return HelpPageFragment.newInstance(mContentText.get(position), mContentIds.get(position));
			}
		}

		@Override
		public int getCount() {
			// The extra page exists only when the FAQ cannot sit in the side frame.
			if (findViewById(R.id.content_frame) == null) {
				return mContentText.size() + 1;
			}
			else {
				return mContentText.size();
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// This position is reached only without a side frame, because otherwise getCount stops
			// one page earlier.
			if (position == mContentText.size()) {
				return getString(R.string.help_faq);
			}
			else {
				return mTitleText.get(position);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Static, so any Context can build the support email body. Seven blank lines come before the
	 * separator and the device fields, one per line. If the package lookup fails, the Version line
	 * is left out.
	 */
	public static String getDeviceInfoForSupportEmail(Context context) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("\n");
		builder.append("\n");
		builder.append("\n");
		builder.append("\n");
		builder.append("\n");
		builder.append("\n");
		builder.append("\n");
		builder.append("======================");
		builder.append("\n");
		builder.append("IsTablet: "+ context.getResources().getBoolean(R.bool.isTablet) +"\n");
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			builder.append("Version: "+ pInfo.versionName +"\n");
		}
		catch (PackageManager.NameNotFoundException e) {
			if(DEBUG_LOGGING) Log.e(TAG, "", e);
		}
		builder.append("OS Version: "+ System.getProperty("os.version") + "\n");
		builder.append("Device: "+ Build.DEVICE + "\n");
		builder.append("Model: "+ Build.MODEL + "\n");
		builder.append("Brand: "+ Build.BRAND +"\n");
		builder.append("Display: "+ Build.DISPLAY +"\n");
		builder.append("Hardware: "+ Build.HARDWARE + "\n");
		builder.append("Manufacturer: "+ Build.MANUFACTURER + "\n");
		builder.append("ID: "+ Build.ID +"\n");
		builder.append("Serial: "+ Build.SERIAL + "\n");
		builder.append("User: "+ Build.USER + "\n");
		builder.append("Host: "+ Build.HOST + "\n");
		builder.append("Product: "+ Build.PRODUCT + "\n");
		// SDK_INT is the numeric API level, and this last line has no trailing newline.
		builder.append("Version Release: "+ Build.VERSION.SDK_INT);
		
		return builder.toString();
	}
}
