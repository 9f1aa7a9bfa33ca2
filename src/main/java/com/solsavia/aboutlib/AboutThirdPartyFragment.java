/*
 * Shows the third-party libraries and translators on an about screen, loading them once from the
 * bundled asset third_party.xml and keeping them across recreation. onActivityCreated either
 * restores both lists from the saved state or starts FetchThirdPartyThread. That task parses the
 * asset off the main thread and hands the lists back through TempHolder. finalizeThirdPartyLayout
 * then inflates one row per entry into the two containers and switches from the loading panel to
 * the content; a parse failure shows the error panel instead. The container views found in
 * onCreateView are used by both paths, and in the fragment lifecycle onCreateView runs before
 * onActivityCreated.
 */
package com.solsavia.aboutlib;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.io.InputStream;
import java.util.ArrayList;

public class AboutThirdPartyFragment extends Fragment {

    /**
     * Four panels whose visibility is switched together: error, loading, or the two content
     * containers.
     */
    private LinearLayout mErrorContainer;
    private LinearLayout mLoadingContainer;
    private LinearLayout mThirdPartyLibContainer;
    private LinearLayout mTranslatorContainer;

    /**
     * Both lists stay null until loaded or restored, and onActivityCreated treats either one being
     * null as not loaded.
     */
    private ArrayList<AppTranslator> mTranslators;
    private ArrayList<ThirdPartyLibrary> mThirdPartyLibs;

    /**
     * Kept from onCreateView so finalizeThirdPartyLayout can inflate rows later.
     */
    private LayoutInflater mInflater;

    private static final String TAG = AboutThirdPartyFragment.class.getSimpleName();

    public AboutThirdPartyFragment() {
    }

    public static AboutThirdPartyFragment newInstance() {
        AboutThirdPartyFragment fragment = new AboutThirdPartyFragment();
        // The argument bundle is empty; nothing reads it back.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the translators key is tested, because onSaveInstanceState always writes both keys
        // together.
        if (savedInstanceState != null && savedInstanceState.containsKey("translators")) {
            mTranslators = savedInstanceState.getParcelableArrayList("translators");
            mThirdPartyLibs = savedInstanceState.getParcelableArrayList("libs");
        }
        // State saved before the fetch finished holds null lists, so that case also starts a new
        // fetch.
        if (mTranslators == null || mThirdPartyLibs == null) {
            // Nothing restored, load from the bundled asset
            new FetchThirdPartyThread().execute();
        } else {
            finalizeThirdPartyLayout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View v = inflater.inflate(R.layout.about_third_party_fragment, container, false);
        mErrorContainer = (LinearLayout) v.findViewById(R.id.error_container);
        mLoadingContainer = (LinearLayout) v.findViewById(R.id.loading_container);
        mThirdPartyLibContainer = (LinearLayout) v.findViewById(R.id.third_party_lib_container);
        mTranslatorContainer = (LinearLayout) v.findViewById(R.id.translator_container);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match the ones read in onActivityCreated; null lists are stored as they are.
        outState.putParcelableArrayList("translators", mTranslators);
        outState.putParcelableArrayList("libs", mThirdPartyLibs);
        super.onSaveInstanceState(outState);
    }

    /**
     * Appends one row per library and per translator to whatever the containers already hold, then
     * shows the content panels.
     */
    private void finalizeThirdPartyLayout() {
        if (AboutFragmentActivity.DEBUG_LOGGING) {
            Log.d(TAG, "Finalizing Third Party Layout");
        }
        for (int i = 0; i < mThirdPartyLibs.size(); i++) {
            // getView() is passed only for layout parameters; attachToRoot is false and the row is
            // added explicitly at the end of the loop.
            RelativeLayout item = (RelativeLayout) mInflater.inflate(R.layout.about_third_party_lib_item, (ViewGroup) getView(), false);
            // Only the last row loses its divider. With 3 libraries only index 2 drops
            // sub_title_underline, and a single library gets no divider at all.
            if (i == mThirdPartyLibs.size() - 1) {
                item.removeView(item.findViewById(R.id.sub_title_underline));
            }
            ((TextView) item.findViewById(R.id.third_party_lib_name_display)).setText(mThirdPartyLibs.get(i).getName());
            ((TextView) item.findViewById(R.id.third_party_lib_author_display)).setText(mThirdPartyLibs.get(i).getAuthor());
            // Copy of the loop index for the listener; the click looks the library up in
            // mThirdPartyLibs at click time.
            final int libIndex = i;
            // Load links on button click
            ((ImageView) item.findViewById(R.id.third_party_lib_link)).setImageResource(AboutFragmentActivity.WEB_ICON);
            item.findViewById(R.id.third_party_lib_link).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AboutFragmentActivity.DEBUG_LOGGING) {
                        Log.d(TAG, "Third Party Lib Link Clicked");
                    }
                    ((AboutFragmentActivity) getActivity()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("About", "Third Party Lib Link Clicked").setLabel("User Action").build());
                    ((AboutFragmentActivity) getActivity()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("About", "Third Party Lib Link Clicked").setLabel("User Action").build());
                    // Hands the library's link to whatever app handles ACTION_VIEW.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mThirdPartyLibs.get(libIndex).getLink()));
                    startActivity(browserIntent);
                }
            });

            ((ImageView) item.findViewById(R.id.third_party_lib_license_link)).setImageResource(AboutFragmentActivity.MENU_ICON);
            item.findViewById(R.id.third_party_lib_license_link).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AboutFragmentActivity.DEBUG_LOGGING) {
                        Log.d(TAG, "third Party License Link Clicked");
                    }
                    ((AboutFragmentActivity) getActivity()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("About", "Third Party License Link Clicked").setLabel("User Action").build());
                    ((AboutFragmentActivity) getActivity()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("About", "Third Party License Link Clicked").setLabel("User Action").build());
                    // The license page opens in a WebViewFragmentDialog titled with the library
                    // name, under the tag "dialog".
                    WebViewFragmentDialog.newInstance(mThirdPartyLibs.get(libIndex).getLicenseLink(), mThirdPartyLibs.get(libIndex).getName()).show(getActivity().getSupportFragmentManager(), "dialog");
                }
            });
            mThirdPartyLibContainer.addView(item);
        }
        for (int i = 0; i < mTranslators.size(); i++) {
            RelativeLayout item = (RelativeLayout) mInflater.inflate(R.layout.about_translator_item, (ViewGroup) getView(), false);
            if (i == mTranslators.size() - 1) {
                item.removeView(item.findViewById(R.id.sub_title_underline));
            }
            ((TextView) item.findViewById(R.id.name_display)).setText(mTranslators.get(i).getName());
            ((TextView) item.findViewById(R.id.language_display)).setText(mTranslators.get(i).getLanguage());
            // Load links on item click
            if (mTranslators.get(i).getLink().length() < 1) {
                item.findViewById(R.id.translator_image_link).setVisibility(View.GONE);
            } else {
                final int translatorIndex = i;
                ((ImageView) item.findViewById(R.id.translator_image_link)).setImageResource(AboutFragmentActivity.WEB_ICON);
                item.findViewById(R.id.translator_image_link).setVisibility(View.VISIBLE);
                // The whole translator row is clickable, while a library row reacts only through
                // its two icons.
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AboutFragmentActivity) getActivity()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("About", "Third Party Translator Item Clicked").setLabel("User Action").build());
                        ((AboutFragmentActivity) getActivity()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("About", "Third Party Translator Item Clicked").setLabel("User Action").build());
                        if (AboutFragmentActivity.DEBUG_LOGGING) {
                            Log.d(TAG, "Third Party Translator Item Clicked");
                        }
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mTranslators.get(translatorIndex).getLink()));
                        startActivity(browserIntent);
                    }
                });
            }
            mTranslatorContainer.addView(item);
        }
        mErrorContainer.setVisibility(View.GONE);
        mLoadingContainer.setVisibility(View.GONE);
        mTranslatorContainer.setVisibility(View.VISIBLE);
        mThirdPartyLibContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The String parameters are not read; the result is a TempHolder, or null when loading failed.
     */
    private class FetchThirdPartyThread extends AsyncTask<String, Integer, TempHolder> {

        @Override
        protected void onPreExecute() {
            if (AboutFragmentActivity.DEBUG_LOGGING) {
                Log.d(TAG, "Starting Third Party Fetch");
            }
            // Do view updating
            mErrorContainer.setVisibility(View.GONE);
            // Runs on the main thread before doInBackground, so the loading panel is visible for
            // the whole parse.
            mLoadingContainer.setVisibility(View.VISIBLE);
            mTranslatorContainer.setVisibility(View.GONE);
            mThirdPartyLibContainer.setVisibility(View.GONE);
        }

        @Override
        protected TempHolder doInBackground(String... params) {
            TempHolder temp = new TempHolder();

            // try-with-resources closes the asset stream on success and on failure.
            try (InputStream input = getActivity().getAssets().open("third_party.xml")) {
                ArrayList<AppTranslator> translators = new ArrayList<AppTranslator>();
                ArrayList<ThirdPartyLibrary> thirdPartyLibs = new ArrayList<ThirdPartyLibrary>();
                // parse
                ThirdPartyParser parser = new ThirdPartyParser(getActivity(), translators, thirdPartyLibs);
                Xml.parse(input, Xml.Encoding.UTF_8, parser);
                temp.thirdPartyLibs = thirdPartyLibs;
                temp.translators = translators;
            } catch (Exception e) {
                if (AboutFragmentActivity.DEBUG_LOGGING) {
                    Log.e(TAG, "", e);
                }
                // Any exception, such as a missing asset or malformed XML, becomes a null result,
                // which onPostExecute shows as the error panel.
                temp = null;
            }
            return temp;
        }

        @Override
        protected void onPostExecute(TempHolder result) {
            if (AboutFragmentActivity.DEBUG_LOGGING) {
                Log.d(TAG, "Finished Third Party Fetch");
            }
            // Runs on the main thread, so the fields are only assigned here, never from the
            // background thread.
            if (result != null) {
                mTranslators = result.translators;
                mThirdPartyLibs = result.thirdPartyLibs;
                finalizeThirdPartyLayout();
            } else {
                // Show error
                if (AboutFragmentActivity.DEBUG_LOGGING) {
                    Log.d(TAG, "Third Party Fetch Failed");
                }
                mErrorContainer.setVisibility(View.VISIBLE);
                mLoadingContainer.setVisibility(View.GONE);
                mTranslatorContainer.setVisibility(View.GONE);
                mThirdPartyLibContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Carries both parsed lists from doInBackground to onPostExecute as one result.
     */
    public class TempHolder {
        public ArrayList<ThirdPartyLibrary> thirdPartyLibs;
        public ArrayList<AppTranslator> translators;
    }

}
