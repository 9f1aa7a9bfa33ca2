/*
 * Checks app start-up under Robolectric. It covers the splash screen filling the database, the
 * main screen showing one of the stored questions, and the main screen recreated from saved state
 * after the application's in-memory questions are dropped. It also checks the main screen when the
 * database is empty. Helpers such as stored, prefs, count, shown and question come from
 * QuestionScreen through the static import, while AppDriver supplies startApp and idleUntil.
 */
package com.solsavia.randomQuestions;

import static com.solsavia.randomQuestions.QuestionScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solsavia.randomQuestions.data.Text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The qualifiers fix a 360 by 640 dp xhdpi screen, so layouts resolve the same way on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
	/** Job 1: the splash screen loads the bundled questions with progress, then the main screen shows one. */
	@Test
	public void splashLoadsQuestionsThenMainShowsOne() throws Exception {
		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		final TextView loading = (TextView) splash.findViewById(R.id.loading_text);
		final List<String> progress = new ArrayList<>();
		// Each poll samples the loading text and records it only when it differs from the last
		// sample. Polling stops once the splash has started its next activity.
		AppDriver.idleUntil(() -> {
			String text = loading.getText().toString();
			if (progress.isEmpty() || !progress.get(progress.size() - 1).equals(text)) {
				progress.add(text);
			}
			return shadowOf(splash).peekNextStartedActivity() != null;
		});
		// Takes the intent that the poll above only peeked at.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// The last text seen must be a saving step, which shows progress is reported while
		// questions are written.
		assertTrue(progress.toString(), progress.get(progress.size() - 1).startsWith("Saving question: #"));
		assertTrue(prefs().getBoolean("data_loaded", false));

		// The 24 bundled questions are stored with indexes 1 to 24 in order.
		List<Text> stored = stored(false);
		assertEquals(24, stored.size());
		for (int i = 0; i < 24; i++) {
			assertEquals(i + 1, stored.get(i).index);
		}
		assertEquals("What is the best meal you have ever had?", stored.get(0).text);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
		AppDriver.idleUntil(() -> main.findViewById(R.id.text_display) != null);
		String count = count(main);
		// The pattern accepts #1 to #24: 1-9 alone, 1 then any digit for 10-19, or 2 then 0-4 for
		// 20-24. For example, "#17" passes, while "#0" and "#25" fail. The shown text must be the
		// stored question at that index.
		assertTrue(count, count.matches("#([1-9]|1[0-9]|2[0-4])"));
		assertEquals(question(Integer.parseInt(count.substring(1))), shown(main));
	}

	/** The main screen's saved state claims no file descriptors; restored in a new process, it loads the questions again. */
	@Test
	public void mainRestoredInNewProcessShowsQuestions() throws Exception {
		MainActivity main = AppDriver.startApp();
		Bundle state = new Bundle();
		main.onSaveInstanceState(state);
		assertFalse(state.hasFileDescriptors());
		((RandomQuestions) main.getApplication()).setTexts(null);
		// Built without an intent, from the saved bundle alone.
		MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).visible().get();
		assertTrue(AppDriver.idleUntil(() -> restored.findViewById(R.id.content_container).getVisibility() == View.VISIBLE));
		assertTrue(count(restored), count(restored).matches("#([1-9]|1[0-9]|2[0-4])"));
	}

	/** With nothing in the database the main screen shows the error, hides the count, and its actions do nothing. */
	@Test
	public void emptyDatabaseShowsErrorAndActionsDoNothing() throws Exception {
		// MainActivity is started directly, so the splash never loads questions and the database
		// stays empty.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		AppDriver.idleUntil(() -> main.findViewById(R.id.error_container).getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.unable_to_load_texts), ((TextView) main.findViewById(R.id.error_text)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.content_container).getVisibility());
		assertEquals(View.GONE, main.getSupportActionBar().getCustomView().findViewById(R.id.count_text).getVisibility());
		// clickMenuItem returns true for each action, yet none of them starts an activity, shows a
		// toast or stores a favourite, as the checks below confirm.
		for (int id : new int[] {R.id.action_fav, R.id.action_share, R.id.action_copy}) {
			assertTrue(shadowOf(main).clickMenuItem(id));
		}
		// Shaking the device does nothing either.
		main.onShake();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(stored(true).isEmpty());
	}
}
