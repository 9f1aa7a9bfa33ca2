/*
 * Shows the user's saved questions in a drag-sort list, with actions to share, copy and delete
 * them, and a multi-select action mode for acting on several at once. A background task loads the
 * saved texts from the app's database into mTextList, and refresh() sorts that list, hands it to
 * the adapter and chooses one of three layouts: content, load error or empty. Each delete clears
 * the item's inFavs flag, writes it through an update task and offers an undo bar whose Bundle
 * token carries what is needed to put the items back. The checked flag on each Text is the only
 * selection state, and the action mode title and the row backgrounds are both derived from it.
 */
package com.solsavia.randomQuestions;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsavia.randomQuestions.data.DatabaseHandler;
import com.solsavia.randomQuestions.data.Text;
import com.cocosw.undobar.UndoBarController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Receives undo callbacks for the undo bars it shows after single and bulk deletes.
 */
public class SavedFragmentList extends Fragment implements
        UndoBarController.AdvancedUndoListener {
    private static final String TAG = SavedFragmentList.class.getSimpleName();

    /**
     * Shares the same list object as mTextList once refresh() has run, so changes to the list show
     * after notifyDataSetChanged.
     */
    private EfficientAdapter mAdapter;
    /**
     * Null until the first load finishes; stays null if the load returned nothing, which refresh()
     * shows as a load error.
     */
    private ArrayList<Text> mTextList;
    private DragSortListView mListView;
    private DatabaseHandler mTextDatabase;
    // Taken in onCreate, as the background tasks can run after the fragment has left its activity.
    private RandomQuestions mApp;
    private LinearLayout mErrorLayout;
    private LinearLayout mContentLayout;
    private LinearLayout mLoadingLayout;
    private TextView mErrorText;
    private ImageView mErrorImage;

    /**
     * Non-null only while the multi-select mode is showing; onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode mActionMode;

    public static SavedFragmentList newInstance() {
        SavedFragmentList fragment = new SavedFragmentList();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application and its database handler are kept here for the AsyncTasks, which use
        // them off the UI thread.
        mApp = (RandomQuestions) getActivity().getApplication();
        mTextDatabase = mApp.getTextDatabase();
    }

    /**
     * Expects a list that has already loaded, since it reads mTextList directly.
     */
    public boolean isEmpty() {
        return mTextList.isEmpty();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Swipe removals and the popup's delete both end in onRemove.
        mListView.setRemoveListener(onRemove);

        mAdapter = new EfficientAdapter(getActivity());

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
                // Outside multi-select, a tap opens the per-row actions anchored at the row's
                // overflow icon; inside it, a tap toggles the row's check and updates the title,
                // or ends the mode when nothing is left checked.
                if (mActionMode == null) {
                    showActions(v.findViewById(R.id.pop), position);
                } else {
                    mTextList.get(position).checked = !mTextList.get(position).checked;
                    refresh();
                    onStartActionMode(getCheckedCount());
                }
            }
        });

        // A long press toggles the row's check and starts the action mode if it is not already
        // running.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                mTextList.get(position).checked = !mTextList.get(position).checked;
                refresh();

                onStartActionMode(getCheckedCount());

                return true;
            }
        });

        // A restored Bundle brings back the list with its checked flags, so the selection survives
        // recreation; only when no list was saved is the database queried again.
        if (savedInstanceState != null) {
            mTextList = savedInstanceState.getParcelableArrayList("Texts");
            if (mTextList == null) {
                new GetSavedTexts().execute();
            } else {
                refresh();

                // The "actions" flag from onSaveInstanceState restarts the action mode so the
                // restored checks stay actionable.
                if (savedInstanceState.getBoolean("actions")) {
                    onStartActionMode(getCheckedCount());
                }
            }
        } else {
            new GetSavedTexts().execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses any showing undo bar; the delete it offered to undo has already been written
        // to the database.
        UndoBarController.clear(getActivity());
    }

    /**
     * Reads the "fav_sort" preference (a number stored as a string, default "0") and copies it
     * into each item's sortMethod before sorting with Text's natural ordering, so the order
     * follows the current setting on every refresh.
     */
    public void refresh() {
        if (mTextList != null && !mTextList.isEmpty()) {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            for (int i = 0; i < mTextList.size(); i++) {
                mTextList.get(i).sortMethod = Integer.parseInt(pref.getString(
                        "fav_sort", "0"));
            }
            Collections.sort(mTextList);

            mAdapter.setTexts(mTextList);
            mAdapter.notifyDataSetChanged();

            ((SavedTextActivity) getActivity()).setCount(mTextList.size());

            mErrorLayout.setVisibility(View.GONE);
            mContentLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
        } else {
            // A null list means the load produced nothing, which is shown as an error; a non-null
            // empty list shows the "no saved texts" message instead.
            if (mTextList == null) {
                mErrorLayout.setVisibility(View.VISIBLE);
                mContentLayout.setVisibility(View.GONE);
                ((SavedTextActivity) getActivity()).setCount(0);
                mLoadingLayout.setVisibility(View.GONE);

                mErrorText.setText(getString(R.string.unable_to_load_saved_texts));
                mErrorImage.setImageResource(R.drawable.ic_error);
            } else {
                mErrorLayout.setVisibility(View.VISIBLE);
                mContentLayout.setVisibility(View.GONE);
                ((SavedTextActivity) getActivity()).setCount(mTextList.size());
                mLoadingLayout.setVisibility(View.GONE);

                mErrorText.setText(getString(R.string.favs_empty));
                mErrorImage.setImageResource(R.drawable.ic_save_text);
            }
        }
    }

    /**
     * Stops at the first checked item, so it costs at most one pass over the list.
     */
    public boolean isOneChecked() {
        for (int i = 0; i < mTextList.size(); i++) {
            if (mTextList.get(i).checked) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts checked items in a full pass; the action mode title and its end both come from this
     * number.
     */
    public int getCheckedCount() {
        int count = 0;
        for (int i = 0; i < mTextList.size(); i++) {
            if (mTextList.get(i).checked) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks or unchecks every item; only selecting starts or retitles the action mode, since
     * deselecting is done while the mode is ending.
     */
    public void selectAll(boolean select) {
        for (int i = 0; i < mTextList.size(); i++) {
            mTextList.get(i).checked = select;
        }
        refresh();

        if (select) {
            onStartActionMode(mTextList.size());
        }
    }

    /**
     * Caches the list and the three state layouts here; refresh() and the load task switch their
     * visibility.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.text_saved_fragment, container,
                false);

        mListView = (DragSortListView) v.findViewById(R.id.text_list);
        mErrorLayout = (LinearLayout) v.findViewById(R.id.error_container);
        mContentLayout = (LinearLayout) v.findViewById(R.id.content_container);
        mLoadingLayout = (LinearLayout) v.findViewById(R.id.loading_container);
        mErrorText = (TextView) v.findViewById(R.id.error_text);
        mErrorImage = (ImageView) v.findViewById(R.id.error_image);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the whole list, checked flags included, plus whether the action mode was showing.
        outState.putParcelableArrayList("Texts", mTextList);
        outState.putBoolean("actions", (mActionMode != null));
    }

    /*
     * Builds a plain-text share intent containing the given texts.
     */
    public Intent generateShareIntent(ArrayList<Text> texts) {
        // Joins the texts as "Question: " entries separated by a blank line, for example texts A
        // and B give "Question: A\n\nQuestion: B".
        String share = "";
        for (int i = 0; i < texts.size(); i++) {
            share += "Question: ";
            share += texts.get(i).text;
            if (i != texts.size() - 1) {
                share += "\n\n";
            }
        }
        // The store link is appended unless the "support_development" preference has been turned
        // off, and it defaults to on.
        if (PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getBoolean("support_development", true)) {
            share += "\n\n\n\n\nQuestion with Random Questions on Android:\nhttps://market.android.com/details?id=com.solsavia.randomQuestions&feature=search_result";
        }

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        i.putExtra(Intent.EXTRA_TEXT, share);
        return i;
    }

    /**
     * The menu item's id and the captured row position go to handlePopUpAction, which is the same
     * handler the dialog uses.
     */
    private void showPopupMenu(View v, final int position) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.getMenuInflater().inflate(R.menu.saved_actions_menu,
                popupMenu.getMenu());
        popupMenu
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return handlePopUpAction(item.getItemId(), position);
                    }
                });
        popupMenu.show();
    }

    /**
     * PopupMenu is used from Ice Cream Sandwich on; older releases get a list dialog with the same
     * actions.
     */
    public void showActions(View v, final int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            showPopupMenu(v, position);
        } else {
            showActionsDialog(position);
        }
    }

    public void showActionsDialog(final int position) {
        // Show a dialog listing the available actions

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The array's order must match the index mapping in getIdForActionDialog.
        String[] items = getResources().getStringArray(R.array.saved_actions);

        String title = getString(R.string.saved_text);
        builder.setTitle(title);

        builder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                handlePopUpAction(getIdForActionDialog(item), position);
            }

        }).show();
    }

    /**
     * Maps a dialog row to the popup menu id for the same action: 0 copy, 1 delete, 2 share; any
     * other index gives -1, which handlePopUpAction does not handle.
     */
    public int getIdForActionDialog(int index) {
        int id = -1;

        switch (index) {
            case 0:
                id = R.id.action_copy;
                break;
            case 1:
                id = R.id.action_delete;
                break;
            case 2:
                id = R.id.action_share;
                break;
        }

        return id;
    }

    /**
     * Formats a millisecond timestamp as a numeric date plus time in the device locale.
     */
    public String getDate(long milliSeconds) {
        return DateUtils.formatDateTime(getActivity(), milliSeconds,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_NUMERIC_DATE
        );
    }

    /**
     * Returns whether the id matched one of the three row actions, so unknown ids are reported as
     * not handled.
     */
    public boolean handlePopUpAction(int id, int position) {
        boolean handled = false;

        switch (id) {
            case R.id.action_share:
                // A one-element list lets the single share reuse the multi-item share text
                // builder.
                ArrayList<Text> temp = new ArrayList<Text>();
                temp.add(mTextList.get(position));
                startActivity(Intent
                        .createChooser(generateShareIntent(temp), "Select..."));
                handled = true;
                break;
            case R.id.action_copy:
                // Honeycomb and later use the ClipData clipboard; older releases use the text-only
                // clipboard service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label",
                            mTextList.get(position).text);
                    clipboard.setPrimaryClip(clip);
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(mTextList.get(position).text);
                }
                handled = true;
                break;
            case R.id.action_delete:

                // Removal goes through the list view, so a menu delete takes the same path as a
                // swipe, including the undo bar.
                mListView.removeItem(position);
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * Starts the mode on the first check and retitles it on each change; a count of zero finishes
     * the mode, and onDestroyActionMode then unchecks everything.
     */
    public void onStartActionMode(int count) {
        if (count != 0) {
            if (mActionMode == null) {
                mActionMode = ((ActionBarActivity)getActivity())
                        .startSupportActionMode(new AnActionModeOfEpicProportions());
            }

            // The title uses the live checked count, for example 1 gives "1 Question Selected" and
            // 3 gives "3 Questions Selected".
            mActionMode.setTitle((getCheckedCount() == 1) ? "1 Question Selected"
                    : getCheckedCount() + " Questions Selected");
        } else {
            mActionMode.finish();
        }
    }

    /**
     * Adapter that reads the list handed over by setTexts and marks checked rows with a different
     * background.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<Text> adapterTexts;

        public EfficientAdapter(Context _context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(_context);
            adapterTexts = new ArrayList<Text>();
        }

        /**
         * Stores the reference rather than a copy, so the adapter sees every later change to the
         * fragment's list.
         */
        public void setTexts(ArrayList<Text> texts) {
            adapterTexts = texts;
        }

        /**
         * The number of items in the list is determined by the number of
         * texts in our list.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return adapterTexts == null ? 0 : adapterTexts.size();
        }

        /**
         * Returns the text shown at the given position.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return adapterTexts.get(position);
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            // Ids are positions, so they change whenever refresh() re-sorts or an item is removed.
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is
            // no need
            // to re-inflate it. We only inflate a new View when the convertView
            // supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.saved_list_item, null);

                // Creates a ViewHolder and store references to the child
                // views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.textDisplay = (TextView) convertView
                        .findViewById(R.id.text_text);
                holder.pop = (ImageView) convertView.findViewById(R.id.pop);
                holder.background = (RelativeLayout) convertView;

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the child views.
                holder = (ViewHolder) convertView.getTag();
            }

            // The background is set on every bind because recycled rows may carry the previous
            // item's checked look.
            if (adapterTexts.get(position).checked) {
                holder.background
                        .setBackgroundResource(R.drawable.app_list_item_background_checked);
            } else {
                holder.background
                        .setBackgroundResource(R.drawable.app_list_item_background_selector);
            }

            // Bind the data efficiently with the holder.
            holder.textDisplay.setText(adapterTexts.get(position).text + "  #"
                    + adapterTexts.get(position).index);
            // The listener is replaced on each bind so a recycled row's overflow icon acts on its
            // current position.
            holder.pop.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showActions(v, position);
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView textDisplay;
            RelativeLayout background;
            ImageView pop;
        }
    }

    /**
     * Builds the undo token before removing the item, because it needs the item's index and object
     * at that point.
     */
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // delete
            Bundle bundle = new Bundle();
            bundle.putInt("index", which);
            // Action 0 marks a single delete; onUndo uses it to tell this token from a bulk-delete
            // one.
            bundle.putInt("action", 0);
            bundle.putParcelable("item", mTextList.get(which));

            mTextList.get(which).inFavs = false;
            new UpdateText().execute(mTextList.get(which));
            mTextList.remove(which);
            refresh();

            // After a delete during multi-select the title is recounted, and the mode ends if the
            // removed row was the last checked one.
            if (mActionMode != null) {
                onStartActionMode(getCheckedCount());
            }

            new UndoBarController.UndoBar(getActivity())
                    .message(getString(R.string.text_deleted))
                    .listener(SavedFragmentList.this).token(bundle).show();
        }
    };

    @Override
    public void onHide(Parcelable token) {

    }

    @Override
    public void onClear(Parcelable[] tokens) {

    }

    @Override
    public void onUndo(Parcelable token) {
        if (token != null) {
            // Tokens with an unknown action are ignored.
            switch (((Bundle) token).getInt("action")) {
                case 0:
                    Text item = ((Bundle) token).getParcelable("item");
                    // Re-inserts the item at the index it had when it was swiped away, or at the end
                    // if later deletes have shrunk the list below it; refresh() sorts it anyway.
                    mTextList.add(Math.min(((Bundle) token).getInt("index"), mTextList.size()), item);
                    // The token holds the object whose inFavs the delete cleared, so the
                    // favourite is set again before it is written back.
                    item.inFavs = true;
                    new UpdateText().execute(item);
                    refresh();
                    break;
                case 1:
                    ArrayList<Integer> positions = ((Bundle) token)
                            .getIntegerArrayList("positions");
                    ArrayList<Text> items = ((Bundle) token)
                            .getParcelableArrayList("items");

                    // Items are re-inserted in the order they were removed, each at its recorded
                    // index (or the end, as above). Positions and items must be the same length and
                    // in the same order.
                    for (int i = 0; i < items.size(); i++) {
                        // Restored items come back unchecked, so they do not rejoin a selection
                        // that has already ended.
                        items.get(i).checked=false;
                        items.get(i).inFavs = true;
                        mTextList.add(Math.min(positions.get(i), mTextList.size()), items.get(i));
                    }

                    // One task writes every restored item and updates the app's in-memory copies.
                    new UpdateAllText().execute(items);
                    refresh();
                    break;
            }
        }
    }

    /**
     * Callback for the multi-select action bar with delete, share, select-all and deselect-all.
     */
    private final class AnActionModeOfEpicProportions implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.saved_multiple_actions_menu,
                    menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;

            switch (item.getItemId()) {
                case R.id.action_delete_all:
                    // delete
                    ArrayList<Text> forDelete = new ArrayList<Text>();
                    ArrayList<Integer> positions = new ArrayList<Integer>();
                    // Removing a checked item shifts the rest down, so i is decremented to recheck
                    // the same index; each recorded position is therefore the index in the
                    // already-shrunk list, for example B and C checked in [A,B,C,D] record [1,1].
                    for (int i = 0; i < mTextList.size(); i++) {
                        if (mTextList.get(i).checked) {
                            positions.add(i);
                            mTextList.get(i).inFavs=false;
                            forDelete.add(mTextList.get(i));
                            mTextList.remove(i);
                            i--;
                        }
                    }

                    new UpdateAllText().execute(forDelete);

                    Bundle bundle = new Bundle();
                    bundle.putInt("action", 1);
                    bundle.putParcelableArrayList("items", forDelete);
                    bundle.putIntegerArrayList("positions", positions);

                    // The message puts the count before the matching singular or plural string,
                    // for example 3 deletes give "3 " followed by the plural text.
                    new UndoBarController.UndoBar(getActivity())
                            .message(
                                    forDelete.size()
                                            + " "
                                            + getString((forDelete.size() > 1) ? R.string.texts_deleted
                                            : R.string.text_deleted))
                            .listener(SavedFragmentList.this).token(bundle)
                            .show();

                    refresh();

                    // Finishing the mode calls onDestroyActionMode, which unchecks any rows and
                    // clears mActionMode.
                    mode.finish();
                    handled = true;
                    break;
                case R.id.action_share_all:
                    ArrayList<Text> selected = new ArrayList<Text>();
                    // Collects the checked items in their current list order for a single combined
                    // share.
                    for (int i = 0; i < mTextList.size(); i++) {
                        if (mTextList.get(i).checked) {
                            selected.add(mTextList.get(i));
                        }
                    }
                    startActivity(Intent.createChooser(
                            generateShareIntent(selected), "Select..."));
                    mode.finish();
                    handled = true;
                    break;
                case R.id.action_select_all:
                    selectAll(true);
                    handled = true;
                    break;
                case R.id.action_deselect_all:
                    // Deselecting is done by ending the mode, because onDestroyActionMode unchecks
                    // every item.
                    mode.finish();
                    handled = true;
                    break;
                default:
                    mode.finish();
                    handled = false;
                    break;
            }

            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Unchecks all rows before the field is cleared; selectAll(false) only refreshes and
            // does not call back into onStartActionMode.
            selectAll(false);
            mActionMode = null;
        }
    }

    private class GetSavedTexts extends
            AsyncTask<Void, Integer, ArrayList<Text>> {
        @Override
        protected void onPreExecute() {
            // A fresh load ends any running selection, since the items it refers to are about to
            // be replaced.
            if (mActionMode != null) {
                mActionMode.finish();
            }

            mErrorLayout.setVisibility(View.GONE);
            mContentLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Text> doInBackground(Void... args) {
            // The handler is opened only if needed and is closed after the query, so each task
            // leaves it closed.
            if (!mTextDatabase.isOpen()) {
                mTextDatabase.open();
            }
            ArrayList<Text> textList = mTextDatabase.getAllFavText();
            mTextDatabase.close();

            return textList;
        }

        @Override
        protected void onPostExecute(ArrayList<Text> result) {
            // A fragment left while loading (e.g. on rotation) shows nothing; its new instance
            // loads the list again.
            if (!isAdded()) {
                return;
            }
            mTextList = result;

            refresh();
        }
    }

    /**
     * Writes one Text back to the database and mirrors its inFavs flag into the app's in-memory
     * question list.
     */
    private class UpdateText extends AsyncTask<Text, Integer, Boolean> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Text... texts) {
            boolean success = true;
            if (!mTextDatabase.isOpen()) {
                mTextDatabase.open();
            }
            ArrayList<Text> appTexts = mApp.getTexts();
            // Matches by text content, so every in-memory entry with the same text gets the new
            // flag.
            for (int i = 0; i < appTexts.size(); i++) {
                if (appTexts.get(i).text.equals(texts[0].text)) {
                    appTexts.get(i).inFavs = texts[0].inFavs;
                }
            }

            // Success is reported only when updateText returns exactly 1.
            if (mTextDatabase.updateText(texts[0]) != 1) {
                success = false;
            }
            mTextDatabase.close();

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null) {
                if (result) {
                } else {
                }
            }
        }
    }

    /**
     * Bulk form of UpdateText for the list passed as the first argument; it runs the same
     * in-memory sync and write for each item.
     */
    private class UpdateAllText extends
            AsyncTask<ArrayList<Text>, Integer, Boolean> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(ArrayList<Text>... texts) {
            if (!mTextDatabase.isOpen()) {
                mTextDatabase.open();
            }
            boolean success = true;
            ArrayList<Text> appTexts = mApp.getTexts();
            for (int i = 0; i < texts[0].size(); i++) {
                for (int q = 0; q < appTexts.size(); q++) {
                    if (appTexts.get(q).text.equals(texts[0].get(i).text)) {
                        appTexts.get(q).inFavs = texts[0].get(i).inFavs;
                    }
                }

                // A failed write only clears the success flag; the loop still writes the remaining
                // items.
                if (mTextDatabase.updateText(texts[0].get(i)) != 1) {
                    success = false;
                }
            }

            mTextDatabase.close();

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null) {
                if (result) {
                } else {
                }
            }
        }
    }
}
