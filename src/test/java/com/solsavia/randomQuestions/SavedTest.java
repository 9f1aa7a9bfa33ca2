/*
 * Tests the saved questions screen, which is opened from the main menu with three questions marked
 * as favourites straight in the database. open() destroys any earlier screen, launches a new one
 * and waits until its loading view is gone. rows() reads the adapter's order and checks each drawn
 * row against it. mode() reads the list fragment's private action mode through reflection.
 * waitFavs polls the favourites in the database, so the tests check both what the list shows and
 * what was written.
 */
package com.solsavia.randomQuestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solsavia.randomQuestions.data.DatabaseHandler;
import com.solsavia.randomQuestions.data.Text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/** Job 7: the saved questions, their sort setting, popup actions and delete with undo. */
@RunWith(RobolectricTestRunner.class)
public class SavedTest {
	/**
	 * start() finds these three by their text. The order of the sort checks depends on their
	 * numbers 1, 2 and 6.
	 */
	static final String MEAL = "What is the best meal you have ever had?"; // #1
	static final String TRAVEL = "If you could travel anywhere tomorrow, where would you go?"; // #2
	static final String TRAIN = "Travel by train or by plane: which do you prefer?"; // #6

	private MainActivity main;
	private ActivityController<SavedTextActivity> controller;
	private SavedTextActivity saved;
	private ListView list;

	@Test
	public void starredQuestionShowsInSavedWithItsCount() throws Exception {
		main = AppDriver.startApp();
		open();
		// With no favourites, the count shows 0 and the error container shows the empty message.
		assertEquals("0", count());
		assertEquals(View.VISIBLE, saved.findViewById(R.id.error_container).getVisibility());
		assertEquals(saved.getString(R.string.favs_empty),
				((TextView) saved.findViewById(R.id.error_text)).getText().toString());

		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The starred question is taken from the application's list at the pager's current item,
		// not from the page views.
		String shown = ((RandomQuestions) main.getApplication()).getTexts().get(pager.getCurrentItem()).text;
		shadowOf(main).clickMenuItem(R.id.action_fav);
		assertTrue(waitFavs(shown));
		open();
		assertEquals("1", count());
		assertEquals(View.VISIBLE, saved.findViewById(R.id.content_container).getVisibility());
		assertTrue(rowText(0).startsWith(shown));
	}

	@Test
	public void favouritesFollowTheFavSortSetting() throws Exception {
		start();
		// text_sort is set to the opposite value each time, so the order shown can only come from
		// fav_sort. With "5" the rows come as numbers 6, 2, 1, and with "0" as 2, 6, 1.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("fav_sort", "5")
				.putString("text_sort", "0").commit();
		open();
		assertEquals("3", count());
		assertEquals(Arrays.asList(TRAIN, TRAVEL, MEAL), rows());
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("fav_sort", "0")
				.putString("text_sort", "5").commit();
		open();
		assertEquals(Arrays.asList(TRAVEL, TRAIN, MEAL), rows());
	}

	@Test
	public void popupCopiesSharesAndDeletesOneWithUndo() throws Exception {
		start();
		open();
		// In the default order, row 1 is TRAIN.
		list.performItemClick(row(1), 1, 1);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		click(menu, R.id.action_copy);
		ClipboardManager clip = (ClipboardManager) saved.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(TRAIN, clip.getPrimaryClip().getItemAt(0).getText().toString());
		click(menu, R.id.action_share);
		// A single share is the question line followed by five newlines.
		assertTrue(sharedText().startsWith("Question: " + TRAIN + "\n\n\n\n\n"));

		click(menu, R.id.action_delete);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list's remove animation
		assertEquals("2", count());
		assertEquals(Arrays.asList(TRAVEL, MEAL), rows());
		// A single delete shows the one-question undo message.
		assertEquals(saved.getString(R.string.text_deleted), undoMessage());
		assertTrue(waitFavs(TRAVEL, MEAL));
		undo();
		assertEquals(Arrays.asList(TRAVEL, TRAIN, MEAL), rows());
		assertTrue("undo saves it as favourite again", waitFavs(TRAVEL, TRAIN, MEAL));
		// The screen is reopened so that the order is read again from the database rather than
		// from the restored adapter.
		open();
		assertEquals(Arrays.asList(TRAVEL, TRAIN, MEAL), rows());
	}

	@Test
	public void multiSelectSharesAllAndDeletesSeveralWithUndo() throws Exception {
		start();
		open();
		// Rows 0 and 2 are TRAVEL and MEAL, so the share holds them in list order, each followed
		// by a blank line.
		longPress(0);
		longPress(2);
		assertEquals("2 Questions Selected", mode().getTitle().toString());
		mode().getMenu().performIdentifierAction(R.id.action_share_all, 0);
		assertTrue(sharedText().startsWith("Question: " + TRAVEL + "\n\nQuestion: " + MEAL + "\n\n\n"));
		assertNull("sharing ends the selection", mode());

		// Selection starts again from row 1. Select all then gives three, and deselect all ends
		// the mode entirely.
		longPress(1);
		mode().getMenu().performIdentifierAction(R.id.action_select_all, 0);
		assertEquals("3 Questions Selected", mode().getTitle().toString());
		mode().getMenu().performIdentifierAction(R.id.action_deselect_all, 0);
		assertNull(mode());
		longPress(0);
		longPress(2);
		mode().getMenu().performIdentifierAction(R.id.action_delete_all, 0);
		assertNull(mode());
		assertEquals("1", count());
		assertEquals(Arrays.asList(TRAIN), rows());
		// The message for several deletes is the count, a space and the plural text.
		assertEquals("2 " + saved.getString(R.string.texts_deleted), undoMessage());
		assertTrue(waitFavs(TRAIN));
		undo();
		assertEquals("3", count());
		assertEquals(Arrays.asList(TRAVEL, TRAIN, MEAL), rows());
		assertTrue("undo saves them as favourites again", waitFavs(TRAVEL, TRAIN, MEAL));
		open();
		assertEquals(Arrays.asList(TRAVEL, TRAIN, MEAL), rows());

		// Deleting every row brings back the empty message and a count of 0.
		longPress(0);
		longPress(1);
		longPress(2);
		mode().getMenu().performIdentifierAction(R.id.action_delete_all, 0);
		assertEquals("0", count());
		assertEquals(saved.getString(R.string.favs_empty),
				((TextView) saved.findViewById(R.id.error_text)).getText().toString());
	}

	@Test
	public void deletesAreWrittenWhenTheScreenIsLeftBeforeTheirTasksRun() throws Exception {
		start();
		open();
		synchronized (db()) { // holds the tasks back until the screen is gone
			delete(1);
			longPress(0);
			mode().getMenu().performIdentifierAction(R.id.action_delete_all, 0);
			// The screen is destroyed while the lock is held. TRAIN goes through the popup and
			// then TRAVEL, now row 0, through the selection, so only MEAL should remain.
			controller.pause().stop().destroy();
		}
		assertTrue(waitFavs(MEAL));
	}

	@Test
	public void undoOfADeleteAfterALaterOneRestoresIt() throws Exception {
		start();
		open();
		// Row 2 (MEAL) is deleted first. Row 1 is then TRAIN, so only TRAIN stays deleted after
		// the undo.
		delete(2);
		delete(1);
		undo(); // the first bar, for MEAL, while the list has one row left
		assertEquals(Arrays.asList(TRAVEL, MEAL), rows());
		assertTrue(waitFavs(TRAVEL, MEAL));
	}

	@Test
	public void rotatingWhileTheListLoadsShowsIt() throws Exception {
		start();
		synchronized (db()) { // holds the load back until the screen is rebuilt
			launch();
			controller.recreate();
		}
		// recreate builds a new activity instance, so saved and list must be read again from the
		// controller.
		saved = controller.get();
		list = (ListView) saved.findViewById(R.id.text_list);
		loaded();
		assertEquals("3", count());
	}

	/**
	 * This is the application's own handler instance, unlike the ones start() and stored() open
	 * and close themselves.
	 */
	private DatabaseHandler db() {
		return ((RandomQuestions) main.getApplication()).getTextDatabase();
	}

	/** Starts the app with three questions saved in the database. */
	private void start() throws Exception {
		main = AppDriver.startApp();
		// A separate handler is used here, and it is closed before the saved screen is opened.
		DatabaseHandler db = new DatabaseHandler(main);
		db.open();
		for (Text t : db.getAllTexts()) {
			if (t.text.equals(MEAL) || t.text.equals(TRAVEL) || t.text.equals(TRAIN)) {
				t.inFavs = true;
				db.updateText(t);
			}
		}
		db.close();
	}

	/** Leaves the saved screen if open and opens it again from the main menu, loaded. */
	private void open() throws Exception {
		// The old screen is destroyed so that saved, list and mode() always refer to the one
		// screen that is live.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		launch();
		loaded();
	}

	private void launch() throws Exception {
		shadowOf(main).clickMenuItem(R.id.action_saved_activity);
		Intent next = AppDriver.nextStarted(main);
		assertEquals(SavedTextActivity.class.getName(), next.getComponent().getClassName());
		// visible() attaches the views, which lets the list lay out its rows.
		controller = Robolectric.buildActivity(SavedTextActivity.class, next).setup().visible();
		saved = controller.get();
		list = (ListView) saved.findViewById(R.id.text_list);
	}

	private void loaded() throws Exception {
		AppDriver.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return saved.findViewById(R.id.loading_container).getVisibility() == View.GONE;
			}
		});
	}

	private String count() {
		return ((TextView) saved.getSupportActionBar().getCustomView().findViewById(R.id.count_text)).getText().toString();
	}

	private View row(int pos) {
		// The looper is idled so the list lays out its children first. The index is relative to
		// the first visible row, so a row scrolled out of view gives null.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	private String rowText(int pos) {
		return ((TextView) row(pos).findViewById(R.id.text_text)).getText().toString();
	}

	/** The questions the list shows, in order. */
	private java.util.List<String> rows() {
		java.util.List<String> texts = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The order comes from the adapter, and each drawn row must start with its question.
			texts.add(((Text) list.getAdapter().getItem(i)).text);
			assertTrue(rowText(i).startsWith(texts.get(i)));
		}
		return texts;
	}

	/** Deletes the row through its popup and lets the list's remove animation end. */
	private void delete(int pos) {
		list.performItemClick(row(pos), pos, pos);
		click(ShadowPopupMenu.getLatestPopupMenu(), R.id.action_delete);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void longPress(int pos) {
		// The long-click listener is called directly, with the row's view, position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, row(pos), pos, pos);
	}

	private static void click(PopupMenu menu, int id) {
		// The popup's listener is called with the menu's own item, so the popup does not need to
		// be showing.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
	}

	private ActionMode mode() throws Exception {
		// The field holds null when no selection is active, which the tests use to see that a mode
		// has ended.
		Field f = SavedFragmentList.class.getDeclaredField("mActionMode");
		f.setAccessible(true);
		return (ActionMode) f.get(saved.getSupportFragmentManager().findFragmentByTag("saved"));
	}

	private String undoMessage() {
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) saved.findViewById(R.id.undobar_message)).getText().toString();
	}

	/** Presses the undo bar's button. */
	private void undo() {
		saved.findViewById(R.id.undobar_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String sharedText() {
		// This takes the next started intent off the queue, so each share must be read just once.
		Intent chooser = shadowOf(saved).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	private boolean waitFavs(String... texts) throws Exception {
		// A set is compared, so the order of the favourites does not matter.
		final Set<String> want = new HashSet<String>(Arrays.asList(texts));
		return AppDriver.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SearchTest.favs(main).equals(want);
			}
		});
	}
}
