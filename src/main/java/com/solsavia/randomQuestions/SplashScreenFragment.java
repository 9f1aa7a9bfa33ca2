package com.solsavia.randomQuestions;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsavia.randomQuestions.data.DatabaseHandler;
import com.solsavia.randomQuestions.data.Text;
import com.solsavia.randomQuestions.data.TextParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Retained fragment that runs the question load once and tells the activity when it is done.
 */
public class SplashScreenFragment extends Fragment {
	private static final String TAG = SplashScreenFragment.class.getSimpleName();
	private FetchTextData mFetchTextData;
	private ArrayList<Text> mData;
	private DatabaseHandler mDatabase;
	private TextView mLoadingText;

	/**
	 * Creates the fragment with an empty argument bundle.
	 * Always use this construction when creating this object
	 * 
	 * @return the new fragment
	 */
	public static SplashScreenFragment newInstance() {
		SplashScreenFragment f = new SplashScreenFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}
	
	public void stopLoading() {
		if (mFetchTextData != null) { mFetchTextData.cancel(true); }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.splash_screen, null);
		mLoadingText = (TextView) v.findViewById(R.id.loading_text);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The fragment is retained, so after recreation the running task is kept and not started
		// again; a fragment restored after the process was killed has no task and starts one.
		if (mFetchTextData == null) {
			mFetchTextData = new FetchTextData();
			mFetchTextData.execute();
		}
	}

	/**
	 *  Loads the question list from the server, falling back to the
	 *  bundled asset, and saves it into the database
	 */
	public class FetchTextData extends AsyncTask<Boolean, Integer, ArrayList<Text>> implements TextParser.TextLoaded {
		/**
		 * Marks the data as not loaded while the load is taking place
		 */
		@Override
		protected void onPreExecute() {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// While this flag is false the stored questions are incomplete, because the table is
			// cleared before being refilled.
			settings.edit().putBoolean("data_loaded", false).commit();
		}

		/**
		 * Updates the amount of items saved
		 */
		@Override
		public void onProgressUpdate(Integer... values) {
			// The total shown is fixed text; it is not taken from the size of the parsed list.
			mLoadingText.setText("Saving question: #" + values[0] + "/900\n" +
					"This process only has to be done when reloading the question list");
		}

		@Override
		protected ArrayList<Text> doInBackground(Boolean... params) {
			// Reopens the database if it is closed
			if (!mDatabase.isOpen()) { mDatabase.open(); }

			// All stored texts are removed before the download, so a failed fetch and a failed
			// asset parse together leave the table empty.
			mDatabase.deleteAllTexts();
			ArrayList<Text> data = new ArrayList<Text>();

			try {
				URL url = new URL("https://quizdata.example/mad/android/random_questions/data/question_database.xml");
				URLConnection c = url.openConnection();
				c.setConnectTimeout(5000);
				// A parse failure on the server data, not only a connection error, falls back to
				// the bundled asset.
				if (!parseStateData(data, c.getInputStream())) {
					// A failed parse leaves the list as it was, so the asset entries start it.
					parseStateData(data, getActivity().getAssets().open("question_database.xml"));
				}
			} catch (Exception e) {
				try { 
					parseStateData(data, getActivity().getAssets().open("question_database.xml"));
				} catch (IOException ex) {}
			}

			// Each text is saved one at a time, and the progress shows its zero-based index.
			for (int i = 0; i < data.size(); i++) {
				publishProgress(i);
				mDatabase.addText(data.get(i));
			}

			// Closed after saving; the next run reopens it through the isOpen check.
			mDatabase.close();

			return data;
		}
		
		/**
		 * Parses the question XML from the stream into data
		 * @param data list the parsed texts are added to
		 * @param in stream with the XML
		 * @return true if the parse succeeded; on failure the texts it added are removed
		 */
		public boolean parseStateData(ArrayList<Text> data, InputStream in) {
			int size = data.size();
			try {
				// Creates the parser
				TextParser parser = new TextParser(getActivity(), data, this);
				Xml.parse(in, Xml.Encoding.UTF_8, parser);
				return true;
			} catch(Exception e) {
				if (RandomQuestions.DEBUG_LOGGING) { Log.d(TAG, "", e); }
				data.subList(size, data.size()).clear();
				return false;
			} finally {
				try { in.close(); } catch (IOException e) {}
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Text> result) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Runs only when the task was not cancelled, so the flag is true only after a
			// completed save.
			settings.edit().putBoolean("data_loaded", true).commit();
			
			((SplashScreen) getActivity()).showAd();
		}

		/**
		 * Marks the data as not loaded when the load is cancelled
		 */
		@Override
		protected void onCancelled() {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			settings.edit().putBoolean("data_loaded", false).commit();
		}

		/**
		 * Makes a publishProgress over the load
		 */
		@Override
		public void onTextLoaded(int index) {
			// Lets the parser report its progress through the same loading text as the save step.
			publishProgress(index);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDatabase = ((RandomQuestions) getActivity().getApplication()).getTextDatabase();
		
		// Retaining the instance keeps mFetchTextData alive across configuration changes so
		// stopLoading can still cancel it.
		setRetainInstance(true);
	}
}
