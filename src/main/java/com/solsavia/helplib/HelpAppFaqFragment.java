/*
 * Shows a scrolling list of FAQ entries parsed from the bundled faq.xml asset, and switches among
 * loading, error and list views. onActivityCreated either restores the list from saved state or
 * starts FetchFaqThread. That task parses in the background and, on success, hands the list to
 * finalizeFaqLayout. finalizeFaqLayout inflates one item per entry, and setEmailClick makes some
 * entries open an email chooser and send analytics events. The containers come from onCreateView,
 * so every layout step needs the view to exist first.
 */
package com.solsavia.helplib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.io.InputStream;
import java.util.ArrayList;

public class HelpAppFaqFragment extends Fragment {
	private static final String TAG = HelpAppFaqFragment.class.getSimpleName();

	/**
	 * Null until a parse succeeds or saved state supplies a list; finalizeFaqLayout iterates it,
	 * so it must be set before that call.
	 */
	private ArrayList<AppFaq> mFaqs;

	/**
	 * Kept from onCreateView so finalizeFaqLayout can inflate item views later.
	 */
	private LayoutInflater mInflater;

	/**
	 * Each state change shows one of these three containers and hides the other two.
	 */
	private LinearLayout mErrorContainer;
	private LinearLayout mLoadingContainer;
	private ScrollView mScrollContainer;

	/**
	 * The Boolean result reports whether opening and parsing the asset completed without an
	 * exception.
	 */
	private class FetchFaqThread extends AsyncTask<String, Integer, Boolean> {

		// The parser fills this list; mFaqs takes it only once the parse has completed, so a state
		// saved meanwhile holds no partial list.
		private ArrayList<AppFaq> mParsed;

		@Override
		protected void onPreExecute() {
			mParsed = new ArrayList<AppFaq>();

			mErrorContainer.setVisibility(View.GONE);
			mLoadingContainer.setVisibility(View.VISIBLE);
			mScrollContainer.setVisibility(View.GONE);
			if (HelpFragmentActivity.DEBUG_LOGGING) {
				Log.d(TAG, "Starting FAQ Fetch");
			}
		}


		
		@Override
		protected Boolean doInBackground(String... params) {
			// Any exception, whether from opening the asset or from the SAX parse, becomes a false
			// result, which onPostExecute shows as the error container.
			try{
			      InputStream response = getActivity().getAssets().open("faq.xml");	
				AppFaqParser parser = new AppFaqParser(
						getActivity(), mParsed);
			    // Xml.parse drives the handler's callbacks, which add one entry to mParsed per Faq
			    // element, in document order.
			    Xml.parse(response, Xml.Encoding.UTF_8, parser);
			} catch (Exception e) {
				if (HelpFragmentActivity.DEBUG_LOGGING) {
					Log.d(TAG, "", e);
				}

				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A fragment whose view is gone (rotation, back) has nothing to show the result in.
			if (getView() == null) {
				return;
			}
			// Once the list is adopted here, a later onSaveInstanceState saves it.
			if (result) {
				mFaqs = mParsed;
				finalizeFaqLayout();
			} else {
				mLoadingContainer.setVisibility(View.GONE);
				mScrollContainer.setVisibility(View.GONE);
				mErrorContainer.setVisibility(View.VISIBLE);
				if (HelpFragmentActivity.DEBUG_LOGGING) {
					Log.e(TAG, "FAQ Fetch Failed");
				}
			}
		}
	}
	public static HelpAppFaqFragment newInstance() {
		HelpAppFaqFragment fragment = new HelpAppFaqFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.help_faq_fragment, container, false);

		mErrorContainer = (LinearLayout) v.findViewById(R.id.error_container);
		mLoadingContainer = (LinearLayout) v.findViewById(R.id.loading_container);
		mScrollContainer = (ScrollView) v.findViewById(R.id.scroll_container);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The key is present even when the saved list was null; in that case mFaqs stays null and
		// a fresh fetch starts.
		if (savedInstanceState != null && savedInstanceState.containsKey("faqs")) {
			mFaqs = savedInstanceState.getParcelableArrayList("faqs");
		}

		// A fetch starts only when no list is available and a view exists for the task to update;
		// otherwise the restored list is laid out directly.
		if (mFaqs == null && getView() != null) {
			new FetchFaqThread().execute();
		} else {
			finalizeFaqLayout();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Works because AppFaq is Parcelable. The list is null until a load completes, so a
		// fragment restored from a running or failed load fetches again.
		outState.putParcelableArrayList("faqs", mFaqs);
		super.onSaveInstanceState(outState);
	}

	private void finalizeFaqLayout() {
		if (HelpFragmentActivity.DEBUG_LOGGING) {
			Log.d(TAG, "Finalizing FAQ Fetch");
		}
	
		mErrorContainer.setVisibility(View.GONE);
		mLoadingContainer.setVisibility(View.GONE);
		mScrollContainer.setVisibility(View.VISIBLE);

		// With three entries, i runs from 0 to 2, and only i == 2 gets the trimmed layout below.
		for (int i = 0; i < mFaqs.size(); i++) {
			// The fragment's view is passed as parent so the item's layout params resolve; false
			// defers attaching until the addView call.
			LinearLayout l = (LinearLayout) mInflater.inflate(R.layout.help_faq_item, (ViewGroup) getView(), false);
			
			if(i == mFaqs.size()-1) { 
				//drop the trailing child and pad the bottom of the last element
				l.removeViewAt(l.getChildCount()-1);
				// The new last child gets 15dp of bottom padding, converted with the screen
				// density, so at density 2.0 it is 30 px. setPadding also sets left, top and right
				// to zero.
				l.getChildAt(l.getChildCount()-1).setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
			}
			
			((TextView) l.findViewById(R.id.question)).setText(mFaqs.get(i).getQuestion());
			((TextView) l.findViewById(R.id.answer)).setText(mFaqs.get(i).getAnswer());
			setEmailClick(l, mFaqs.get(i).getAnswer());
			

			((ViewGroup) getView().findViewById(R.id.permission_container)).addView(l);
		}

	}
	
	/**
	 * Attaches a click listener only when the answer contains one of three contact addresses,
	 * checked in order, so an answer naming two gets the first match's handler. Entries that match
	 * none get no listener. One send intent of type message/rfc822 is built per entry and shared
	 * by that entry's listener.
	 */
	public void setEmailClick(LinearLayout l, String answer) {
		final Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		if(answer.contains("feedback@helpdesk.example")) { 
			l.setOnClickListener(new View.OnClickListener(){
				// Each click sends the same event to both global and local analytics through the
				// host activity, which must be a HelpFragmentActivity for the cast to succeed.
				@Override
				public void onClick(View v) {
					((HelpFragmentActivity)getActivity()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Help", "Feedback FAQ Clicked").setLabel("User Action").build());
					((HelpFragmentActivity)getActivity()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Help", "Feedback FAQ Clicked").setLabel("User Action").build());
					if (HelpFragmentActivity.DEBUG_LOGGING) {
						Log.d(TAG, "Send Feedback FAQ Item Clicked");
					}

					// Extras are added at click time; putExtra on an existing key replaces its
					// earlier value.
					i.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@helpdesk.example"});
					i.putExtra(Intent.EXTRA_SUBJECT, HelpFragmentActivity.APP_NAME+" "+getString(R.string.help_feedback));

					try {
						// If no app can handle the chooser, the catch block records an analytics
						// error and shows a toast instead of letting the exception escape.
						startActivity(Intent.createChooser(i, "Send mail..."));
					} catch (android.content.ActivityNotFoundException ex) {
						((HelpFragmentActivity) getActivity()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Help", "No Email Client Installed").setLabel("Error").build());
						((HelpFragmentActivity) getActivity()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Help", "No Email Client Installed").setLabel("Error").build());
						if (HelpFragmentActivity.DEBUG_LOGGING) {
							Log.e(TAG, "No Email Client");
						}

						Toast.makeText(getActivity(), R.string.help_prompt_no_email_clients, Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else if(answer.contains("support@helpdesk.example")) { 
			l.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					((HelpFragmentActivity)getActivity()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Help", "Support FAQ Clicked").setLabel("User Action").build());
					((HelpFragmentActivity)getActivity()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Help", "Support FAQ Clicked").setLabel("User Action").build());
					if (HelpFragmentActivity.DEBUG_LOGGING) {
						Log.d(TAG, "Send Support FAQ Item Clicked");
					}
					
					i.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@helpdesk.example"});
					i.putExtra(Intent.EXTRA_SUBJECT, HelpFragmentActivity.APP_NAME+" "+getString(R.string.help_support));
					// Only the support branch fills the mail body, using device details taken from
					// the activity.
					i.putExtra(Intent.EXTRA_TEXT, HelpFragmentActivity.getDeviceInfoForSupportEmail(getActivity()));
					try {
						startActivity(Intent.createChooser(i, "Send mail..."));
					} catch (android.content.ActivityNotFoundException ex) {
						((HelpFragmentActivity) getActivity()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Help", "No Email Client Installed").setLabel("Error").build());
						((HelpFragmentActivity) getActivity()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Help", "No Email Client Installed").setLabel("Error").build());
						if (HelpFragmentActivity.DEBUG_LOGGING) {
							Log.e(TAG, "No Email Client");
						}
						Toast.makeText(getActivity(), R.string.help_prompt_no_email_clients, Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else if(answer.contains("billing@helpdesk.example")) { 
			l.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					((HelpFragmentActivity)getActivity()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Help", "Billing FAQ Clicked").setLabel("User Action").build());
					((HelpFragmentActivity)getActivity()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Help", "Billing FAQ Clicked").setLabel("User Action").build());
					if (HelpFragmentActivity.DEBUG_LOGGING) {
						Log.d(TAG, "Send Billing FAQ Item Clicked");
					}
					
					i.putExtra(Intent.EXTRA_EMAIL, new String[] {"billing@helpdesk.example"});
					i.putExtra(Intent.EXTRA_SUBJECT, HelpFragmentActivity.APP_NAME+" "+getString(R.string.help_billing));
					
					try {
						startActivity(Intent.createChooser(i, "Send mail..."));
					} catch (android.content.ActivityNotFoundException ex) {
						if (HelpFragmentActivity.DEBUG_LOGGING) {
							Log.e(TAG, "No Email Client");
						}
						((HelpFragmentActivity) getActivity()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("Help", "No Email Client Installed").setLabel("Error").build());
						((HelpFragmentActivity) getActivity()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("Help", "No Email Client Installed").setLabel("Error").build());
						
						Toast.makeText(getActivity(), R.string.help_prompt_no_email_clients, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	
}
