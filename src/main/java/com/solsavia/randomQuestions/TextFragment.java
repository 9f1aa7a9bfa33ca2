package com.solsavia.randomQuestions;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsavia.randomQuestions.data.DatabaseHandler;
import com.solsavia.randomQuestions.data.Text;

/**
 * Shows one text, sized from the text_size setting, with an optional long-click read-aloud.
 */
public class TextFragment extends Fragment {
	private static final String TAG = TextFragment.class.getSimpleName();
	private DatabaseHandler mTextDatabase;
	private Text mText;
	private TextView mTextDisplay;

	/**
	 * Creates the fragment with the given text as its argument
	 * 
	 * @param text the text to display
	 * @return the new fragment
	 */
	public static TextFragment newInstance(Text text) {
		TextFragment f = new TextFragment();

		Bundle args = new Bundle();
		args.putParcelable("text", text);
		f.setArguments(args);

		return f;
	}
	
	/**
	 * This instance has no arguments, so mText stays null until refreshText is called.
	 */
	public static TextFragment newInstance() {
		TextFragment f = new TextFragment();

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment built without arguments keeps mText null, and no text is shown on creation.
		if (getArguments() != null) { mText = getArguments().getParcelable("text"); }
		mTextDatabase = ((RandomQuestions) getActivity().getApplication()).getTextDatabase();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.text_fragment, null);
		mTextDisplay = (TextView)v.findViewById(R.id.text_display);
		return v;
	}

	/**
	 * Shows the text and lets a long click read it aloud
	 * when text to speech is enabled
	 * 
	 * @param text
	 */
	public void refreshText(Text text) {
		// The listener reads mText when clicked, so it always speaks the most recently set text.
		mText = text;
		mTextDisplay.setText(mText.text);
		// Must be called after onCreateView, because mTextDisplay is assigned there.
		mTextDisplay.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// Returning false when speech is off lets the long click go on to other handling.
				if (settings.getBoolean("text_to_speech", false)) {
					((MainActivity) getActivity()).textToSpeech(mText.text);
					return true; 
				}
				return false;
			}
		});
	}

	/**
	 * Applies the text size and shows the text if one is set
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Small font size
		if (prefs.getString("text_size", "0").equals("0")) {
			// getDimension returns pixels, so the unit is given as pixels.
			mTextDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
		} 
		// Medium font size
		else if (prefs.getString("text_size", "0").equals("1")) {
			mTextDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_med));
		}
		// Large font size
		else {
			mTextDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
		}

		// Runs after the view exists, so a text given as an argument is shown once the view is
		// ready.
		if (mText != null) { refreshText(mText); } 
	}
}
