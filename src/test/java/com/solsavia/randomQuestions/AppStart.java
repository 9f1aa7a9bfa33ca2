package com.solsavia.randomQuestions;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/**
 * The app's start in its host here: launches SplashScreen, lets the question load finish, follows
 * the app to the main screen, saves a PNG of each screen under target/ and prints the question
 * shown. Asserts nothing; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Real time for the splash's background work to run before the screenshot.
		Thread.sleep(300);
		System.out.println("Splash screen: " + AppDriver.shot(splash, "start-splash"));
		Intent next = AppDriver.nextStarted(splash);
		System.out.println("Splash screen started: " + next);
		// The intent is null when the splash started nothing within about 20 seconds, so there is
		// no main screen to show.
		if (next == null) {
			return;
		}
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
		AppDriver.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
				// Waits for both the pager's adapter and a question view, so the shot shows a
				// filled page.
				return pager.getAdapter() != null && main.findViewById(R.id.text_display) != null;
			}
		});
		System.out.println("Main screen: " + AppDriver.shot(main, "start-main"));
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The number shown lives in the action bar's custom view, not in the pager.
		TextView count = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.count_text);
		System.out.println("Question shown: " + currentText(pager) + "  " + count.getText());
	}

	/**
	 * The pager also keeps neighbouring pages as children. The result is null when no child lies
	 * at the scroll position.
	 */
	private static CharSequence currentText(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			android.view.View page = pager.getChildAt(i);
			// The current page is the one lying at the pager's scroll position.
			if (page.getLeft() == pager.getScrollX()) {
				return ((TextView) page.findViewById(R.id.text_display)).getText();
			}
		}
		return null;
	}
}
