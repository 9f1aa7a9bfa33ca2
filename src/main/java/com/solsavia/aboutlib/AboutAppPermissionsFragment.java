/*
 * Shows the app's permissions as read from a bundled asset. When the activity is created it either
 * restores a saved list or starts an AsyncTask that parses permissions.xml into mPermissions
 * through AppPermissionParser. Once that list is in place, one row per entry is inflated into the
 * permission container. A loading, an error and a permission container are toggled so that only
 * one is visible after a fetch starts or ends. The list goes into the saved instance state once
 * the task has finished or when it was restored, and onCreateView must have stored the inflater
 * and containers before either path runs.
 */
package com.solsavia.aboutlib;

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
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

public class AboutAppPermissionsFragment extends Fragment {

    private static final String TAG = AboutAppPermissionsFragment.class.getSimpleName();


    /**
     * Shown only when the fetch task reports failure.
     */
    private LinearLayout mErrorContainer;

    private LinearLayout mLoadingContainer;

    private LinearLayout mPermissionContainer;

    /**
     * Kept from onCreateView so finalizePermissionLayout can inflate rows later, including from
     * the task's callback.
     */
    private LayoutInflater mInflater;

    /**
     * Null until a fetch starts or a saved list is restored; during a fetch the parser appends to
     * it off the UI thread. Its entries are Parcelable so the whole list can go into the saved
     * state.
     */
    private ArrayList<AppPermission> mPermissions;

    /**
     * Stays null when the list was restored, which onSaveInstanceState reads as nothing pending.
     */
    private FetchPermissionsThread mFetchTask;

    public static AboutAppPermissionsFragment newInstance() {
        AboutAppPermissionsFragment f = new AboutAppPermissionsFragment();
        return f;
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The key must match the one written in onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("permissions")) {
            mPermissions = savedInstanceState.getParcelableArrayList("permissions");
        }

        // A null list means no fetch has started yet, or it had not finished when the state was
        // saved. A list restored as empty still goes to the layout and shows no rows.
        if (mPermissions == null) {
            mFetchTask = new FetchPermissionsThread();
            mFetchTask.execute();
        } else {
            finalizePermissionLayout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View v = inflater.inflate(R.layout.about_permission_fragment, container, false);
        mErrorContainer = (LinearLayout) v.findViewById(R.id.error_container);
        mLoadingContainer = (LinearLayout) v.findViewById(R.id.loading_container);
        mPermissionContainer = (LinearLayout) v.findViewById(R.id.permission_container);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // While the task still fills the list, null is stored, so a restore parses the asset again
        // rather than show an unfinished list as complete.
        outState.putParcelableArrayList("permissions", mFetchTask != null && mFetchTask.getStatus() != AsyncTask.Status.FINISHED ? null : mPermissions);
        super.onSaveInstanceState(outState);
    }

    /**
     * Appends rows without clearing the container first, so it must run once per view. An empty
     * list adds no rows but still hides the loading view and shows the empty container.
     */
    private void finalizePermissionLayout() {
        if (AboutFragmentActivity.DEBUG_LOGGING)
            Log.d(TAG, "Finalizing Permission Layout");
        for (int i = 0; i < mPermissions.size(); i++) {
            // getView() is passed only so the row gets layout parameters from a parent; it is not
            // attached until addView below.
            LinearLayout l = (LinearLayout) mInflater.inflate(R.layout.about_permission_item, (ViewGroup) getView(), false);
            if (i == mPermissions.size() - 1) {
                // For three entries only the third row is changed: its divider is removed and the
                // new last child gets a 15dp bottom pad, which at density 2.0 becomes 30 pixels
                // after the int cast.
                l.removeViewAt(l.getChildCount() - 1); //remove last divider
                l.getChildAt(l.getChildCount() - 1).setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics())); //put back padding
            }
            ((TextView) l.findViewById(R.id.permission_name)).setText(mPermissions.get(i).getName());
            ((TextView) l.findViewById(R.id.permission_description)).setText(mPermissions.get(i).getDescription());
            mPermissionContainer.addView(l);
        }
        mErrorContainer.setVisibility(View.GONE);
        mLoadingContainer.setVisibility(View.GONE);
        mPermissionContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Thread to fetch the permissions list
     *
     */
    private class FetchPermissionsThread extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            // Initialize Variables
            if (AboutFragmentActivity.DEBUG_LOGGING)
                Log.d(TAG, "Starting Permissions Fetch");
            mPermissions = new ArrayList<>();
            mErrorContainer.setVisibility(View.GONE);
            mLoadingContainer.setVisibility(View.VISIBLE);
            mPermissionContainer.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // try-with-resources closes the asset stream on every path. Any exception while
            // opening or parsing, including one from a detached activity, makes the task report
            // false.
            try (InputStream response = getActivity().getAssets().open("permissions.xml")) {

                // The parser gets the shared list and fills it in place, which is why
                // onSaveInstanceState checks the task's status before saving it.
                AppPermissionParser fh = new AppPermissionParser(getActivity(), mPermissions);

                Xml.parse(response, Xml.Encoding.UTF_8, fh);
            } catch (Exception e) {
                if (AboutFragmentActivity.DEBUG_LOGGING)
                    Log.e(TAG, "", e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (AboutFragmentActivity.DEBUG_LOGGING)
                Log.d(TAG, "Permission Fetch Finished");
            // A fragment whose view is gone (rotation, back) has nothing to show the result in.
            if (getView() == null) {
                return;
            }
            // True only when parsing ran to its end without throwing.
            if (result) {
                finalizePermissionLayout();
            }
            else {
                if (AboutFragmentActivity.DEBUG_LOGGING)
                    Log.d(TAG, "Permission Fetch Failed");
                // On failure the loading and list views are hidden and the error container is
                // shown instead.
                mLoadingContainer.setVisibility(View.GONE);
                mPermissionContainer.setVisibility(View.GONE);
                mErrorContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
