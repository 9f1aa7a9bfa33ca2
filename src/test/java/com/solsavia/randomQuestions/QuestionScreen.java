package com.solsavia.randomQuestions;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.solsavia.randomQuestions.data.DatabaseHandler;
import com.solsavia.randomQuestions.data.Text;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Reads the main screen as a person sees it, and the app's settings and database. */
final class QuestionScreen {
	private QuestionScreen() {
	}

	static SharedPreferences prefs() {
		// The application's default preferences, which the activities read too.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The "#N" in the action bar. */
	static String count(MainActivity main) {
		return ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.count_text)).getText().toString();
	}

	/** The text view of the page the pager shows, once its scroll has settled as frames are drawn. */
	static TextView display(MainActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// 50 rounds of 20 ms run one second of frames. computeScroll advances the pager's scroller
		// each round until its scroll settles.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			pager.computeScroll();
		}
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The shown page is the child whose left edge equals the pager's scroll. If no page
			// lines up exactly, the result is null.
			if (page.getLeft() == pager.getScrollX()) {
				return (TextView) page.findViewById(R.id.text_display);
			}
		}
		return null;
	}

	static String shown(MainActivity main) {
		return display(main).getText().toString();
	}

	/** The questions in the database (only favourites if asked), read through a handler of its own. */
	static List<Text> stored(boolean favsOnly) {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		db.open();
		// The handler is closed even when the read throws.
		try {
			return favsOnly ? db.getAllFavText() : db.getAllTexts();
		} finally {
			db.close();
		}
	}

	/** The stored text numbered n. */
	static String question(int n) {
		for (Text t : stored(false)) {
			if (t.index == n) {
				return t.text;
			}
		}
		// Returns null when no stored text has index n.
		return null;
	}

	static List<String> texts(List<Text> list) {
		List<String> out = new ArrayList<>();
		for (Text t : list) {
			out.add(t.text);
		}
		return out;
	}
}
