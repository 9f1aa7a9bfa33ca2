/*
 * Dialog fragment that downloads an HTML page from a URL and shows it in a WebView, with a loading
 * panel visible while the download runs. The fetched HTML is kept in mHtml and written to the
 * saved instance state. After the fragment is recreated, onStart renders the saved HTML instead of
 * fetching again. A Website button that opens the optional link in a browser appears only when
 * that link is non-empty. Button clicks and fetch results send analytics events when the host is
 * AboutFragmentActivity. A failed fetch shows a toast and closes the dialog.
 */
package com.solsavia.aboutlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.net.HttpURLConnection;
import java.net.URL;

public class WebViewFragmentDialog extends DialogFragment {

    public static final String TAG = WebViewFragmentDialog.class.getSimpleName();

    /**
     * Null means the page has not been fetched yet, or the last fetch failed. In either case
     * onStart starts a new fetch.
     */
    public String mHtml;
    private WebView mMessageDisplay;
    private LinearLayout mProgressBar;
    private String mUrl;
    private String mLink;
    private String mTitle;
    
    public static WebViewFragmentDialog newInstance(String url, String title, String website) {
        WebViewFragmentDialog frag = new WebViewFragmentDialog();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        args.putString("link", website);
        frag.setArguments(args);

        return frag;
    }
    
    /**
     * With no "link" argument, onCreate sets mLink to "", so no Website button is added.
     */
    public static WebViewFragmentDialog newInstance(String url, String title) {
        WebViewFragmentDialog frag = new WebViewFragmentDialog();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; without them getArguments returns null and
        // this line throws.
        mUrl = getArguments().getString("url");
        mTitle = getArguments().getString("title");
        if(getArguments().containsKey("link")) {
            mLink = getArguments().getString("link");
        }
        else {
            mLink = "";
        }
        setCancelable(true);

        if(savedInstanceState != null && savedInstanceState.containsKey("html")) {
            // The key can be present with a null value when a fetch had not yet succeeded, which
            // leaves mHtml null and triggers a fetch in onStart.
            mHtml = savedInstanceState.getString("html");          
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("html", mHtml);
        super.onSaveInstanceState(outState);
    }    

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.about_web_view_fragment_dialog, null);
        
        // The view fields are set here and used later by onStart and the fetch task, both of which
        // run after onCreateDialog.
        mMessageDisplay = (WebView) view.findViewById(R.id.web_view);
        mProgressBar = (LinearLayout) view.findViewById(R.id.loading_container);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(mTitle);

        builder.setNeutralButton(getActivity().getString(R.string.about_ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                if(getActivity() instanceof AboutFragmentActivity) {
                    ((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("About", "About Webview Dialog Ok Clicked").setLabel("User Action").build());
                    ((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("About", "About Webview Dialog Ok Clicked").setLabel("User Action").build());
                }
                if(AboutFragmentActivity.DEBUG_LOGGING) {
                    Log.d(TAG, "Ok Clicked");
                }
                dialog.dismiss();
            }
        });
        
        if(mLink.length() > 0) {
            builder.setPositiveButton(getActivity().getString(R.string.about_website), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    if(getActivity() instanceof AboutFragmentActivity) {
                        ((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("About", "About Webview Dialog Website Clicked").setLabel("User Action").build());
                        ((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("About", "About Webview Dialog Website Clicked").setLabel("User Action").build());
                    }
                    if(AboutFragmentActivity.DEBUG_LOGGING) {
                        Log.d(TAG, "Website Clicked");
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLink));
                    startActivity(browserIntent);
                    dialog.dismiss();
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);           
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every start of the fragment, so it draws the stored HTML each time or
        // fetches again until a fetch succeeds.
        if(mHtml != null) {
            if(AboutFragmentActivity.DEBUG_LOGGING) {
                Log.d(TAG, "Loading HTML From Saved State");
            }
            
            // Renders the HTML string directly with a null base URL instead of loading mUrl into
            // the WebView.
            mMessageDisplay.loadDataWithBaseURL(null, mHtml, "text/html", "utf-8", null);
            mMessageDisplay.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
        else {
            new FetchTextFromServer().execute();
        }
    }
    
    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread. The params are unused, and the URL comes from mUrl.
     */
    private class FetchTextFromServer extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            if(AboutFragmentActivity.DEBUG_LOGGING) {
                Log.d(TAG, "Begining Data Fetch");
            }
            
            mMessageDisplay.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        } 
        
        @Override
        protected String doInBackground(String... params) {
            URL sourceUrl;
            String resString = null;
            HttpURLConnection connection = null;

            try {
                sourceUrl = new URL(mUrl);
                connection = (HttpURLConnection) sourceUrl.openConnection();
                // Turns off caching so each fetch asks the server instead of reusing a cached
                // response.
                connection.setUseCaches(false);
                // Any exception becomes a null result, including a malformed URL, a network error
                // or an HTTP error status from getInputStream.
                resString = AboutFragmentActivity.readStream(connection.getInputStream());
            }
            catch (Exception e) {
                if(AboutFragmentActivity.DEBUG_LOGGING) {
                    Log.e(TAG, "", e);
                }
                return null;
            }
            finally {
                // The finally block runs on both success and failure, so the connection is
                // released either way.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return resString;
        }
        
        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected void onPostExecute(String result) {
            if(AboutFragmentActivity.DEBUG_LOGGING) {
                Log.d(TAG, "Finished Data Fetch");
            }
            
            // Stored even when null, so a failed fetch leaves mHtml unset and the next onStart
            // retries.
            mHtml = result;
            
            if(result == null) {
                if(AboutFragmentActivity.DEBUG_LOGGING) {
                    Log.d(TAG, "Data Fetch Failed");
                }
                
                if(getActivity() instanceof AboutFragmentActivity) {
                    ((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("About", "About Webview Dialog Failed Fetch Data").setLabel("Error").build());
                    ((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("About", "About Webview Dialog Failed Fetch Data").setLabel("Error").build());
                }                
                // Closed or detached meanwhile (e.g. turned): there is no dialog left to dismiss.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.about_prompt_unable_to_conntect_to_server), Toast.LENGTH_SHORT).show();

                // Closes the dialog, since there is nothing to show without the page.
                getDialog().dismiss();
            }
            else {
                if(AboutFragmentActivity.DEBUG_LOGGING) {
                    Log.d(TAG, "Data Fetch Ok");
                }
                
                if(getActivity() instanceof AboutFragmentActivity) {
                    ((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("About", "About Webview Dialog Ok Fetch Data").setLabel("App Action").build());
                    ((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("About", "About Webview Dialog Ok Fetch Data").setLabel("App Action").build());
                }                
                // Uses the same rendering as the saved-state path in onStart, then swaps the
                // loading panel for the WebView.
                mMessageDisplay.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
                mMessageDisplay.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }
}
