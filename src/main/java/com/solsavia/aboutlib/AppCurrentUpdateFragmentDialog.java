/*
 * Shows an AppUpdate's release notes as HTML in a WebView inside an alert dialog. newInstance
 * stores the update in the arguments, and onCreate reads it back and retains the instance so
 * mUpdate survives configuration changes. onCreateDialog renders getHTML and wires two buttons,
 * each sending the same event to both analytics methods of the hosting AboutFragmentActivity. The
 * negative button carries the update-now label and opens the app's store listing by package name;
 * the positive one only records the event.
 */
package com.solsavia.aboutlib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.analytics.HitBuilders;

public class AppCurrentUpdateFragmentDialog extends DialogFragment {

    private AppUpdate mUpdate;

    /**
     * Inlined into the page head by getHTML; the date and summary classes style the spans written
     * there.
     */
    private String mStyle = "" +
            "h1 { margin-left: 0px; font-size: 12pt; }" +
            "li { margin-left: 0px; font-size: 9pt; }" +
            "ul { padding-left: 30px; }" +
            ".summary { font-size: 9pt; color: #606060; display: block; clear: left; }" +
            ".date { font-size: 9pt; color: #606060;  display: block; }";

    private static final String TAG = AppCurrentUpdateFragmentDialog.class.getSimpleName();

    public AppCurrentUpdateFragmentDialog() {
    }

    public static AppCurrentUpdateFragmentDialog newInstance(AppUpdate update) {
        AppCurrentUpdateFragmentDialog fragment = new AppCurrentUpdateFragmentDialog();
        Bundle args = new Bundle();
        args.putParcelable("update", update);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the fragment to come from newInstance, which puts the update under this key.
        mUpdate = getArguments().getParcelable("update");
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The WebView is created in code and set as the dialog's whole content.
        final WebView webView = new WebView(getActivity());
        // A null base URL is passed because the page comes from a string, not a site.
        webView.loadDataWithBaseURL(null, getHTML(), "text/html", "utf-8", null);
        builder.setView(webView);
        builder.setTitle(R.string.about_new_update_dialog_title)
                .setNegativeButton(R.string.about_update_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (AboutFragmentActivity.DEBUG_LOGGING) {
                            Log.d(TAG, "Update Dialog Update Now Clicked");
                        }
                        ((AboutFragmentActivity) getActivity()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("About", "Update Dialog Update Now Clicked").setLabel("User Action").build());
                        ((AboutFragmentActivity) getActivity()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("About", "Update Dialog Update Now Clicked").setLabel("User Action").build());
                        // The listing address is built from the host activity's package name.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + "&hl=en"));
                        startActivity(browserIntent);
                    }
                })
                .setPositiveButton(R.string.about_maybe_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (AboutFragmentActivity.DEBUG_LOGGING) {
                            Log.d(TAG, "Update Dialog Maybe Later Clicked");
                        }
                        ((AboutFragmentActivity) getActivity()).sendGlobalAnalyticEvent(new HitBuilders.EventBuilder("About", "Update Dialog Maybe Later Clicked").setLabel("User Action").build());
                        ((AboutFragmentActivity) getActivity()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder("About", "Update Dialog Maybe Later Clicked").setLabel("User Action").build());
                    }
                });
        // Both buttons dismiss the dialog after their listener runs, as AlertDialog does by
        // default.
        return builder.create();
    }


    /**
     * Builds the page: version heading, date, optional summary, then one list item per feature.
     * The values are inserted unescaped, so any markup in them is rendered.
     */
    public String getHTML() {
        StringBuilder html = new StringBuilder();
        html.append("<html><head>");
        html.append(String.format("<style type=\"text/css\">%s</style>", mStyle));
        html.append("</head><body>");
        html.append("<h1>Release: ");
        html.append(mUpdate.getVersion());
        html.append("</h1>");
        html.append("<span class='date'>");
        html.append(mUpdate.getDate());
        html.append("</span>");

        // Needs more than one character: a summary of "a" is skipped, while "ab" is shown.
        if (mUpdate.getSummary() != null && mUpdate.getSummary().length() > 1) {
            html.append("</br>");
            html.append("<span class='summary'>");
            html.append(mUpdate.getSummary());
            html.append("</span>");
        }
        html.append("<ul>");
        for (int i = 0; i < mUpdate.getFeatures().size(); i++) {
            html.append("<li>" + mUpdate.getFeatures().get(i) + "</li>");
        }
        html.append("</ul>");
        html.append("</body></html>");
        return html.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the default; the dialog content comes from onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
