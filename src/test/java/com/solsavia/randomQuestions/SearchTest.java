/*
 * Drives the search screen under Robolectric. Each test starts the app, submits a query from the
 * main screen's search bar, and builds SearchActivity from the intent that screen starts. The
 * tests then act on the result list through row taps, long presses, row popup menus and the
 * contextual action mode. They check both the row icons and the favourites stored in the database.
 * Stored favourites are polled with waitFavs rather than read once, because the writes land later
 * than the icon change. The helpers share the controller, search and list fields that open() sets,
 * so open() must run first in every test.
 */
package com.solsavia.randomQuestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/** Job 6: search from the main screen, favourites from the results, popup and multi-select actions. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * The tests expect the query "TRAVEL" to match just these two questions, in this order; only
	 * TRAVEL_2 contains "train".
	 */
	static final String TRAVEL_1 = "If you could travel anywhere tomorrow, where would you go?";
	static final String TRAVEL_2 = "Travel by train or by plane: which do you prefer?";

	/**
	 * Kept so the last test can pause, stop and destroy the search screen itself.
	 */
	private ActivityController<SearchActivity> controller;
	private SearchActivity search;
	/**
	 * Rows are read from the list's current child views, so a position must be laid out on screen
	 * to be checked.
	 */
	private ListView list;

	@Test
	public void searchIgnoresCaseTapTogglesFavouriteAndNewSearchShowsNoResults() throws Exception {
		open();
		// An upper-case query matching both mixed-case questions shows that search ignores case;
		// the count view holds the number of matches as text.
		assertEquals("2", count());
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(rowText(0).startsWith(TRAVEL_1));
		assertTrue(rowText(1).startsWith(TRAVEL_2));
		assertFalse(starred(0));

		// A plain tap toggles the favourite. The icon flips at once, while the database write is
		// polled for.
		list.performItemClick(row(0), 0, 0);
		assertTrue(starred(0));
		assertTrue(waitFavs(TRAVEL_1));
		list.performItemClick(row(0), 0, 0);
		assertFalse(starred(0));
		// With no arguments waitFavs waits for an empty favourites set.
		assertTrue(waitFavs());

		// The search screen has its own bar in the action bar; expanding it and submitting runs a
		// new search on the same activity.
		SearchView bar = searchView(search);
		bar.setIconified(false);
		bar.setQuery("volcano", true);
		// No match leaves the count text empty and swaps the content container for the error
		// container with the no-results message.
		assertEquals("", count());
		assertEquals(View.VISIBLE, search.findViewById(R.id.error_container).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.content_container).getVisibility());
		assertEquals(search.getString(R.string.no_texts_search),
				((TextView) search.findViewById(R.id.error_text)).getText().toString());
		// "Train" matches only TRAVEL_2, and the content container is shown again.
		bar.setQuery("Train", true);
		assertEquals("1", count());
		assertEquals(View.VISIBLE, search.findViewById(R.id.content_container).getVisibility());
	}

	@Test
	public void popupOffersSaveOrDeleteByFavouriteAndCopiesAndShares() throws Exception {
		open();
		// The popup offers Save while the question is not a favourite, and Delete only once it is.
		PopupMenu menu = popup(1);
		assertNotNull(menu.getMenu().findItem(R.id.action_save));
		assertNull(menu.getMenu().findItem(R.id.action_delete));
		click(menu, R.id.action_save);
		assertTrue(starred(1));
		assertTrue(waitFavs(TRAVEL_2));

		// A new popup is needed after saving, because its items are chosen from the favourite
		// state when it is built.
		menu = popup(1);
		assertNull(menu.getMenu().findItem(R.id.action_save));
		// Copy puts just the question text on the clipboard.
		click(menu, R.id.action_copy);
		ClipboardManager clip = (ClipboardManager) search.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(TRAVEL_2, clip.getPrimaryClip().getItemAt(0).getText().toString());
		click(menu, R.id.action_share);
		// Shared text starts with "Question: " and is followed by line breaks; only this prefix is
		// checked.
		assertTrue(sharedText().startsWith("Question: " + TRAVEL_2 + "\n\n\n\n\n"));
		// The same menu built after the save is reused, so its Delete item exists.
		click(menu, R.id.action_delete);
		assertFalse(starred(1));
		assertTrue(waitFavs());
	}

	@Test
	public void longPressSelectsForSaveDeleteShareSelectAndDeselectAll() throws Exception {
		open();
		// A long press starts the action mode with that row checked; the title counts checked
		// rows, in the singular for one.
		longPress(0);
		ActionMode mode = mode();
		assertEquals("1 Question Selected", mode.getTitle().toString());
		assertTrue(mode.getMenu().performIdentifierAction(R.id.action_select_all, 0));
		assertEquals("2 Questions Selected", mode.getTitle().toString());
		// Share all joins the checked questions in list order, each as "Question: ..." followed by
		// a blank line.
		mode.getMenu().performIdentifierAction(R.id.action_share_all, 0);
		String shared = sharedText();
		assertTrue(shared, shared.startsWith("Question: " + TRAVEL_1 + "\n\nQuestion: " + TRAVEL_2 + "\n\n\n"));
		// Save all stores every checked row and ends the mode, so mode() reads null.
		mode.getMenu().performIdentifierAction(R.id.action_save_all, 0);
		assertNull(mode());
		assertTrue(starred(0) && starred(1));
		assertTrue(waitFavs(TRAVEL_1, TRAVEL_2));

		// Only row 1 is checked this time, so Delete all removes TRAVEL_2 alone and TRAVEL_1 stays
		// a favourite.
		longPress(1);
		mode().getMenu().performIdentifierAction(R.id.action_delete_all, 0);
		assertNull(mode());
		assertTrue(starred(0));
		assertFalse(starred(1));
		assertTrue(waitFavs(TRAVEL_1));

		// Two long presses check both rows; Deselect all ends the mode and clears the checked flag
		// on each adapter item.
		longPress(0);
		longPress(1);
		mode().getMenu().performIdentifierAction(R.id.action_deselect_all, 0);
		assertNull(mode());
		for (int i = 0; i < 2; i++) {
			assertFalse(((Text) list.getAdapter().getItem(i)).checked);
		}
		longPress(0);
		longPress(0);
		assertNull("unchecking the last one ends the mode", mode());
	}

	@Test
	public void favouritesAreWrittenWhenTheScreenIsLeftBeforeTheirTasksRun() throws Exception {
		// While this lock is held, the tap, the save-all and the screen's teardown all happen
		// before any favourite is written. The check after the block shows that both writes still
		// reach the database once the screen is gone.
		open();
		synchronized (((RandomQuestions) search.getApplication()).getTextDatabase()) { // holds the tasks back
			list.performItemClick(row(0), 0, 0);
			longPress(1);
			mode().getMenu().performIdentifierAction(R.id.action_save_all, 0);
			controller.pause().stop().destroy();
		}
		assertTrue(waitFavs(TRAVEL_1, TRAVEL_2));
	}

	/** Starts the app and submits "TRAVEL" in the main screen's search view. */
	private void open() throws Exception {
		MainActivity main = AppDriver.startApp();
		SearchView bar = searchView(main);
		bar.setIconified(false);
		// Submitting on the main screen starts SearchActivity; its intent is captured and used to
		// build the activity under test.
		bar.setQuery("TRAVEL", true);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
		// setup() runs create through resume, and visible() attaches the window so the list lays
		// out its rows.
		controller = Robolectric.buildActivity(SearchActivity.class, next).setup().visible();
		search = controller.get();
		list = (ListView) search.findViewById(R.id.text_list);
		// Runs the main-thread work queued by the search so the results are shown before any
		// assertion.
		idle();
	}

	/**
	 * Returns the first SearchView among the direct children of the action bar's custom view, or
	 * null if there is none.
	 */
	static SearchView searchView(Activity a) {
		// The cast holds only for activities that extend ActionBarActivity.
		ViewGroup bar = (ViewGroup) ((android.support.v7.app.ActionBarActivity) a).getSupportActionBar().getCustomView();
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof SearchView) {
				return (SearchView) bar.getChildAt(i);
			}
		}
		return null;
	}

	private String count() {
		return ((TextView) search.getSupportActionBar().getCustomView().findViewById(R.id.count_text)).getText().toString();
	}

	/**
	 * Idles first so pending adapter changes are laid out, then maps the adapter position to a
	 * child index; e.g. position 1 with first visible position 0 is child 1. A row not laid out
	 * gives null.
	 */
	private View row(int pos) {
		idle();
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	private String rowText(int pos) {
		return ((TextView) row(pos).findViewById(R.id.text_text)).getText().toString();
	}

	/** The row's indicator shows the favourite icon. */
	private boolean starred(int pos) {
		ImageView fav = (ImageView) row(pos).findViewById(R.id.fav_indicator);
		// getDrawable makes a new Drawable on each call, so the icons are compared by their
		// ConstantState, which drawables from the same resource share.
		return fav.getDrawable().getConstantState()
				== search.getResources().getDrawable(R.drawable.ic_action_purchased).getConstantState();
	}

	private void longPress(int pos) {
		// Calls the listener directly with the row's view, passing the position as the id too.
		list.getOnItemLongClickListener().onItemLongClick(list, row(pos), pos, pos);
	}

	private PopupMenu popup(int pos) {
		// The row's pop button opens the menu; the shadow then hands back the latest popup shown.
		row(pos).findViewById(R.id.pop).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private static void click(PopupMenu menu, int id) {
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
	}

	/**
	 * Reads the fragment's private mActionMode by reflection, on the fragment tagged "search"; it
	 * is null whenever no action mode is active.
	 */
	private ActionMode mode() throws Exception {
		Object fragment = search.getSupportFragmentManager().findFragmentByTag("search");
		Field f = SearchFragmentList.class.getDeclaredField("mActionMode");
		f.setAccessible(true);
		return (ActionMode) f.get(fragment);
	}

	private String sharedText() {
		// Each call consumes one started intent, so calls must match shares one for one. The
		// intent must be a chooser wrapping an ACTION_SEND.
		Intent chooser = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the database's favourites are exactly these texts. */
	private boolean waitFavs(String... texts) throws Exception {
		// Compared as sets, so order and duplicates do not matter.
		final Set<String> want = new HashSet<String>(java.util.Arrays.asList(texts));
		// Idles the main looper between polls and returns what idleUntil reports, which the tests
		// assert to be true.
		return AppDriver.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return favs(search).equals(want);
			}
		});
	}

	/** The favourites stored in the database, read through a handler of its own. */
	static Set<String> favs(Context context) {
		// A handler opened and closed here reads the stored rows independently of the app's own
		// handler.
		DatabaseHandler db = new DatabaseHandler(context);
		db.open();
		ArrayList<Text> favs = db.getAllFavText();
		db.close();
		Set<String> texts = new HashSet<String>();
		for (Text t : favs) {
			texts.add(t.text);
		}
		return texts;
	}
}
