/*
 * Tests the Help screen opened from the main menu: its picture pages, the circle indicator tied to
 * the pager, the FAQ page loaded in the background, and the menu actions. open() starts the app
 * and follows the Help item's intent, returning an unbuilt controller so each test picks the
 * lifecycle steps it drives. fragment() looks pages up by their pager tag, and mailOf() unwraps
 * the chooser that each mail link starts. NotingApp replaces the application to record which
 * analytic events arrive and in what order.
 */
package com.solsavia.randomQuestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsavia.helplib.HelpAppFaqFragment;
import com.solsavia.helplib.HelpFragmentActivity;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

/** Job 11: the Help screen from the main menu: its pages, circle indicator, FAQ page with mail links and menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Test
	public void helpShowsPagesIndicatorFaqAndMenu() throws Exception {
		final HelpFragmentActivity help = open().setup().visible().get();
		final ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
		// Four picture pages followed by the FAQ page.
		assertEquals(5, pager.getAdapter().getCount());

		String[] texts = {help.getString(R.string.help_screen_1), help.getString(R.string.help_screen_2),
				help.getString(R.string.help_screen_3), help.getString(R.string.help_screen_4)};
		for (int i = 0; i < 4; i++) {
			View page = fragment(help, i).getView();
			assertEquals(texts[i], ((TextView) page.findViewById(R.id.help_page_text)).getText().toString());
			Drawable image = ((ImageView) page.findViewById(R.id.help_page_image)).getDrawable();
			// The cast fails with ClassCastException if a page's image is not a bitmap drawable.
			assertNotNull("image of page " + i, ((BitmapDrawable) image).getBitmap());
		}

		CirclePageIndicator indicator = (CirclePageIndicator) help.findViewById(R.id.indicator);
		// The indicator's current page is read through reflection from its private field; if the
		// field is renamed, getDeclaredField throws NoSuchFieldException.
		Field current = CirclePageIndicator.class.getDeclaredField("mCurrentPage");
		current.setAccessible(true);
		pager.setCurrentItem(2, false);
		// Checked with no looper idle, so the indicator must follow the pager change at once.
		assertEquals(2, current.getInt(indicator));

		// The last page is the FAQ, filled from faq.xml.
		final Fragment faq = fragment(help, 4);
		assertTrue(faq instanceof HelpAppFaqFragment);
		// The FAQ rows are built from a background parse, so the test waits until all six rows are
		// there.
		AppDriver.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ViewGroup) faq.getView().findViewById(R.id.permission_container)).getChildCount() == 6;
			}
		});
		ViewGroup rows = (ViewGroup) faq.getView().findViewById(R.id.permission_container);
		assertEquals(6, rows.getChildCount());
		assertEquals("How do I save a question to my favourites?", ((TextView) rows.getChildAt(0).findViewById(R.id.question)).getText().toString());
		// The fifth row is the one that opens a support mail.
		rows.getChildAt(4).performClick();
		Intent mail = mailOf(help);
		assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IsTablet: false\nVersion: 1.0.0\n"));

		// The menu as the activity makes it: contact, youtube, FAQ.
		Menu menu = new RoboMenu(help);
		// The activity fills the menu itself, and items are then selected directly instead of
		// through a menu view.
		help.onCreateOptionsMenu(menu);
		help.onOptionsItemSelected(menu.findItem(R.id.action_contact));
		mail = mailOf(help);
		assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Random Questions Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		help.onOptionsItemSelected(menu.findItem(R.id.action_youtube));
		assertEquals(help.getString(R.string.help_youtube_coming_soon), ShadowToast.getTextOfLatestToast());
		// Starting from page 0 shows that the FAQ action, not a leftover position, moved the pager
		// to 4.
		pager.setCurrentItem(0, false);
		help.onOptionsItemSelected(menu.findItem(R.id.action_faq));
		assertEquals(4, pager.getCurrentItem());
	}

	@Test
	@Config(application = NotingApp.class)
	public void menuEventReachesTheRunningApp() throws Exception {
		HelpFragmentActivity help = open().setup().get();
		Menu menu = new RoboMenu(help);
		help.onCreateOptionsMenu(menu);
		help.onOptionsItemSelected(menu.findItem(R.id.action_youtube));
		// The item's title is the action name the events must carry.
		String action = menu.findItem(R.id.action_youtube).getTitle().toString();
		assertEquals(Arrays.asList("global " + action, "local " + action), ((NotingApp) help.getApplication()).events);
	}

	@Test
	public void faqLoadsWhenRotatedDuringTheLoad() throws Exception {
		ActivityController<HelpFragmentActivity> help = open();
		// Background work of AsyncTasks waits in this executor until runAll, so the test picks the
		// moment it runs.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// The FAQ parse is queued before the first rotation and runs only after it.
		help.setup().recreate();
		background.runAll();
		// The parse is done and its result waits for the main thread when the screen turns again.
		help.recreate();
		// Runs any parse the newest screen queued.
		background.runAll();
		// Delivers the waiting results to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		View faq = fragment(help.get(), 4).getView();
		assertEquals(6, ((ViewGroup) faq.findViewById(R.id.permission_container)).getChildCount());
	}

	/** The running application; notes the analytic events that reach it. */
	public static class NotingApp extends RandomQuestions {
		/**
		 * Filled in call order, so a test can check which event came first.
		 */
		final ArrayList<String> events = new ArrayList<String>();

		@Override
		public void sendGlobalAnalyticEvent(Map<String, String> map) {
			// "&ea" is the key whose value the tests compare against the action name.
			events.add("global " + map.get("&ea"));
		}

		@Override
		public void sendLocalAnalyticEvent(Map<String, String> map) {
			events.add("local " + map.get("&ea"));
		}
	}

	/**
	 * The returned controller is not yet created; callers decide on setup, visibility or
	 * recreation.
	 */
	private static ActivityController<HelpFragmentActivity> open() throws Exception {
		MainActivity main = AppDriver.startApp();
		shadowOf(main).clickMenuItem(R.id.action_help);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpFragmentActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HelpFragmentActivity.class, intent);
	}

	private static Fragment fragment(HelpFragmentActivity help, int position) {
		return help.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	private static Intent mailOf(HelpFragmentActivity help) {
		// Each call takes the next recorded intent, so calls must follow the clicks in order.
		Intent chooser = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail;
	}
}
