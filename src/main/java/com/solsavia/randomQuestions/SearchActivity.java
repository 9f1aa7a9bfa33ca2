/*
 * Hosts one SearchFragmentList under the tag "search" and wires a SearchView and a count label in
 * the action bar to it. Submitted queries and the box opening or closing are passed on to the
 * fragment, which reports its formatted match count back through onTextCountChange. The first
 * start builds the fragment from the intent's texts and query; a recreated activity finds it again
 * by tag.
 */
package com.solsavia.randomQuestions;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar.LayoutParams;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnCloseListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the texts matching a query, with the match count and a new search in the action bar.
 */
public class SearchActivity extends ActionBarActivity implements
		SearchFragmentList.OnTextCountChangeListener, SearchView.OnQueryTextListener,
		OnClickListener, OnCloseListener {

	private static final String TAG = SearchActivity.class.getSimpleName();

	private SearchFragmentList mSearchFragment;
	private SearchView mSearchView;
	private TextView mTextCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The count view has to exist before the fragment's first refresh reports a count.
		initActionLayout();

		// On recreation the fragment manager restores the fragment, so it is added only once.
		if (savedInstanceState == null) {
			ArrayList<Parcelable> texts = getIntent().getParcelableArrayListExtra("texts");
			String query = getIntent().getStringExtra("search_query");

			mSearchFragment = SearchFragmentList.newInstance(texts, query);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, mSearchFragment, "search").commit();
		} else {
			// super.onCreate has already restored the fragment, so a lookup by the same tag used
			// when adding it yields the restored instance.
			mSearchFragment = (SearchFragmentList) getSupportFragmentManager()
					.findFragmentByTag("search");
		}
	}

	public void initActionLayout() {
		mSearchView = new SearchView(getSupportActionBar().getThemedContext());
		mSearchView.setQueryHint(getString(R.string.search_for_text));
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnSearchClickListener(this);
		mSearchView.setVisibility(View.VISIBLE);
		// Because the box starts iconified, the search click listener (onClick here) fires when
		// the user expands the icon.
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setOnCloseListener(this);

		LinearLayout layout = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.text_count, null);

		mTextCount = (TextView) layout.findViewById(R.id.count_text);

		// The search box is appended after the count text in the same layout, and the pair is
		// right-aligned in the action bar.
		layout.addView(mSearchView);

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);

		getSupportActionBar().setCustomView(layout, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
	}

	@Override
	public void onTextCountChange(String countText) {
		mTextCount.setText(countText);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing alone does nothing; the fragment searches only on submit.
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		mSearchFragment.search(query);
		// Returning false leaves the SearchView to its default submit handling.
		return false;
	}

	/**
	 * Called when the search box is opened.
	 */
	@Override
	public void onClick(View v) {
		mSearchFragment.onSearchOpen();
	}

	@Override
	public boolean onClose() {
		mSearchFragment.onSearchClosed();
		// Returning false lets the SearchView clear and collapse itself as usual.
		return false;
	}
}
