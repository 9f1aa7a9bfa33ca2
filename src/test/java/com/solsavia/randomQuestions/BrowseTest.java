package com.solsavia.randomQuestions;

import static com.solsavia.randomQuestions.QuestionScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseTest {
	/** Job 2: numbered order from #1, arrows and shake to the next with wrap-around, large text. */
	@Test
	public void browseInNumberedOrder() throws Exception {
		// Preferences are written before the app starts so the main screen reads them when it is
		// created.
		prefs().edit().putBoolean("random", false).putBoolean("show_buttons", true).putBoolean("shake", true)
				.putString("text_size", "2").commit();
		// Robolectric has no accelerometer unless one is added, and it must be there before the
		// app looks for it.
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accel);
		MainActivity main = AppDriver.startApp();

		assertEquals("#1", count(main));
		assertEquals(question(1), shown(main));
		// text_size_large is 26sp, 52 px at xhdpi; read as sp it would be twice that.
		assertEquals(main.getResources().getDimension(R.dimen.text_size_large), display(main).getTextSize(), 0.01f);

		assertEquals(View.VISIBLE, main.findViewById(R.id.button_holder).getVisibility());
		main.findViewById(R.id.right_arrow).performClick();
		assertEquals("#2", count(main));
		assertEquals(question(2), shown(main));
		shake(sensors, accel);
		assertEquals("#3", count(main));
		assertEquals(question(3), shown(main));
		// Three steps back from #3 pass #2 and #1, then wrap to #24, the last number.
		for (int i = 0; i < 3; i++) {
			main.findViewById(R.id.left_arrow).performClick();
		}
		assertEquals("#24", count(main));
		assertEquals(question(24), shown(main));
		shake(sensors, accel);
		assertEquals("#1", count(main));
		assertEquals(question(1), shown(main));
	}

	/** A strong reading then a calm one, as a shake gives. */
	private static void shake(SensorManager sensors, Sensor accel) {
		// A single strong reading does nothing; the shake counts only when the force drops back
		// below the threshold. The force lies on the z axis.
		for (float g : new float[] {2.5f, 1f}) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel,
					new float[] {0, 0, g * SensorManager.GRAVITY_EARTH}).build());
		}
	}

	/** The go-to-number dialog moves to the number typed, in either order; bad or out-of-range input changes nothing. */
	@Test
	public void goToNumberIgnoresBadInput() throws Exception {
		prefs().edit().putBoolean("random", false).commit();
		MainActivity main = AppDriver.startApp();
		goTo(main, "5");
		assertEquals("#5", count(main));
		assertEquals(question(5), shown(main));
		// "0" and "25" lie outside 1..24, while "" and "abc" are not numbers. The dialog still
		// closes and #5 stays.
		for (String bad : new String[] {"abc", "0", "25", ""}) {
			AlertDialog dialog = goTo(main, bad);
			assertFalse(bad, dialog.isShowing());
			assertEquals(bad, "#5", count(main));
			assertEquals(bad, question(5), shown(main));
		}
		// In random order the typed number is looked up in the new shuffle, and each page shows
		// the question of its number after the pages are rebuilt in the new order.
		prefs().edit().putBoolean("random", true).commit();
		goTo(main, "7");
		assertEquals("#7", count(main));
		assertEquals(question(7), shown(main));
		prefs().edit().putBoolean("random", false).commit();
		goTo(main, "1");
		assertEquals(question(1), shown(main));
	}

	/** In numbered order a fresh start reopens the number last shown, also the last one. */
	@Test
	public void numberedOrderKeptAcrossRestarts() throws Exception {
		prefs().edit().putBoolean("random", false).commit();
		MainActivity main = AppDriver.startApp();
		// 24 is included so the last number also survives a restart.
		for (String n : new String[] {"5", "24"}) {
			goTo(main, n);
			assertEquals("#" + n, count(main));
			main = restart();
			assertEquals("#" + n, count(main));
			assertEquals(question(Integer.parseInt(n)), shown(main));
		}
	}

	private static MainActivity restart() throws Exception {
		// Built without the splash's intent, so the number can only come from what the app saved.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		AppDriver.idleUntil(() -> main.findViewById(R.id.text_display) != null);
		return main;
	}

	private static AlertDialog goTo(MainActivity main, String input) {
		main.getSupportActionBar().getCustomView().findViewById(R.id.count_text).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.index_input)).setText(input);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the move posted by the click reach the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}
}
