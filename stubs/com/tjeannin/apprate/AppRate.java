/*
 * Stand-in for com.tjeannin.apprate.AppRate, the rate-this-app prompt library the app uses. No
 * package registry serves it, so this is a small implementation of our own, written from the
 * calls MainActivity.onStart makes: the constructor, the three setters and init().
 */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been launched often enough over enough days.
 * Counts live in the "apprate_prefs" preferences.
 */
public class AppRate {

    private static final String PREFS_NAME = "apprate_prefs";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "date_first_launch";
    private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";
    private static final String KEY_APP_CRASHED = "app_crashed";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Activity mActivity;
    private final SharedPreferences mPrefs;

    private long mMinDaysUntilPrompt = 0;
    private long mMinLaunchesUntilPrompt = 0;
    private boolean mShowIfHasCrashed = true;

    public AppRate(Activity activity) {
        mActivity = activity;
        mPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt) {
        mMinDaysUntilPrompt = minDaysUntilPrompt;
        return this;
    }

    public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
        mMinLaunchesUntilPrompt = minLaunchesUntilPrompt;
        return this;
    }

    public AppRate setShowIfAppHasCrashed(boolean showIfCrashed) {
        mShowIfHasCrashed = showIfCrashed;
        return this;
    }

    /**
     * Counts this launch and shows the rate dialog once both minimums are passed.
     */
    public void init() {
        // One crash recorder per process, however often init is called: a newer one takes the
        // place of the last, keeping the handler that was there before it.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashRecorder) {
            previous = ((CrashRecorder) previous).mPrevious;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(mPrefs, previous));

        if (mPrefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }
        if (!mShowIfHasCrashed && mPrefs.getBoolean(KEY_APP_CRASHED, false)) {
            return;
        }

        long now = System.currentTimeMillis();
        long launches = mPrefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = mPrefs.getLong(KEY_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        mPrefs.edit().putLong(KEY_LAUNCH_COUNT, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).commit();

        if (launches >= mMinLaunchesUntilPrompt && now - firstLaunch >= mMinDaysUntilPrompt * DAY_MILLIS) {
            showDialog();
        }
    }

    private void showDialog() {
        new AlertDialog.Builder(mActivity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + mActivity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No store app installed: nothing to open.
                        }
                        mPrefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPrefs.edit().putLong(KEY_LAUNCH_COUNT, 0)
                                .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).commit();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPrefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
                    }
                })
                .show();
    }

    /**
     * Records that the app has crashed, then hands the exception to the previous handler.
     */
    private static class CrashRecorder implements Thread.UncaughtExceptionHandler {
        private final SharedPreferences mPrefs;
        private final Thread.UncaughtExceptionHandler mPrevious;

        CrashRecorder(SharedPreferences prefs, Thread.UncaughtExceptionHandler previous) {
            mPrefs = prefs;
            mPrevious = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            mPrefs.edit().putBoolean(KEY_APP_CRASHED, true).commit();
            if (mPrevious != null) {
                mPrevious.uncaughtException(thread, ex);
            }
        }
    }
}
