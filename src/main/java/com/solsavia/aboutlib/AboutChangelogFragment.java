/*
 * Shows an app changelog read from the bundled asset changelog.xml. onCreateView inflates the
 * layout and keeps its three containers: loading, error and changelog. onActivityCreated either
 * draws a list restored from saved state or starts FetchChangelogThread. That task shows the
 * loading state, parses the asset on a background thread with a ChangelogParser that is handed
 * mUpdates, then back on the UI thread either builds one row per update or shows the error
 * container. Rows with a link open it with ACTION_VIEW and send two analytics events through the
 * hosting AboutFragmentActivity.
 */
package com.solsavia.aboutlib;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.io.InputStream;
import java.util.ArrayList;

@SuppressWarnings({"unchecked", "unused"})
public class AboutChangelogFragment extends Fragment {
	private final static String TAG = AboutChangelogFragment.class.getSimpleName();

	private LinearLayout mLoadingContainer;
	private LinearLayout mErrorContainer;
	private LinearLayout mChangelogContainer;
	
	// Null until restored from saved state or a fetch starts. The list is shared between the fetch
	// task and finalizeChangelogLayout.
	private ArrayList<AppUpdate> mUpdates;
	// Null until a fetch starts; its status decides in onSaveInstanceState whether the list is
	// saved.
	private FetchChangelogThread mFetchTask;
	
	// Kept from onCreateView so rows can be inflated later, after the fetch finishes.
	private LayoutInflater mInflater;

	/**
	 * Returns a new instance of this fragment.
	 */
	public static AboutChangelogFragment newInstance() {
		AboutChangelogFragment fragment = new AboutChangelogFragment();
		return fragment;
	}

	public AboutChangelogFragment() {

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		View rootView = inflater.inflate(R.layout.about_changelog_fragment,
				container, false);
		
		mErrorContainer = (LinearLayout) rootView.findViewById(R.id.error_container);
		mLoadingContainer = (LinearLayout) rootView.findViewById(R.id.loading_container);
		mChangelogContainer = (LinearLayout) rootView.findViewById(R.id.changelog_container);
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
				
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The key matches onSaveInstanceState; a key saved with a null value leaves mUpdates null,
		// so a new fetch runs.
		if (savedInstanceState != null && savedInstanceState.containsKey("updates")) {
			mUpdates = savedInstanceState.getParcelableArrayList("updates");
		}

		// Any restored list, even an empty one, is drawn directly without parsing the asset again.
		if (mUpdates == null && getView() != null) {
			mFetchTask = new FetchChangelogThread();
			mFetchTask.execute();
		} else {
			finalizeChangelogLayout();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null mUpdates (fetch not yet run) is stored as null, and so is the list while the fetch
		// still fills it. On restore that leads to a fresh fetch.
		outState.putParcelableArrayList("updates", mFetchTask != null && mFetchTask.getStatus() != AsyncTask.Status.FINISHED ? null : mUpdates);
		super.onSaveInstanceState(outState);
	}
	
	// Appends one row per update in list order and never clears the container, so it runs once per
	// created view; needs mUpdates non-null and the views from onCreateView.
	private void finalizeChangelogLayout() {
		if (AboutFragmentActivity.DEBUG_LOGGING) Log.d(TAG,"Finalizing Changelog layout");
		
		for (int i = 0; i < mUpdates.size(); i++) {
			LinearLayout changeView = (LinearLayout)mInflater.inflate(R.layout.about_changelog_item, (ViewGroup)getView(),false);
			
			// A final copy of i for the listener, which reads the link from mUpdates only when
			// clicked.
			final int updateIndex = i;
			// An update with an empty link gets no download icon, and its separator is hidden too.
			if (!mUpdates.get(i).getLink().equals("")) {
				((ImageView)changeView.findViewById(R.id.change_log_download_link))
					.setImageResource(AboutFragmentActivity.DOWNLOAD_ICON);
				changeView.findViewById(R.id.change_log_download_link)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (AboutFragmentActivity.DEBUG_LOGGING) Log.d(TAG,"Changelog Download Link Clicked");
							((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(
									new HitBuilders.EventBuilder()
									.setCategory("About")
									.setAction("Change Log Download Link Clicked")
									.setLabel("User Action")
									.build());
							((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(
									new HitBuilders.EventBuilder()
									.setCategory("About")
									.setAction("Change Log Download Link Clicked")
									.setLabel("User Action")
									.build());
							
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(mUpdates.get(updateIndex).getLink()));
							startActivity(intent);
						}
					});					
			} else {
				changeView.findViewById(R.id.change_log_download_link).setVisibility(View.GONE);
				changeView.findViewById(R.id.sep).setVisibility(View.GONE);
			}
			
			if (i == mUpdates.size()-1) {
				// Last entry: drop the trailing separator and pad the bottom instead
				changeView.removeViewAt(changeView.getChildCount()-1);
				
				// 15dp is converted to pixels with the screen density; for example, at density 2.0
				// this gives 30 px of bottom padding.
				changeView.getChildAt(changeView.getChildCount()-1)
					.setPadding(0,0,0,(int)TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP,15,getResources().getDisplayMetrics()));
				
			}
			
			((TextView)changeView.findViewById(R.id.update_version))
				.setText(mUpdates.get(i).getVersion()+ " - " + mUpdates.get(i).getVersionCode());
			
			// Summaries of one character or fewer are hidden like missing ones.
			if (mUpdates.get(i).getSummary() != null && mUpdates.get(i).getSummary().length() > 1) {
				((TextView)changeView.findViewById(R.id.update_summary))
					.setText(mUpdates.get(i).getSummary());
			} else {
				changeView.findViewById(R.id.update_summary).setVisibility(View.GONE);				
			}
			
			((TextView)changeView.findViewById(R.id.update_date)).setText(mUpdates.get(i).getDate());
			
			// Features are joined as dashed lines with no trailing newline, e.g. ["A","B"] gives
			// "- A\n- B"; an empty list gives an empty string.
			StringBuilder features = new StringBuilder();
			for (int k = 0; k < mUpdates.get(i).getFeatures().size(); k++) {
				features.append("- " + mUpdates.get(i).getFeatures().get(k));
				if (k!=mUpdates.get(i).getFeatures().size()-1) features.append("\n");
			}
			
			((TextView)changeView.findViewById(R.id.update_features)).setText(features.toString());
			
			mChangelogContainer.addView(changeView);
		}
		// Set after the rows, so an empty list also leaves the loading state.
		mErrorContainer.setVisibility(View.GONE);
		mLoadingContainer.setVisibility(View.GONE);
		mChangelogContainer.setVisibility(View.VISIBLE);		
	}
	
	private class FetchChangelogThread extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			if (AboutFragmentActivity.DEBUG_LOGGING) Log.d(TAG,"Starting Changelog Fetch");
			
			// A fresh list is created on the UI thread before doInBackground starts, so the parser
			// and later layout share this instance.
			mUpdates = new ArrayList<AppUpdate>();
			
			mLoadingContainer.setVisibility(View.VISIBLE);
			mErrorContainer.setVisibility(View.GONE);
			mChangelogContainer.setVisibility(View.GONE);
			
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Try-with-resources closes the asset stream. Any exception while opening or parsing
			// makes the task report false.
			try (InputStream stream = getActivity().getAssets().open("changelog.xml")) {
				ChangelogParser parser = new ChangelogParser(AboutChangelogFragment.this.getActivity(), mUpdates);
				Xml.parse(stream, Xml.Encoding.UTF_8, parser);				
			} catch (Exception e) {
				if (AboutFragmentActivity.DEBUG_LOGGING) Log.e(TAG,"", e);
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (AboutFragmentActivity.DEBUG_LOGGING) Log.d(TAG,"Changelog Fetch Finished");
			// A fragment whose view is gone (rotation, back) has nothing to show the result in.
			if (getView() == null) {
				return;
			}
			
			// True only when parsing ended without an exception.
			if (result) {
				finalizeChangelogLayout();
			} else {
				// On failure, only the error container stays visible.
				if (AboutFragmentActivity.DEBUG_LOGGING) Log.e(TAG,"Changelog Fetch Failed");
				mLoadingContainer.setVisibility(View.GONE);
				mChangelogContainer.setVisibility(View.GONE);
				mErrorContainer.setVisibility(View.VISIBLE);
			}
			
		}
	}
}
