package com.solsavia.aboutlib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

/**
 * Hosts the about pages (app info, changelog, third party, permissions) in a titled pager and
 * checks the data server for a newer release when it is first opened.
 */
public class AboutFragmentActivity extends ActionBarActivity {

    /**
     * The up arrow finishes rather than navigating to a parent, so the user returns to whatever
     * opened About.
     */
    private static final String TAG = AboutFragmentActivity.class.getSimpleName();

    /**
     * Read from the starting intent in onCreate; the library's fragments and dialogs use them.
     */
    public static boolean DEBUG_LOGGING;
    public static String SERVER_DATA_PATH;
    public static String APP_NAME;
    /**
     * Int extras fall back to 0 when the caller did not set them. A theme colour of 0 gives a
     * fully transparent tab indicator.
     */
    public static int APP_THEME_COLOR;
    public static int DOWNLOAD_ICON;
    public static int EMAIL_ICON;
    public static int WEB_ICON;
    public static int MENU_ICON;

    private ViewPager mPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_fragment_activity);

        DEBUG_LOGGING = getIntent().getBooleanExtra("debug", false);
        // This is null when the starter did not put the extra.
        SERVER_DATA_PATH = getIntent().getStringExtra("server_data_path");
        APP_NAME = getIntent().getStringExtra("app_name");
        APP_THEME_COLOR = getIntent().getIntExtra("theme_color", 0);
        DOWNLOAD_ICON = getIntent().getIntExtra("download_icon", 0);
        EMAIL_ICON = getIntent().getIntExtra("email_icon", 0);
        WEB_ICON = getIntent().getIntExtra("web_icon", 0);
        MENU_ICON = getIntent().getIntExtra("menu_icon", 0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPager = (ViewPager) findViewById(R.id.about_pager);
        mPager.setAdapter(new AboutFragmentAdapter(getSupportFragmentManager()));
        ((PagerTabStrip) findViewById(R.id.about_pager_tab_strip)).setTabIndicatorColor(APP_THEME_COLOR);

        // Only on a fresh start: after recreation a shown update dialog is restored by the
        // fragment manager.
        if (savedInstanceState == null) {
            // The task keeps a reference to this activity until it finishes.
            new CheckUpdateThread().execute();
        }
    }

    /**
     * These three forward to the application by method name. If the application has no such
     * method, nothing visible happens.
     */
    public void sendGlobalAnalyticEvent(Map<String, String> map) {
        invokeApplication("sendGlobalAnalyticEvent", map);
    }

    public void sendLocalAnalyticEvent(Map<String, String> map) {
        invokeApplication("sendLocalAnalyticEvent", map);
    }

    public void sendSocialAnalyticEvent(Map<String, String> map) {
        invokeApplication("sendSocialAnalyticEvent", map);
    }

    /**
     * The library does not know the application's class, so the method is looked up by name and
     * called on the running application. A missing method is caught and only printed.
     */
    private void invokeApplication(String name, Map<String, String> map) {
        // Only methods declared on the application's own class are found, not inherited ones, and
        // the parameter must be exactly Map. A private match fails on invoke and is caught as
        // well.
        Class paramTypes[] = {Map.class};

        try {
            Class cls = getApplication().getClass();
            Method method = cls.getDeclaredMethod(name, paramTypes);
            method.invoke(getApplication(), map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String readStream(InputStream in) throws IOException {
        // The whole stream is buffered before decoding, so a multi-byte character split across two
        // reads stays whole. The stream is closed even when a read fails.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class AboutFragmentAdapter extends FragmentPagerAdapter {

        public AboutFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions must match getPageTitle. Any position past 2 gets the permissions page.
            switch (position) {
                case 0:
                    return AboutAppInfoFragment.newInstance();
                case 1:
                    return AboutChangelogFragment.newInstance();
                case 2:
                    return AboutThirdPartyFragment.newInstance();
                default:
                    return AboutAppPermissionsFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // This must equal the number of pages that getItem and getPageTitle distinguish.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.about_tab_app_info);
                case 1:
                    return getString(R.string.about_tab_changelog);
                case 2:
                    return getString(R.string.about_tab_third_party);
                default:
                    return getString(R.string.about_tab_permissions);
            }
        }
    }

    /**
     * Fetches the releases from the data server; when the newest is not the installed version the
     * update dialog is shown. No answer shows nothing.
     */
    private class CheckUpdateThread extends AsyncTask<Void, Void, ArrayList<AppUpdate>> {

        @Override
        protected ArrayList<AppUpdate> doInBackground(Void... params) {
            // This runs off the main thread, so the network request does not block the UI.
            return AppUpdate.getAllAppUpdates(AboutFragmentActivity.this);
        }

        @Override
        protected void onPostExecute(ArrayList<AppUpdate> result) {
            // Once the user has left About, or it was destroyed to be recreated (e.g. turned), there is
            // no screen to show the dialog on.
            if (!isFinishing() && !getSupportFragmentManager().isDestroyed() && result != null && !result.get(0).isCurrentVersion(AboutFragmentActivity.this)) {
                // The first entry of the list is treated as the newest release, both in the check
                // and in the dialog.
                if (DEBUG_LOGGING)
                    Log.d(TAG, "Update available: " + result.get(0).getVersion());
                // The task can finish after the activity has saved its state, so the dialog is
                // added allowing state loss rather than through show().
                getSupportFragmentManager().beginTransaction()
                        .add(AppCurrentUpdateFragmentDialog.newInstance(result.get(0)), "update")
                        .commitAllowingStateLoss();
            }
        }
    }
}
