package com.solsavia.randomQuestions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Drives the app the way a person would under Robolectric: waits on the looper, follows intents, takes screenshots. */
public final class AppDriver {
	private AppDriver() {
	}

	/** Runs the main looper until the condition holds, for at most about 20 seconds. */
	public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
		// 400 passes with 50 ms sleeps give about 20 seconds. On timeout this returns false rather
		// than throwing, so a caller that ignores it fails later at its own asserts.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			// The sleep gives background threads time to post results between looper passes.
			Thread.sleep(50);
		}
		return false;
	}

	/** Waits for the next activity that the given one starts. */
	public static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getNextStartedActivity consumes the intent, so it is kept for the return. The
				// return is null if nothing starts before the timeout.
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Starts the launcher, lets the question load finish and opens the main screen it starts, loaded. */
	public static MainActivity startApp() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = nextStarted(splash);
		// Built from the splash's own intent so its extras reach the main screen.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.findViewById(R.id.text_display) != null;
			}
		});
		return main;
	}

	/** Draws the activity's window into target/<name>.png. */
	public static File shot(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// The window must already be laid out; a zero width or height makes createBitmap throw.
		// The target directory must exist, or the stream cannot be opened.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
