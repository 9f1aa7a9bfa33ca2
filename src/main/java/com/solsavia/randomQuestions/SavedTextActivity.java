package com.solsavia.randomQuestions;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar.LayoutParams;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the saved (favourite) texts, with their count in the action bar.
 */
public class SavedTextActivity extends ActionBarActivity {

	private static final String TAG = SavedTextActivity.class.getSimpleName();

	private TextView mTextCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is inflated without a parent, so its root layout params are dropped and lp
		// below sets its size and gravity.
		LinearLayout layout = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.text_count, null);

		mTextCount = (TextView) layout.findViewById(R.id.count_text);

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);

		getSupportActionBar().setCustomView(layout, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		// On recreation the fragment manager restores the fragment, so it is added only once.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, SavedFragmentList.newInstance(), "saved").commit();
		}
	}

	/**
	 * Called by SavedFragmentList after every refresh.
	 */
	public void setCount(int count) {
		// The count is turned into text first, because passing the int itself would be taken as a
		// string resource id.
		mTextCount.setText("" + count);
	}
}
