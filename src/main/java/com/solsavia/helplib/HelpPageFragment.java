package com.solsavia.helplib;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * One help page: its text above the image that the content id names in the assets.
 */
public class HelpPageFragment extends Fragment {
	private static final String TAG = HelpPageFragment.class.getSimpleName();

	/**
	 * Text and content id travel in the arguments bundle, so they survive recreation.
	 */
	public static HelpPageFragment newInstance(String text, String contentId) {
		HelpPageFragment fragment = new HelpPageFragment();
		Bundle args = new Bundle();
		args.putString("text", text);
		args.putString("content_id", contentId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false for attach lets the fragment manager attach the view itself.
		View v = inflater.inflate(R.layout.help_page_fragment, container, false);

		((TextView) v.findViewById(R.id.help_page_text)).setText(getArguments().getString("text"));

		// A missing image leaves the ImageView empty; the text is still shown.
		try {
			// If no asset exists at that path, open throws an IOException, which the catch below
			// handles.
			InputStream in = getActivity().getAssets().open(getArguments().getString("content_id"));
			try {
				((ImageView) v.findViewById(R.id.help_page_image)).setImageBitmap(BitmapFactory.decodeStream(in));
			} finally {
				// The stream is closed even when decoding fails. Data that BitmapFactory cannot
				// decode gives a null bitmap, which also leaves the image empty.
				in.close();
			}
		} catch (IOException e) {
			// The failure is logged only under the help library's debug flag; otherwise it is
			// silent.
			if (HelpFragmentActivity.DEBUG_LOGGING) {
				Log.e(TAG, "", e);
			}
		}

		return v;
	}
}
