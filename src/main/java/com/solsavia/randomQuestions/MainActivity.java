/*
 * Shows the loaded question texts one per page in a swipeable pager, with an action-bar label
 * giving the current text's number and a search box. On a fresh start the texts come from a
 * background database load; on recreation they come from the list the application holds. Either
 * path ends in refresh, which orders the list (shuffled or sorted, by preference), builds a new
 * adapter and picks the start page. Swipes, arrow buttons, shakes and the number dialog all move
 * the pager, and each page change updates the favourite star and stores that text's number.
 * Preference changes are only watched while the settings screen is open, and those that need a
 * rebuild take effect on the next onStart.
 */
package com.solsavia.randomQuestions;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar.LayoutParams;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnCloseListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavia.aboutlib.AboutFragmentActivity;
import com.solsavia.helplib.HelpFragmentActivity;
import com.solsavia.randomQuestions.ShakeListener.OnShakeListener;
import com.solsavia.randomQuestions.data.DatabaseHandler;
import com.solsavia.randomQuestions.data.Text;
import com.solsavia.randomQuestions.inappbilling.InAppMarketFragmentActivity;
import com.solsavia.randomQuestions.settings.Settings;
import com.google.android.gms.ads.AdView;
import com.tjeannin.apprate.AppRate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class MainActivity extends ActionBarActivity implements
		SearchView.OnQueryTextListener, OnClickListener, OnCloseListener,
		OnPageChangeListener, OnShakeListener, TextToSpeech.OnInitListener {

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Three panes, of which refresh and the loading task make exactly one visible: error, pager
	 * content or loading.
	 */
	private LinearLayout mErrorLayout;
	private LinearLayout mContentLayout;
	private LinearLayout mLoadingLayout;

	private TextView mErrorText;
	private TextView mTextCount;

	private SearchView mSearchView;
	private DatabaseHandler mTextDatabase;

	private ArrayList<Text> mTexts;

	private ImageView mErrorImage;

	private LinearLayout mButtonHolder;

	/**
	 * Null until shaking is first enabled; a new listener is built on each resume while the
	 * preference is on and released in onPause.
	 */
	private ShakeListener mShake;

	/**
	 * Set when random order or text size changes in settings; onStart clears it and rebuilds the
	 * pager once.
	 */
	private boolean refresh;

	public TextToSpeech mTts;
	/**
	 * Defaults to false and is only set by onInit, so speech requested before the engine reports
	 * ready shows the unsupported toast.
	 */
	private boolean mTtsSupported;

	/**
	 * Request code for the settings screen; its result unregisters the preference listener.
	 */
	private static final int SETTINGS_RESULT = 10;

	private TextFragmentAdapter mAdapter;
	private ViewPager mPager;

	/**
	 * Favourite menu item, null until the options menu is created, which is why each star update
	 * checks it first.
	 */
	private MenuItem mFav;
	private AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_fragment_activity);

		mErrorLayout = (LinearLayout) findViewById(R.id.error_container);
		mContentLayout = (LinearLayout) findViewById(R.id.content_container);
		mLoadingLayout = (LinearLayout) findViewById(R.id.loading_container);

		mErrorText = (TextView) findViewById(R.id.error_text);
		mErrorImage = (ImageView) findViewById(R.id.error_image);

		mButtonHolder = (LinearLayout) findViewById(R.id.button_holder);

		// Shared database handle from the application, opened and closed by the two background
		// tasks.
		mTextDatabase = ((RandomQuestions) getApplication()).getTextDatabase();

		initActionLayout(savedInstanceState);

		mAdView = (AdView) findViewById(R.id.adView);
		RandomQuestions.initAds(mAdView, this);

		// The engine binds asynchronously and reports readiness through onInit on this activity.
		mTts = new TextToSpeech(this, this);

		// Restores the collapsed or expanded search state stored in onSaveInstanceState.
		if (savedInstanceState != null) {
			mSearchView.setIconified(savedInstanceState.getBoolean("search"));
		}

		// The database is loaded on a fresh start, or when the process was killed and the
		// application holds no list. On recreation the list it holds is reused, which avoids a
		// second load.
		if (savedInstanceState == null || ((RandomQuestions) getApplication()).getTexts() == null) {
			new GetAllQuestions().execute();
		} else {
			mTexts = ((RandomQuestions) getApplication()).getTexts();

			// Passing -1 lets refresh pick the start page from the ordering preference.
			refresh(-1);
		}
	}

	public void initShakeListener() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Off by default, so no sensor listener is registered unless the user turns shaking on.
		if (prefs.getBoolean("shake", false)) {
			mShake = new ShakeListener(
					(SensorManager) getSystemService(SENSOR_SERVICE));
			mShake.setOnShakeListener(this);
			mShake.initListener();
		}
	}

	public void textToSpeech(String text) {
		if (mTtsSupported) {
			// QUEUE_FLUSH drops any speech still playing, so only the newest text is heard.
			mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		} else {
			Toast.makeText(this,
					getString(R.string.text_to_speech_not_support),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * For example, on a screen with density 2.0, 16 dip gives 32 pixels; any fraction is
	 * truncated.
	 */
	public int convertDipToPixels(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip, getResources().getDisplayMetrics());
	}

	public void initActionLayout(Bundle savedInstanceState) {
		// Built with the action bar's themed context so the search field matches the bar's
		// styling.
		mSearchView = new SearchView(getSupportActionBar().getThemedContext());
		mSearchView.setQueryHint(getString(R.string.search_for_text));
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnSearchClickListener(this);
		mSearchView.setVisibility(View.VISIBLE);
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setOnCloseListener(this);

		LinearLayout layout = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.text_count, null);

		mTextCount = (TextView) layout.findViewById(R.id.count_text);
		mTextCount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSelectIndexDialog();
			}
		});

		// Added after the count label, so the search view sits to its right in the custom layout.
		layout.addView(mSearchView);

		// Aligns the custom view to the right of the action bar, centred vertically.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);

		getSupportActionBar().setCustomView(layout, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
	}

	public void showSelectIndexDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		LinearLayout title = (LinearLayout) getLayoutInflater().inflate(
				R.layout.custom_dialog_title, null);
		((TextView) title.findViewById(R.id.title))
				.setText(getString(R.string.scroll_to));
		((ImageView) title.findViewById(R.id.icon))
				.setImageResource(R.drawable.ic_launcher);

		alert.setCustomTitle(title);

		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.scroll_to_dialog, null);
		final EditText inputIndex = (EditText) layout
				.findViewById(R.id.index_input);

		alert.setView(layout);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// Typing 3 gives index 2, accepted only when at least three texts are loaded;
					// 0, too-large numbers and non-numeric input (swallowed by the catch) just
					// close the dialog.
					int index = Integer.parseInt(inputIndex.getText()
							.toString()) - 1;

					if (index > -1 && index < mTexts.size()) {
						refresh(index);
					}
				} catch (Exception ex) {
				}

				dialog.dismiss();
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	}

	@Override
	public void onBackPressed() {
		// The first back press collapses an open search and clears its query; only a press with
		// search collapsed leaves the activity.
		if (!mSearchView.isIconified()) {
			mSearchView.setQuery("", false);
			mSearchView.setIconified(true);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Index is a position in mTexts, or -1 to choose one. In random mode a non-negative index is
	 * the 0-based form of a text number: 6 finds the text whose index is 7 after the shuffle, and
	 * -1 means the first item. In sorted mode -1 falls back to the text number stored in the
	 * "ran_index" preference, whose position is that number less one once sorted, and any other
	 * value is used as a position as it stands.
	 */
	public void refresh(int index) {
		// A null list means loading failed, so the error pane is shown and the method returns
		// early; an empty list reaches the final else, which shows the same error.
		if (mTexts == null || !mTexts.isEmpty()) {
			if (mTexts == null) {
				mErrorLayout.setVisibility(View.VISIBLE);
				mContentLayout.setVisibility(View.GONE);
				mLoadingLayout.setVisibility(View.GONE);

				mErrorText.setText(getString(R.string.unable_to_load_texts));
				mErrorImage.setImageResource(R.drawable.ic_error);

				mTextCount.setVisibility(View.GONE);

				if (mFav != null) {
					mFav.setIcon(R.drawable.ic_star_unpressed);
				}

				return;
			}

			mTextCount.setVisibility(View.VISIBLE);

			mErrorLayout.setVisibility(View.GONE);
			mContentLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);

			// A new adapter on each call makes the pager drop pages built for the previous order.
			mAdapter = new TextFragmentAdapter(getSupportFragmentManager());

			mPager = (ViewPager) findViewById(R.id.pager);
			// Keeps up to five pages on each side of the current one alive, so short swipes reuse
			// built fragments.
			mPager.setOffscreenPageLimit(5);
			mPager.setOnPageChangeListener(this);

			// Reapplies the arrow-button preference, since refresh also runs after settings
			// change.
			initButtonHolder();

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			// Random order is the default when the preference has never been set.
			if (prefs.getBoolean("random", true)) {
				Collections.shuffle(mTexts);
			} else {
				Collections.sort(mTexts);
			}

			if (!prefs.getBoolean("random", true)) {
				if (index == -1) {
					// With no saved number the default of 1 gives position 0, the first sorted
					// text.
					index = prefs.getInt("ran_index", 1) - 1;
				}
			} else {
				if (index != -1) {
					// Example: index 6 searches for the text numbered 7 and replaces index with
					// that text's position in the shuffled list.
					for (int i = 0; i < mTexts.size(); ++i) {
						if (mTexts.get(i).index == (index + 1)) {
							index = i;
							break;
						}
					}
				} else {
					index = 0;
				}
			}

			// This runs after the reorder so the pager sees the final order before the current
			// item is set: a pager already laid out builds its pages as soon as it gets an adapter.
			mPager.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();

			// The label shows the text's own number, not its pager position.
			mTextCount.setText("#" + (mTexts.get(index).index));

			mPager.setCurrentItem(index);

			// The star is set here directly rather than left to onPageSelected.
			if (mTexts.get(index).inFavs) {
				setInFav();
			} else {
				setNotInFav();
			}

		} else {
			mErrorLayout.setVisibility(View.VISIBLE);
			mContentLayout.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.GONE);

			mErrorText.setText(getString(R.string.unable_to_load_texts));
			mErrorImage.setImageResource(R.drawable.ic_error);

			mTextCount.setVisibility(View.GONE);

			if (mFav != null) {
				mFav.setIcon(R.drawable.ic_star_unpressed);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Starts the splash screen and falls through into the exit case, so this activity finishes
		// behind it.
		case R.id.action_reload_text:
			startActivity(new Intent(this, SplashScreen.class));
		case R.id.action_exit:
			finish();
			break;
		case R.id.action_share:
			if (mTexts != null && !mTexts.isEmpty()) {
				// The pager position indexes mTexts directly because the adapter's pages follow
				// the list order.
				share(mTexts.get(mPager.getCurrentItem()));
			}
			break;
		case R.id.action_copy:
			if (mTexts != null && !mTexts.isEmpty()) {
				copy(mTexts.get(mPager.getCurrentItem()));
			}
			break;
		case R.id.action_fav:
			if (mTexts != null && !mTexts.isEmpty()) {
				// Flips the flag in memory first so the star updates at once; UpdateText then
				// writes the same object to the database in the background.
				mTexts.get(mPager.getCurrentItem()).inFavs = !mTexts.get(
						mPager.getCurrentItem()).inFavs;
				new UpdateText().execute(mTexts.get(mPager.getCurrentItem()));

				if (mTexts.get(mPager.getCurrentItem()).inFavs) {
					setInFav();
				} else {
					setNotInFav();
				}
			}
			break;
		case R.id.action_saved_activity:
			startActivity(new Intent(this, SavedTextActivity.class));
			break;
		case R.id.action_settings:
			// Registered only for the settings visit; onActivityResult unregisters it when that
			// screen returns.
			PreferenceManager.getDefaultSharedPreferences(this)
					.registerOnSharedPreferenceChangeListener(
							mOnSharedPreferenceChangeListener);

			startActivityForResult(new Intent(this, Settings.class),
					SETTINGS_RESULT);
			break;
		case R.id.action_in_app_market:
			startActivity(new Intent(this, InAppMarketFragmentActivity.class));
			break;
		case R.id.action_about:
			// The about and help screens both get the same debug flag, server path, theme colour
			// and app name extras.
			Intent about = new Intent(this, AboutFragmentActivity.class);

			about.putExtra("debug", RandomQuestions.DEBUG_LOGGING);

			about.putExtra("server_data_path",
					"http://appserver.example/mad/android/random_questions");

			about.putExtra("theme_color", getResources().getColor(
					R.color.app_theme_color));
			about.putExtra("app_name", getString(R.string.app_name));

			about.putExtra("download_icon", R.drawable.ic_download);
			about.putExtra("email_icon", R.drawable.ic_email);
			about.putExtra("web_icon", R.drawable.ic_website);
			about.putExtra("menu_icon", R.drawable.ic_license_link);

			startActivity(about);
			break;
		case R.id.action_help:
			Intent help = new Intent(this, HelpFragmentActivity.class);

			help.putExtra("debug", RandomQuestions.DEBUG_LOGGING);

			help.putExtra("server_data_path",
					"http://appserver.example/mad/android/random_questions");

			help.putExtra("theme_color", getResources().getColor(
					R.color.app_theme_color));
			help.putExtra("app_name", getString(R.string.app_name));

			ArrayList<String> titles = new ArrayList<String>();
			ArrayList<String> contentText = new ArrayList<String>();
			ArrayList<String> content = new ArrayList<String>();

			// Tablets get the tab-page texts and images, phones the phone-page ones; both use four
			// pages with the same title keys.
			if (getResources().getBoolean(R.bool.isTablet)) {
				titles.add("help_title_1");
				titles.add("help_title_2");
				titles.add("help_title_3");
				titles.add("help_title_4");
								
				contentText.add(getString(R.string.help_tab_page_1));
				contentText.add(getString(R.string.help_tab_page_2));
				contentText.add(getString(R.string.help_tab_page_3));
				contentText.add(getString(R.string.help_tab_page_4));
				
				content.add("help_tab_page_1.png");
				content.add("help_tab_page_2.png");
				content.add("help_tab_page_3.png");
				content.add("help_tab_page_4.png");
			} else {
				titles.add("help_title_1");
				titles.add("help_title_2");
				titles.add("help_title_3");
				titles.add("help_title_4");
											
				contentText.add(getString(R.string.help_screen_1));
				contentText.add(getString(R.string.help_screen_2));
				contentText.add(getString(R.string.help_screen_3));			
				contentText.add(getString(R.string.help_screen_4));
				
				content.add("help_phone_page_1.png");
				content.add("help_phone_page_2.png");
				content.add("help_phone_page_3.png");
				content.add("help_phone_page_4.png");
			}

			// The three lists are parallel: position n in each describes help page n.
			help.putExtra("content_titles", titles);
			help.putExtra("titles_titles", contentText);
			help.putExtra("content_ids", content);

			startActivity(help);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	public void initButtonHolder() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Hidden by default; click listeners are only attached when the buttons are shown.
		mButtonHolder.setVisibility(prefs.getBoolean("show_buttons", false) ? View.VISIBLE
				: View.GONE);

		if (prefs.getBoolean("show_buttons", false)) {
			findViewById(R.id.left_arrow).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Wraps backward: with 10 texts, left from position 0 goes to position
							// 9.
							int item = mPager.getCurrentItem() - 1;

							if (item < 0) {
								item = mTexts.size() - 1;
							}

							mPager.setCurrentItem(item);
						}
					});
			findViewById(R.id.right_arrow).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Wraps forward: from the last position back to 0.
							int item = mPager.getCurrentItem() + 1;

							if (item >= mTexts.size()) {
								item = 0;
							}

							mPager.setCurrentItem(item);
						}
					});
		}

	}

	@Override
	protected void onResume() {
		if (mAdView != null) {
			RandomQuestions.resumeAd(mAdView);
		}

		RandomQuestions.checkPlayServices(this);

		// Registers the shake sensor again on each resume, paired with dismissListener in onPause.
		initShakeListener();

		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mAdView != null) {
			RandomQuestions.pauseAd(mAdView);
		}

		if (mShake != null) {
			mShake.dismissListener();
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			RandomQuestions.endAd(mAdView);
		}

		// stop ends any current speech before shutdown releases the engine.
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}

		super.onDestroy();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// SearchActivity receives the query and the whole list in its current order.
		Intent intent = new Intent(this, SearchActivity.class);

		intent.putExtra("search_query", query);
		intent.putExtra("texts", mTexts);

		startActivity(intent);
		// Returning false lets the SearchView carry on with its default submit handling.
		return false;
	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelableArrayList("mTexts", mTexts);
		// The iconified flag is read back in onCreate to restore the search view.
		outState.putBoolean("search", mSearchView.isIconified());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);

		mFav = menu.findItem(R.id.action_fav);

		return super.onCreateOptionsMenu(menu);
	}

	public void setInFav() {
		if (mFav != null) {
			mFav.setIcon(R.drawable.ic_star_pressed);
		}
	}

	public void setNotInFav() {
		if (mFav != null) {
			mFav.setIcon(R.drawable.ic_star_unpressed);
		}
	}

	private class GetAllQuestions extends
			AsyncTask<Void, Integer, ArrayList<Text>> {

		@Override
		protected ArrayList<Text> doInBackground(Void... params) {
			// Opens the shared handle only if it is closed, and closes it again once the rows are
			// read.
			if (!mTextDatabase.isOpen()) {
				mTextDatabase.open();
			}

			ArrayList<Text> textList = mTextDatabase.getAllTexts();

			mTextDatabase.close();

			return textList;
		}

		@Override
		protected void onPostExecute(ArrayList<Text> result) {
			((RandomQuestions) getApplication()).setTexts((ArrayList<Text>) result
					.clone());

			// mTexts comes from the application's getter rather than from result, the same path
			// onCreate takes on recreation.
			mTexts = ((RandomQuestions) getApplication()).getTexts();

			refresh(-1);
		}

		@Override
		protected void onPreExecute() {
			// The star is reset and only the loading pane is shown while the query runs.
			if (mFav != null) {
				mFav.setIcon(R.drawable.ic_star_unpressed);
			}

			mErrorLayout.setVisibility(View.GONE);
			mContentLayout.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.VISIBLE);
		}
	}

	private class UpdateText extends AsyncTask<Text, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Text... params) {
			if (!mTextDatabase.isOpen()) {
				mTextDatabase.open();
			}

			// Success means exactly one row was updated.
			boolean update = mTextDatabase.updateText(params[0]) == 1;

			mTextDatabase.close();

			return update;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null) {
				result.booleanValue();
			}
		}

		@Override
		protected void onPreExecute() {
		}
	}

	public void share(Text text) {
		startActivity(Intent.createChooser(generateShareIntent(text),
				"Select..."));
	}

	public Intent generateShareIntent(Text text) {
		String share = "";

		share += "Question: ";
		share += text.text;

		// The promotional footer is added unless the user turned off support_development, which
		// defaults to on.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"support_development", true)) {
			share += "\n\n\n\n\nFound with Random Questions on Android:\nhttps://market.android.com/details?id=com.solsavia.randomQuestions&feature=search_result";
		}

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		i.putExtra(Intent.EXTRA_TEXT, share);

		return i;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void copy(Text text) {
		// API level 11 and later use the ClipData clipboard; older releases use the text-only
		// clipboard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

			ClipData clip = ClipData.newPlainText("label", text.text);
			clipboard.setPrimaryClip(clip);
		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

			clipboard.setText(text.text);
		}

		Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Runs on every page change, whether from a swipe, an arrow, a shake or setCurrentItem. It
	 * syncs the star and the label and stores the text number in ran_index, which sorted mode
	 * reads back in refresh(-1).
	 */
	@Override
	public void onPageSelected(int index) {
		if (mTexts.get(index).inFavs) {
			setInFav();
		} else {
			setNotInFav();
		}

		mTextCount.setText("#" + (mTexts.get(index).index));

		Editor prefs = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();

		// commit writes the value synchronously before returning.
		prefs.putInt("ran_index", mTexts.get(index).index).commit();
	}

	@Override
	public void onShake() {
		// Nothing to page through while loading or when no texts were loaded.
		if (mPager == null || mTexts == null || mTexts.isEmpty()) {
			return;
		}
		// Same forward wrap as the right arrow: past the last text goes back to position 0.
		int item = mPager.getCurrentItem() + 1;
		if (item >= mTexts.size()) {
			item = 0;
		}
		mPager.setCurrentItem(item);
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// Speech uses the device's default locale; missing data or an unsupported language
			// marks speech as unavailable.
			int result = mTts.setLanguage(Locale.getDefault());
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				// Language data is missing or the language is not supported.
				mTtsSupported = false;
			} else {
				mTtsSupported = true;
			}
		} else {
			mTtsSupported = false;
		}
	}

	/**
	 * The TextFragment's adapter.
	 */
	public class TextFragmentAdapter extends FragmentStatePagerAdapter {
		public TextFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public Fragment getItem(int index) {
			// Each page gets a fresh fragment for the text now at that position.
			return TextFragment.newInstance(mTexts.get(index));
		}

		@Override
		public int getCount() {
			// The size is read live, so the count follows mTexts after each refresh.
			return mTexts.size();
		}

		@Override
		public CharSequence getPageTitle(int index) {
			return "" + mTexts.get(index).index;
		}
	}

	public SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			// Ad-related keys rerun ad setup at once when the ad view exists.
			if (key.equals("advertisement")
					|| key.equals("advertisement_birthday")
					|| key.equals("advertisement_gender")
					|| key.equals("use_advertisement_birthday")) {
				if (mAdView != null) {
					RandomQuestions.initAds(mAdView, MainActivity.this);
				}
			} else if (key.equals("debug")) {
				RandomQuestions.DEBUG_LOGGING = sharedPreferences
						.getBoolean("debug", false);
			} else if (key.equals("show_buttons")) {
				// Button visibility is applied immediately, without waiting for a rebuild.
				initButtonHolder();
			} else if (key.equals("random") || key.equals("text_size")) {
				// Order and text size changes are deferred to onStart, which rebuilds the pager
				// once.
				refresh = true;
			} else if (key.equals("analytics")) {
				RandomQuestions.ANALYTIC_LOGGING = sharedPreferences.getBoolean("analytics",
						true);
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		
		((RandomQuestions) getApplication()).setScreenView("Main Page");
		
		// The rating prompt needs at least 5 days and 4 launches, and is not shown after a crash.
		AppRate rate = new AppRate(this).setMinDaysUntilPrompt(5)
				.setMinLaunchesUntilPrompt(4).setShowIfAppHasCrashed(false);

		rate.init();

		// Clears the flag before rebuilding so the rebuild runs once per settings change.
		if (refresh) {
			refresh = false;
			refresh(-1);
		} else {
			// Otherwise the star is resynced with the current page's flag on each start.
			if (mTexts != null && !mTexts.isEmpty()) {
				if (mTexts.get(mPager.getCurrentItem()).inFavs) {
					setInFav();
				} else {
					setNotInFav();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the settings request unregisters the listener registered when that screen was
		// opened.
		if (requestCode == SETTINGS_RESULT) {
			PreferenceManager.getDefaultSharedPreferences(this)
					.unregisterOnSharedPreferenceChangeListener(
							mOnSharedPreferenceChangeListener);
		}
	}
}
