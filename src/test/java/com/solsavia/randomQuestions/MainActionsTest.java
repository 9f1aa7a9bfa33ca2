/*
 * Robolectric tests for the main screen's star, share, copy and long-press speech actions. Each
 * test starts the app through AppDriver and reads what a person would see through the
 * QuestionScreen helpers: the shown question, the database rows and the default preferences.
 * Preferences are written with commit, so they are in place before the next click or start reads
 * them.
 */
package com.solsavia.randomQuestions;

import static com.solsavia.randomQuestions.QuestionScreen.*;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * Every test gets the same screen size and density, so the pager pages that display() matches by
 * position are laid out alike on each run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActionsTest {
	/** Job 3: the star marks the shown question as a favourite in the database, and a second tap unmarks it. */
	@Test
	public void starSavesFavourite() throws Exception {
		MainActivity main = AppDriver.startApp();
		// The question is read before the tap, so the later checks compare against the question
		// that was starred.
		String question = shown(main);
		shadowOf(main).clickMenuItem(R.id.action_fav);
		// star() gives the resource id the menu icon was built from, so the icon change is checked
		// right after the click, apart from the database write.
		assertEquals(R.drawable.ic_star_pressed, star(main));
		// The database is polled rather than read once. The equals on a one-item list also fails
		// if any other question is stored as a favourite.
		assertTrue(AppDriver.idleUntil(() -> texts(stored(true)).equals(singletonList(question))));
		shadowOf(main).clickMenuItem(R.id.action_fav);
		assertEquals(R.drawable.ic_star_unpressed, star(main));
		assertTrue(AppDriver.idleUntil(() -> stored(true).isEmpty()));
	}

	/** Job 4: share sends the shown question (with the footer unless switched off); copy puts it on the clipboard. */
	@Test
	public void shareAndCopyShownQuestion() throws Exception {
		MainActivity main = AppDriver.startApp();
		String question = shown(main);
		shadowOf(main).clickMenuItem(R.id.action_share);
		// getNextStartedActivity takes the intent off the queue, so the second share below reads a
		// fresh chooser.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The text must begin with the question and a newline; the footer is only checked as
		// contained text.
		assertTrue(text, text.startsWith("Question: " + question + "\n"));
		assertTrue(text, text.contains("Found with Random Questions on Android"));

		prefs().edit().putBoolean("support_development", false).commit();
		shadowOf(main).clickMenuItem(R.id.action_share);
		send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// With the footer off, the whole text is exactly the prefix and the question, with no
		// trailing newline.
		assertEquals("Question: " + question, send.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(main).clickMenuItem(R.id.action_copy);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(question, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(main.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
	}

	/** Job 5: with speech on and the engine ready, a long press reads the shown question aloud. */
	@Test
	public void longPressReadsAloud() throws Exception {
		// Speech is switched on before the app starts.
		prefs().edit().putBoolean("text_to_speech", true).commit();
		MainActivity main = AppDriver.startApp();
		// Without this, the shadow engine reports the language as missing, which leads to the
		// toast path shown in the next test.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		// The init callback is invoked by hand with SUCCESS, which marks the engine as ready.
		shadowOf(main.mTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		TextView display = display(main);
		assertTrue(display.performLongClick());
		assertEquals(display.getText().toString(), shadowOf(main.mTts).getLastSpokenText());
		// QUEUE_FLUSH means a new long press replaces any speech still queued.
		assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(main.mTts).getQueueMode());
	}

	/**
	 * Speech unsupported: Robolectric's engine never calls onInit, an engine error, or a missing
	 * language all give the toast; with speech off the long press is not handled.
	 */
	@Test
	public void unsupportedSpeechToastsAndOffIgnoresLongPress() throws Exception {
		prefs().edit().putBoolean("text_to_speech", true).commit();
		MainActivity main = AppDriver.startApp();
		TextView display = display(main);
		String toast = main.getString(R.string.text_to_speech_not_support);
		// Integer.MIN_VALUE stands for no onInit call yet and is skipped at the if below. The
		// three rounds are: before init, after an ERROR init, and after a SUCCESS init with no
		// language made available.
		for (int status : new int[] {Integer.MIN_VALUE, TextToSpeech.ERROR, TextToSpeech.SUCCESS}) {
			if (status != Integer.MIN_VALUE) {
				shadowOf(main.mTts).getOnInitListener().onInit(status);
			}
			// The toasts are reset so that the latest toast can only come from this round's press.
			ShadowToast.reset();
			assertTrue(display.performLongClick());
			assertEquals("status " + status, toast, ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(main.mTts).getLastSpokenText());

		// The setting is turned off after the activity has started, and the long press is then not
		// handled, so the setting is read at press time.
		prefs().edit().putBoolean("text_to_speech", false).commit();
		ShadowToast.reset();
		assertFalse(display.performLongClick());
		assertEquals(0, ShadowToast.shownToastCount());
		assertNull(shadowOf(main.mTts).getLastSpokenText());
	}

	private static int star(MainActivity main) {
		return shadowOf(shadowOf(main).getOptionsMenu().findItem(R.id.action_fav).getIcon()).getCreatedFromResId();
	}
}
