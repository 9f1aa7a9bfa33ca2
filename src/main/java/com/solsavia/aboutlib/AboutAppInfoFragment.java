/*
 * Builds the about screen's app-info panel: it inflates a fixed layout, tints one underline view
 * and sets icons from static values of AboutFragmentActivity, then attaches a click handler to
 * each link or contact row. Each handler logs when debug logging is on, then sends the same event
 * to the host activity's global and local analytic trackers. The social links also send a social
 * hit, and then the handler opens a web address. The three contact rows open a mail chooser, and
 * the support mail's body is filled by getDeviceInfoForSupportEmail. The handlers cast
 * getActivity() to AboutFragmentActivity, so the fragment only works inside that activity.
 */
package com.solsavia.aboutlib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

public final class AboutAppInfoFragment extends Fragment {

    private static final String TAG = AboutAppInfoFragment.class.getSimpleName();

    /**
     * Takes no arguments and sets no argument bundle; everything the panel shows comes from the
     * layout, string resources and static fields of AboutFragmentActivity.
     */
    public static AboutAppInfoFragment newInstance() {
        AboutAppInfoFragment f = new AboutAppInfoFragment();
        return f;
    }

    /**
     * These lifecycle overrides only forward to the superclass and add no behaviour of their own.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would add it twice.
        View v = inflater.inflate(R.layout.about_fragment_app_info, container, false);

        // Setup Colors
        v.findViewById(R.id.about_banner_underline_color).setBackgroundColor(AboutFragmentActivity.APP_THEME_COLOR);

        // Setup Icons
        ((ImageView) v.findViewById(R.id.skytrait_web_image_link)).setImageResource(AboutFragmentActivity.WEB_ICON);
        ((ImageView) v.findViewById(R.id.contact_feedback_email_image_action)).setImageResource(AboutFragmentActivity.EMAIL_ICON);
        ((ImageView) v.findViewById(R.id.contact_support_email_image_action)).setImageResource(AboutFragmentActivity.EMAIL_ICON);
        ((ImageView) v.findViewById(R.id.contact_billing_email_image_action)).setImageResource(AboutFragmentActivity.EMAIL_ICON);


        // Add In Event Listeners
        v.findViewById(R.id.skytrait_web_layout).setOnClickListener(new View.OnClickListener() {
            // Web link handler; like every handler below it records the click before it leaves the
            // app, so the hits are built while the fragment is still attached to its activity.
            @Override
            public void onClick(View v) {
                // DEBUG_LOGGING is a static flag on the activity, so every log call in this class
                // costs only the check when it is off.
                if (AboutFragmentActivity.DEBUG_LOGGING)
                    Log.d(TAG, "Web Clicked");

                ((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Web Clicked").setLabel("User Action").build());
                ((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Web Clicked").setLabel("User Action").build());

                // Hands the address to whatever app handles ACTION_VIEW for that scheme; the
                // fragment itself stays on screen underneath.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.acmeware.example")));
            }
        });

        v.findViewById(R.id.facebook_layout).setOnClickListener(new View.OnClickListener() {
            // Social link handler: beyond the two event hits it sends a social hit with a network,
            // an action and a target. The Twitter, Google Play, Google Plus and YouTube handlers
            // follow the same three-hit pattern with their own network names.
            @Override
            public void onClick(View v) {
                if (AboutFragmentActivity.DEBUG_LOGGING)
                    Log.d(TAG, "Facebook Clicked");

                ((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Facebook Clicked").setLabel("User Action").build());
                ((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Facebook Clicked").setLabel("User Action").build());
                ((AboutFragmentActivity)getActivity()).sendSocialAnalyticEvent(new HitBuilders.SocialBuilder().setNetwork("Facebook").setAction("Link Clicked").setTarget("Acmeware Page").build());

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/Acmeware")));
            }
        });

        v.findViewById(R.id.twitter_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AboutFragmentActivity.DEBUG_LOGGING)
                    Log.d(TAG, "Twitter Clicked");

                ((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Twitter Clicked").setLabel("User Action").build());
                ((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Twitter Clicked").setLabel("User Action").build());
                ((AboutFragmentActivity)getActivity()).sendSocialAnalyticEvent(new HitBuilders.SocialBuilder().setNetwork("Twitter").setAction("Link Clicked").setTarget("Acmeware Page").build());

                // The fully qualified android.net.Uri is the same class as the imported Uri used
                // above.
                startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://twitter.com/acmeware")));
            }
        });

        v.findViewById(R.id.google_play_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AboutFragmentActivity.DEBUG_LOGGING)
                    Log.d(TAG, "Google Play Clicked");

                ((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Google Play Clicked").setLabel("User Action").build());
                ((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Google Play Clicked").setLabel("User Action").build());
                ((AboutFragmentActivity)getActivity()).sendSocialAnalyticEvent(new HitBuilders.SocialBuilder().setNetwork("Google Play").setAction("Link Clicked").setTarget("Acmeware Apps").build());

                // The store search address carries its query and language as URL parameters, so
                // the store app or browser opens on a results page rather than a single listing.
                startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/search?q=acmeware&hl=en")));
            }
        });

        v.findViewById(R.id.google_plus_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AboutFragmentActivity.DEBUG_LOGGING)
                    Log.d(TAG, "Google Plus Layout Clicked");

                ((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Google Plus Clicked").setLabel("User Action").build());
                ((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Google Plus Clicked").setLabel("User Action").build());
                ((AboutFragmentActivity)getActivity()).sendSocialAnalyticEvent(new HitBuilders.SocialBuilder().setNetwork("Google Plus").setAction("Link Clicked").setTarget("Acmeware Page").build());

                // The intent is held in a local before it is started, which behaves the same as
                // starting it inline as the other handlers do.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://plus.google.com/000000000000000000000/posts"));
                startActivity(browserIntent);
            }
        });

        v.findViewById(R.id.youtube_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AboutFragmentActivity.DEBUG_LOGGING)
                    Log.d(TAG, "Youtube Clicked");

                ((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Youtube Clicked").setLabel("User Action").build());
                ((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Youtube Clicked").setLabel("User Action").build());
                ((AboutFragmentActivity)getActivity()).sendSocialAnalyticEvent(new HitBuilders.SocialBuilder().setNetwork("Youtube").setAction("Link Clicked").setTarget("Acmeware Page").build());

                startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://www.youtube.com/channel/CHANNEL_ID_PLACEHOLDER")));
            }
        });

        v.findViewById(R.id.contact_feedback_layout).setOnClickListener(new View.OnClickListener() {
            // Feedback mail handler; it differs from the support and billing handlers only in
            // recipient, subject string and the lack of a body.
            @Override
            public void onClick(View v) {
                if (AboutFragmentActivity.DEBUG_LOGGING)
                    Log.d(TAG, "Contact Feedback Clicked");

                ((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Contact Feedback Clicked").setLabel("User Action").build());
                ((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Contact Feedback Clicked").setLabel("User Action").build());

                // ACTION_SEND with the message/rfc822 type asks for apps that accept a mail
                // message, so the chooser lists mail clients rather than every sharing target.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                // EXTRA_EMAIL must be a String array, even for a single recipient; a plain String
                // would not be read as the To field.
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@acmeware.example"});
                // The subject joins the app name and a localized word with one space; for an
                // APP_NAME of "Foo" and a resource that resolves to "Feedback" the subject reads
                // "Foo Feedback".
                i.putExtra(Intent.EXTRA_SUBJECT, AboutFragmentActivity.APP_NAME + " " + getString(R.string.about_feedback));
                try {
                    // Wrapping the intent in a chooser lets the user pick among several mail apps
                    // each time; an ActivityNotFoundException from starting it is handled below.
                    startActivity(Intent.createChooser(i, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    // On failure the click has already been recorded, so an extra error event
                    // labelled "Error" goes to both trackers and a short toast tells the user
                    // instead.
                    if (AboutFragmentActivity.DEBUG_LOGGING)
                        Log.e(TAG, "No Email Client");
                    ((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(
                            new HitBuilders.EventBuilder().setCategory("About").setAction("No Email Client Installed").setLabel("Error").build());
                    ((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(
                            new HitBuilders.EventBuilder().setCategory("About").setAction("No Email Client Installed").setLabel("Error").build());

                    Toast.makeText(getActivity(), R.string.about_prompt_no_email_clients, Toast.LENGTH_SHORT).show();
                }
            }
        });

        v.findViewById(R.id.contact_support_layout).setOnClickListener(new View.OnClickListener() {
            // Support mail handler; the same flow as feedback, plus a body with device details.
            @Override
            public void onClick(View v) {
                if (AboutFragmentActivity.DEBUG_LOGGING)
                    Log.d(TAG, "Contact Support Clicked");

                ((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Contact Support Clicked").setLabel("User Action").build());
                ((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Contact Support Clicked").setLabel("User Action").build());

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@acmeware.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, AboutFragmentActivity.APP_NAME + " " + getString(R.string.about_support));
                // The body is built at click time, so it reflects the installed version and device
                // as they are when the mail is composed.
                i.putExtra(Intent.EXTRA_TEXT, getDeviceInfoForSupportEmail());
                try {
                    startActivity(Intent.createChooser(i, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    if (AboutFragmentActivity.DEBUG_LOGGING)
                        Log.e(TAG, "No Email Client");
                    ((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(
                            new HitBuilders.EventBuilder().setCategory("About").setAction("No Email Client Installed").setLabel("Error").build());
                    ((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(
                            new HitBuilders.EventBuilder().setCategory("About").setAction("No Email Client Installed").setLabel("Error").build());

                    Toast.makeText(getActivity(), R.string.about_prompt_no_email_clients, Toast.LENGTH_SHORT).show();
                }
            }
        });

        v.findViewById(R.id.contact_billing_layout).setOnClickListener(new View.OnClickListener() {
            // Billing mail handler; it matches the feedback handler apart from recipient and
            // subject string.
            @Override
            public void onClick(View v) {
                if (AboutFragmentActivity.DEBUG_LOGGING)
                    Log.d(TAG, "Contact Billing Clicked");

                ((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Contact Billing Clicked").setLabel("User Action").build());
                ((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(
                        new HitBuilders.EventBuilder().setCategory("About").setAction("Contact Billing Clicked").setLabel("User Action").build());

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"billing@acmeware.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, AboutFragmentActivity.APP_NAME + " " + getString(R.string.about_billing));
                try {
                    startActivity(Intent.createChooser(i, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    if (AboutFragmentActivity.DEBUG_LOGGING)
                        Log.e(TAG, "No Email Client");
                    ((AboutFragmentActivity)getActivity()).sendGlobalAnalyticEvent(
                            new HitBuilders.EventBuilder().setCategory("About").setAction("No Email Client Installed").setLabel("Error").build());
                    ((AboutFragmentActivity)getActivity()).sendLocalAnalyticEvent(
                            new HitBuilders.EventBuilder().setCategory("About").setAction("No Email Client Installed").setLabel("Error").build());

                    Toast.makeText(getActivity(), R.string.about_prompt_no_email_clients, Toast.LENGTH_SHORT).show();
                }
            }
        });


        // All listeners capture no state of their own, so a view recreated by a later onCreateView
        // call gets fresh, identical handlers.
        return v;
    }

    /**
     * Returns a plain-text device report. Seven newlines come before a separator of '='
     * characters, so the top of the mail body is empty and anything typed there sits above the
     * report; then one "Label: value" line follows per field.
     */
    public String getDeviceInfoForSupportEmail() {
        final StringBuilder str = new StringBuilder();

        str.append("\n");
        str.append("\n");
        str.append("\n");
        str.append("\n");
        str.append("\n");
        str.append("\n");
        str.append("\n");
        str.append("======================");
        str.append("\n");

        // isTablet comes from a boolean resource, so its value depends on which resource qualifier
        // matches the current device configuration.
        str.append("IsTablet: " + getResources().getBoolean(R.bool.isTablet) + "\n");

        // Needs an attached activity for the package manager and package name. If the lookup
        // throws NameNotFoundException, the Version line is left out entirely and the remaining
        // lines are still appended.
        try {
            str.append("Version: " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + "\n");
        } catch (PackageManager.NameNotFoundException e) {
            if (AboutFragmentActivity.DEBUG_LOGGING)
                Log.e(TAG, "", e);
        }

        // Reads the os.version system property, which is separate from the platform release values
        // taken from Build below.
        str.append("OS Version: " + System.getProperty("os.version") + "\n");
        str.append("Device: " + android.os.Build.DEVICE + "\n");
        str.append("Model: " + android.os.Build.MODEL + "\n");
        str.append("Brand: " + android.os.Build.BRAND + "\n");
        str.append("Display: " + android.os.Build.DISPLAY + "\n");
        str.append("Hardware: " + android.os.Build.HARDWARE + "\n");
        str.append("Manufacturer: " + android.os.Build.MANUFACTURER + "\n");
        str.append("ID: " + android.os.Build.ID + "\n");
        str.append("Serial: " + android.os.Build.SERIAL + "\n");
        str.append("User: " + android.os.Build.USER + "\n");
        str.append("Host: " + android.os.Build.HOST + "\n");
        str.append("Product: " + android.os.Build.PRODUCT + "\n");
        // The last field is the numeric API level from SDK_INT (for example 23) and has no
        // trailing newline, so the returned string ends on this line.
        str.append("Version Release: " + android.os.Build.VERSION.SDK_INT);

        return str.toString();
    }
}
