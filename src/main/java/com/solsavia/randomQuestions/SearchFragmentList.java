/*
 * Shows a searchable list of question texts passed in through the fragment arguments, filters them
 * case-insensitively by the current query and sorts the matches. Tapping a row toggles its
 * favorite flag, while long-pressing starts a multi-select action mode whose title tracks the
 * checked count. Per-row actions come from a popup menu or, on older platforms, a dialog, and both
 * route through onActionClicked. Favorite changes are written back on AsyncTasks that update both
 * the application's shared text list and the database. Views must exist before refresh runs, and
 * the host activity receives the visible count through OnTextCountChangeListener.
 */
package com.solsavia.randomQuestions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavia.randomQuestions.data.DatabaseHandler;
import com.solsavia.randomQuestions.data.Text;

import java.util.ArrayList;
import java.util.Collections;

public class SearchFragmentList extends Fragment {
	
	private static final String TAG = SearchFragmentList.class.getSimpleName();


	private String mSearchQuery;

	
	private ListView mListView;
	private EfficientAdapter mAdapter;

	private ArrayList<Text> mSearchTexts; //will hold the items matching the current query
	private ArrayList<Text> mBackupTextList; //will hold the items passed to the class
	

	private DatabaseHandler mTextDatabase;
	// Taken in onCreate, as the background tasks can run after the fragment has left its activity.
	private RandomQuestions mApp;

	private ActionMode mActionMode;
	
	/**
	 * Set in onAttach from the host activity; refresh reports the match count through it.
	 */
	private OnTextCountChangeListener mOnTextCountChangeListener;
	
	private LinearLayout mErrorLayout;
	private LinearLayout mLoadingLayout;
	private LinearLayout mContentLayout;
	
	private TextView mErrorText; //the error text shown if the Texts list is empty
	private ImageView mErrorImage;
	
	/**
	 * Packs the texts and the initial query into the arguments bundle, where onCreate reads them
	 * back under the same "texts" and "query" keys.
	 */
	public static SearchFragmentList newInstance(ArrayList<Parcelable> texts, String query){
		SearchFragmentList fragment = new SearchFragmentList();
		Bundle args = new Bundle();
		args.putParcelableArrayList("texts", texts);
		args.putString("query", query);
		fragment.setArguments(args);
		return fragment;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		
		mBackupTextList = getArguments().getParcelableArrayList("texts");
		mApp = (RandomQuestions) getActivity().getApplication();
		mTextDatabase = mApp.getTextDatabase();
		
		// A saved query wins over the argument query, so a search typed after creation survives
		// recreation of the fragment.
		if(savedInstanceState != null)
			mSearchQuery = savedInstanceState.getString("query");
		else
			mSearchQuery = getArguments().getString("query");



	}
	
	/**
	 * Replaces the query and rebuilds the visible list at once; each call rescans the full backup
	 * list.
	 */
	public void search(String text){
		mSearchQuery = text;
		refresh();
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.text_search_fragment, null);
		mListView = (ListView)v.findViewById(R.id.text_list);


		mErrorLayout = (LinearLayout)v.findViewById(R.id.error_container);
		mContentLayout = (LinearLayout)v.findViewById(R.id.content_container);
		mLoadingLayout = (LinearLayout)v.findViewById(R.id.loading_container);
		mErrorText = (TextView)v.findViewById(R.id.error_text);
		mErrorImage = (ImageView)v.findViewById(R.id.error_image);

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		mAdapter = new EfficientAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View child,
					int position, long id) {
				// Outside action mode a tap toggles the favorite flag and persists it in the
				// background. Inside the mode a tap toggles selection and then updates or ends the
				// mode through the new checked count.
				if(mActionMode == null){
					mSearchTexts.get(position).inFavs = !mSearchTexts.get(position).inFavs;
					
					new UpdateText().execute(mSearchTexts.get(position));
					
					refresh();
				}else{
					mSearchTexts.get(position).checked = !mSearchTexts.get(position).checked;
					refresh();
					onStartActionMode(getCheckedCount());
				}
				
			}
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View child,
					int position, long id) {
				// A long press always toggles selection, so it starts action mode on the first
				// checked row and can also uncheck a row while the mode is active.
				mSearchTexts.get(position).checked = !mSearchTexts.get(position).checked;
				refresh();
				onStartActionMode(getCheckedCount());
				return true;
			}
		});
		
		//the list has to be built before the checked items can be counted
		refresh();
		
		// The "actions" flag written in onSaveInstanceState restarts the action mode; if no
		// restored row is checked, onStartActionMode starts nothing.
		if(savedInstanceState != null && savedInstanceState.getBoolean("actions"))
			onStartActionMode(getCheckedCount());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		outState.putString("query", mSearchQuery);
		// Only whether action mode was active is stored; the checked flags live on the Text
		// objects themselves.
		outState.putBoolean("actions", mActionMode != null);
		
		super.onSaveInstanceState(outState);
	}
	
	/*
	 * Refresh, clean, and sort the list
	 */
	public void refresh(){

		// A non-empty query filters by case-insensitive substring, e.g. query "dog" keeps "Your
		// favorite Dog?"; a null or empty query shows everything.
		if(mSearchQuery != null && mSearchQuery.length() > 0){

			if(mSearchTexts == null)
				mSearchTexts = new ArrayList<Text>();
			
			// mSearchTexts is either new or a clone here, so clearing it never empties
			// mBackupTextList.
			mSearchTexts.clear();
			
			for(int i = 0; i < mBackupTextList.size(); i++){
				if(mBackupTextList.get(i).text.toLowerCase().contains(mSearchQuery.toLowerCase())){
					mSearchTexts.add(mBackupTextList.get(i));
				}
			}
		}else{
			// ArrayList.clone is shallow: the list is new but the Text objects are shared, so
			// toggling checked or inFavs on a visible item also changes it in mBackupTextList.
			mSearchTexts = (ArrayList<Text>)mBackupTextList.clone();
		}
		
		if(!mSearchTexts.isEmpty()){
			
			// Every item gets sortMethod 4 before Collections.sort applies the natural ordering of
			// Text.
			for(int i = 0; i < mSearchTexts.size(); i++)
				mSearchTexts.get(i).sortMethod = 4;
			
			Collections.sort(mSearchTexts);
			
			mContentLayout.setVisibility(View.VISIBLE);
			mErrorLayout.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.GONE);
			
			// The adapter keeps this same list reference, so later flag changes on mSearchTexts
			// show up on the next notifyDataSetChanged.
			mAdapter.setTexts(mSearchTexts);
			
			// The count is passed as text, e.g. "12"; the empty branch sends "" instead of "0".
			if(mOnTextCountChangeListener != null)
				mOnTextCountChangeListener.onTextCountChange(mSearchTexts.size() + "");
		}else if(mSearchTexts.isEmpty()){
			mContentLayout.setVisibility(View.GONE);
			mErrorLayout.setVisibility(View.VISIBLE);
			// This branch shows the error panel; the adapter keeps its previous list because its
			// container is hidden.
			mErrorText.setText(getActivity().getString(R.string.no_texts_search));
			mErrorImage.setImageResource(R.drawable.ic_error);
			mLoadingLayout.setVisibility(View.GONE);

			
			if(mOnTextCountChangeListener != null)
				mOnTextCountChangeListener.onTextCountChange("");
		}

	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The host activity must implement OnTextCountChangeListener, or this cast throws
		// ClassCastException.
		mOnTextCountChangeListener = (OnTextCountChangeListener)activity;
	}


	/**
	 * position indexes mSearchTexts, so it must come from the current list. Ids with no case, such
	 * as the -1 from getIdForActionDialog, do nothing and still return true.
	 */
	public boolean onActionClicked(int id, int position){
		switch(id){
		case R.id.action_share:
			// The chooser throws ActivityNotFoundException when nothing can take the intent, and
			// that case becomes a toast instead of a crash.
			try{
				startActivity(Intent.createChooser(generateShareIntent(getSingleArrayList(mSearchTexts.get(position))), "Select..."));
			}catch(ActivityNotFoundException e){
				Toast.makeText(getActivity(), R.string.prompt_no_email_clients, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.action_copy:
			copyToClipboard(getSingleArrayList(mSearchTexts.get(position)));
			break;
		case R.id.action_delete:
			// In both favorite cases the flag is set synchronously before the task starts, so
			// refresh shows the new state whether it runs before or after the database write.
			mSearchTexts.get(position).inFavs = false;
			
			new UpdateText().execute(mSearchTexts.get(position));
			
			refresh();
			break;
		case R.id.action_save:
			mSearchTexts.get(position).inFavs = true;

			refresh();
			
			new UpdateText().execute(mSearchTexts.get(position));
			
			break;
		}
		
		return true; //assume that all actions execute ok
	}
	
	/*
	 * Generate a share intent for the given text
	 */
	public Intent generateShareIntent(ArrayList<Text> texts){

		
		String share = "";
		
		// Each text gets a "Question: " prefix and entries are separated by a blank line with no
		// trailing separator, e.g. texts "A" and "B" give "Question: A\n\nQuestion: B".
		for(int i = 0; i < texts.size(); i++){

			share += "Question: ";
			share += texts.get(i).text;
			
			if(i != texts.size() - 1){
				share += "\n\n";
			}
		}
		
		//Appends a link to the app if the user allows it
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The preference defaults to true, so a promotional message is appended unless the user
		// turned it off.
		if(settings.getBoolean("support_development", true)){
			share += "\n\n\n\n\nThis question was found using the Random Questions Android App:\nhttps://market.android.com/details?id=com.solsavia.randomQuestions&feature=search_result";
		}
		
		Intent i = new Intent(android.content.Intent.ACTION_SEND); 
		i.setType("text/plain"); 
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		i.putExtra(android.content.Intent.EXTRA_TEXT, share);
		
		return i;
	
	}
	
	/**
	 * Wraps one text so single-row actions can reuse the list-based share and copy methods.
	 */
	public ArrayList<Text> getSingleArrayList(Text text){
		
		ArrayList<Text> texts = new ArrayList<Text>();
		texts.add(text);
		return texts;
		
	}
	
	/*
	 * Copy the given text to the system's clip board
	 */
	@SuppressWarnings("deprecation")
	public void copyToClipboard(ArrayList<Text> texts){
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		
		String joined = "";
		
		// Texts are joined with ", ", e.g. "A" and "B" become "A, B".
		for(int i = 0; i < texts.size(); i++){
			joined += texts.get(i).text;
			if(i != texts.size() - 1)
				joined += ", ";
		}
		
		// From Honeycomb on, the text is set as a ClipData; earlier versions use the older
		// android.text ClipboardManager with plain setText.
		if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB){
		    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
		        getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
		        android.content.ClipData clip = android.content.ClipData.newPlainText("label", joined);
		        clipboard.setPrimaryClip(clip);
		} else{
		    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) 
		        getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
		        clipboard.setText(joined);
		}
		
		// The toast wording depends on whether one text or several were copied.
		if(texts.size() == 1)
			Toast.makeText(getActivity(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(getActivity(), R.string.texts_copied_to_clipboard, Toast.LENGTH_SHORT).show();
	}

	public void showActions(View v, final int position){
		// Ice Cream Sandwich and later get a PopupMenu; older versions fall back to a list dialog
		// with the same actions.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			showPopupMenu(v, position);
		}else{
			showActionsDialog(position);
		}
	}
	
	/*
	 * Show the actions for the text at position
	 */
	public void showActionsDialog(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Saved and unsaved texts get different item arrays, and the chosen index is translated by
		// getIdForActionDialog so both paths share onActionClicked.
		String[] items = getResources().getStringArray(mSearchTexts.get(position).inFavs ? R.array.search_saved_actions : R.array.search_actions);
		String title = getString(R.string.search_text);
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int item) {
				onActionClicked(getIdForActionDialog(item, mSearchTexts.get(position).inFavs), position);
			}
		}).show();
	}
	
	/*
	 * Shows a popumenu for the given text
	 */
	@SuppressLint("NewApi")
	private void showPopupMenu(View v, final int position){
		PopupMenu popupMenu = new PopupMenu(getActivity(), v);
		// The menu resource follows the current favorite flag, so a saved text offers removal and
		// an unsaved one offers saving.
		popupMenu.getMenuInflater().inflate(mSearchTexts.get(position).inFavs ?  R.menu.search_actions_saved_menu : R.menu.search_actions_menu, popupMenu.getMenu());
		
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onActionClicked(item.getItemId(), position);
			}
		});
		
		popupMenu.show();
		
	}
	
	/**
	 * Maps a dialog row index to the menu id onActionClicked expects: 0 copy, 1 share, 2 delete or
	 * save depending on saved; any other index gives -1.
	 */
	public int getIdForActionDialog(int index, boolean saved){
		int id = -1;
		switch(index){
		case 0: //copy
			id = R.id.action_copy;
			break;
		case 1: //share
			id = R.id.action_share;
			break;
		case 2: //favorite
			if(saved)
				id = R.id.action_delete;
			else
				id = R.id.action_save;
			break;
		}
		
		return id;
	}
	
	/*
	 * Called when the user clicks closes the search box
	 */
	public void onSearchClosed(){
		// Clearing the query makes refresh show the whole backup list.
		mSearchQuery = null;
		refresh();
	}
	
	/*
	 * Called when the user clicks opens the search box
	 */
	public void onSearchOpen(){
		// Opening the search box also starts from the full list rather than the last query.
		mSearchQuery = null;
		refresh();
	}
	
	
	/**
	 * ListView adapter that reuses row views through a ViewHolder stored in each row's tag, so
	 * findViewById runs only when a row is first inflated.
	 */
	private class EfficientAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private ArrayList<Text> adapterTexts;
		
		public EfficientAdapter(Context _context){
			mInflater = LayoutInflater.from(_context);
			adapterTexts = new ArrayList<Text>();
		}
		
		/**
		 * Stores the caller's list without copying, so the adapter and the fragment share one
		 * list.
		 */
		public void setTexts(ArrayList<Text> texts){
			this.adapterTexts = texts;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return adapterTexts == null ? 0 : adapterTexts.size();
		}

		@Override
		public Object getItem(int position) {
			return adapterTexts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change whenever the list is refiltered or resorted.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Only a fresh row is inflated and looked up; its root view is cast to RelativeLayout
			// to serve as the background. A recycled row reuses the holder from its tag.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.search_list_item, null);
				holder = new ViewHolder();
				
				holder.textDisplay = (TextView)convertView.findViewById(R.id.text_text);
				holder.pop = (ImageView)convertView.findViewById(R.id.pop);
				holder.background = (RelativeLayout)convertView;
				holder.favIndicator = (ImageView)convertView.findViewById(R.id.fav_indicator);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Every bound field is reset on each call because a recycled row still shows the
			// previous item's state.
			if(adapterTexts.get(position).checked)
				holder.background.setBackgroundResource(R.drawable.app_list_item_background_checked);
			else
				holder.background.setBackgroundResource(R.drawable.app_list_item_background_selector);
			
			holder.favIndicator.setImageResource(adapterTexts.get(position).inFavs ? R.drawable.ic_action_purchased : R.drawable.ic_action_not_purchased);
			
			// Rows show the text followed by two spaces and its index, e.g. "Why?  #7".
			holder.textDisplay.setText(adapterTexts.get(position).text + "  #" + adapterTexts.get(position).index);

			// A new listener is set on each bind so a recycled row's menu button opens actions for
			// its current position.
			holder.pop.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showActions(v, position);
				}
			});
			
			return convertView;
		}
		class ViewHolder{
			TextView textDisplay;
			ImageView pop, favIndicator;
			RelativeLayout background;
		}
		
	}
	

	
	/**
	 * Implemented by the host activity; receives the visible count as a string, or "" when nothing
	 * matches.
	 */
	public interface OnTextCountChangeListener{
		public void onTextCountChange(String countText);
	}

	
	public boolean isOneChecked(){
		for(int i = 0; i < mSearchTexts.size(); i++){
			if(mSearchTexts.get(i).checked)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Counts checked flags in the visible list only; the count is used to title or end the action
	 * mode.
	 */
	public int getCheckedCount(){
		int count = 0;
		
		for(int i = 0; i < mSearchTexts.size(); i++){
			if(mSearchTexts.get(i).checked)
				count++;
		}
		
		return count;
	}
	
	/**
	 * Sets or clears the checked flag on every visible item. Only selecting updates the action
	 * mode, since clearing is called from onDestroyActionMode itself.
	 */
	public void selectAll(boolean select){
		for(int i = 0; i < mSearchTexts.size(); i++)
			mSearchTexts.get(i).checked = select;
		
		refresh();
		
		if(select)
			onStartActionMode(mSearchTexts.size());
	}
	
	/*
	 * Called when the long-click action mode is started
	 */
	public void onStartActionMode(int count){
		// Zero checked rows finish the mode, and its onDestroyActionMode clears all checks and
		// nulls mActionMode. Otherwise the mode is started once and retitled, e.g. a count of 3
		// gives "3 Questions Selected".
		if(count == 0){
			if(mActionMode != null)
				mActionMode.finish();
		}else{
			if(mActionMode == null)
				mActionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(new AnActionModeOfEpicProportions());

			mActionMode.setTitle(count == 1 ? "1 Question Selected" : (count + " Questions Selected"));
		}
	}
	
	/*
	 * Called to handle the multiple choice action bar
	 */
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback{

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch(item.getItemId()){
			// Delete and save both flip inFavs on every checked row, persist the rows as one
			// batch, then finish the mode, which clears the checks.
			case R.id.action_delete_all:
				ArrayList<Text> forDelete = new ArrayList<Text>();
				for(int i = 0; i < mSearchTexts.size(); i++){
					if(mSearchTexts.get(i).checked){

						mSearchTexts.get(i).inFavs = false;
						forDelete.add(mSearchTexts.get(i));
					}
				}
				

				new UpdateAllText().execute(forDelete);

				refresh();
				
				mode.finish();
				
				return true;
			case R.id.action_save_all:
				ArrayList<Text> forSave = new ArrayList<Text>();
				for(int i = 0; i < mSearchTexts.size(); i++){
					if(mSearchTexts.get(i).checked){

						mSearchTexts.get(i).inFavs = true;
						forSave.add(mSearchTexts.get(i));
					}
				}
				

				new UpdateAllText().execute(forSave);
				
				refresh();
				
				mode.finish();
				
				return true;
			// Sharing leaves the mode open and the rows checked.
			case R.id.action_share_all:
				ArrayList<Text> selected = new ArrayList<Text>();
				for(int i = 0; i < mSearchTexts.size(); i++){
					if(mSearchTexts.get(i).checked){
						selected.add(mSearchTexts.get(i));
					}
				}
				startActivity(Intent.createChooser(generateShareIntent(selected), "Select..."));
				
				return true;
			case R.id.action_select_all:
				selectAll(true);
				return true;
			// Finishing is enough to deselect, because onDestroyActionMode calls selectAll(false).
			case R.id.action_deselect_all:
				mode.finish();
				return true;
			default:
				mode.finish();
				return false;
			}
		}



		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.search_multiple_actions_menu, menu);
		    return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Checks are cleared before mActionMode is nulled; selectAll(false) never calls
			// onStartActionMode, so nothing restarts the mode here.
			selectAll(false);
			mActionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}
		
	}
	
	private class UpdateText extends AsyncTask<Text, Integer, Boolean>{
		

		@Override
		protected void onPreExecute(){

		}
		
		@Override
		protected Boolean doInBackground(Text... params) {
			
			// The handler is opened on demand and closed at the end of each run.
			if(!mTextDatabase.isOpen())
				mTextDatabase.open();
			
			// The flag is copied onto every app-wide Text with equal content, so all entries with
			// the same text are updated in memory.
			ArrayList<Text> texts = mApp.getTexts();
			
			for(int i = 0; i < texts.size(); i++){
				if(texts.get(i).text.equals(params[0].text))
					texts.get(i).inFavs = params[0].inFavs;
			}
			
			
			// Success means exactly one row was updated; zero or several rows count as failure.
			boolean result = mTextDatabase.updateText(params[0]) == 1;
			mTextDatabase.close();
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			if(result != null){
				result.booleanValue();
			}
		}
		
	}
	
	private class UpdateAllText extends AsyncTask<ArrayList<Text>, Integer, Boolean>{
		
		@Override
		protected void onPreExecute(){
			
		}
		
		@Override
		protected Boolean doInBackground(ArrayList<Text>... params) {
			if(!mTextDatabase.isOpen())
				mTextDatabase.open();

			boolean success = true;
			ArrayList<Text> texts = mApp.getTexts();
			
			for(int i = 0; i < params[0].size(); i++){
				for(int q = 0; q < texts.size(); q++){
					if(texts.get(q).text.equals(params[0].get(i).text))
						texts.get(q).inFavs = params[0].get(i).inFavs;
				}
				// One failing row marks the batch unsuccessful, but the loop still updates the
				// rest.
				if(mTextDatabase.updateText(params[0].get(i)) != 1)
					success = false;
			}

			mTextDatabase.close();
			
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			if(result != null){
				result.booleanValue();
			}
		}

	}
}
