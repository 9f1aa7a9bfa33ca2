package com.solsavia.randomQuestions;

import static com.solsavia.randomQuestions.QuestionScreen.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Xml;

import com.solsavia.randomQuestions.data.DatabaseHandler;
import com.solsavia.randomQuestions.data.Text;
import com.solsavia.randomQuestions.data.TextParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Good XML: numbered from 1 in list order, time kept, text trimmed, only Questions inside QuestionList; a second parse appends. */
	@Test
	public void parserNumbersQuestionsAndAppends() throws Exception {
		ArrayList<Text> list = new ArrayList<>();
		List<Integer> loaded = new ArrayList<>();
		// The Question outside QuestionList is skipped. The entity is decoded and the surrounding
		// whitespace trimmed.
		parse(list, loaded, "<root><Question>outside</Question><QuestionList>"
				+ "<Question time=\"1388534400000\">\n  A &amp; B?\n</Question><Question>C?</Question></QuestionList></root>");
		assertEquals(asList("A & B?", "C?"), texts(list));
		assertEquals(1, list.get(0).index);
		assertEquals(1388534400000L, list.get(0).time);
		assertEquals(2, list.get(1).index);
		// A question without a time attribute gets -1.
		assertEquals(-1, list.get(1).time);
		assertEquals(asList(1, 2), loaded);

		// Parsing into the same list continues the numbering from its size, so D? is 3.
		parse(list, loaded, "<QuestionList><Question>D?</Question></QuestionList>");
		assertEquals(asList("A & B?", "C?", "D?"), texts(list));
		assertEquals(3, list.get(2).index);
		assertEquals(asList(1, 2, 3), loaded);
	}

	/** Broken XML throws, and the questions read before the fault stay in the list. */
	@Test
	public void parserFailsOnBrokenXmlKeepingEarlierQuestions() throws Exception {
		ArrayList<Text> list = new ArrayList<>();
		List<Integer> loaded = new ArrayList<>();
		try {
			// B? is still open when the mismatched end tag throws, so only A? was added.
			parse(list, loaded, "<QuestionList><Question>A?</Question><Question>B?</Wrong></QuestionList>");
			fail("no exception");
		} catch (SAXException expected) {
		}
		assertEquals(asList("A?"), texts(list));
		assertEquals(asList(1), loaded);
	}

	/** A download that breaks partway adds nothing, so the bundled questions read after it are numbered from 1. */
	@Test
	public void failedDownloadParseLeavesNoQuestions() {
		// FetchTextData is an inner class and needs an enclosing fragment.
		SplashScreenFragment.FetchTextData task = new SplashScreenFragment().new FetchTextData();
		ArrayList<Text> list = new ArrayList<>();
		// Unlike a bare TextParser run, a failed parseStateData leaves the list empty.
		assertFalse(task.parseStateData(list, stream("<QuestionList><Question>A?</Question><Question>B?</Wrong>")));
		assertTrue(list.isEmpty());
		// C? is number 1 because the failed parse left nothing behind.
		assertTrue(task.parseStateData(list, stream("<QuestionList><Question>C?</Question></QuestionList>")));
		assertEquals(asList("C?"), texts(list));
		assertEquals(1, list.get(0).index);
	}

	/** Each sort mode orders by its own key and direction; any other mode sorts by number. */
	@Test
	public void textSortModes() {
		// Keys disagree: by text X<Y<Z, by time Y<Z<X, by number Z<X<Y.
		Text x = text("X", 3, 2), y = text("Y", 1, 3), z = text("Z", 2, 1);
		// Modes 0/1 sort by text up/down, 2/3 by time, 4/5 by number. -1 and 9 fall back to number
		// ascending.
		String[] expected = {"XYZ", "ZYX", "YZX", "XZY", "ZXY", "YXZ", "ZXY", "ZXY"};
		int[] modes = {0, 1, 2, 3, 4, 5, -1, 9};
		for (int m = 0; m < modes.length; m++) {
			// A fresh, unsorted list each round, with every element set to the same mode, so the
			// result does not hang on which side's mode compareTo uses.
			List<Text> list = new ArrayList<>(asList(y, z, x));
			for (Text t : list) {
				t.sortMethod = modes[m];
			}
			Collections.sort(list);
			assertEquals("mode " + modes[m], expected[m], String.join("", texts(list)));
		}
	}

	/** A stored question becomes a favourite through updateText, is listed with its fields, and all are deleted. */
	@Test
	public void databaseFavouriteRoundTrip() {
		DatabaseHandler db = new DatabaseHandler(context);
		db.open();
		Text a = text("A?", 1388534400000L, 7), b = text("B?", 5, 8);
		assertTrue(db.addText(a) && db.addText(b));
		assertTrue(db.contains("A?"));
		// contains() matches case-sensitively.
		assertFalse(db.contains("a?"));
		assertTrue(db.getAllFavText().isEmpty());

		a.inFavs = true;
		// updateText returns the number of rows changed.
		assertEquals(1, db.updateText(a));
		List<Text> favs = db.getAllFavText();
		assertEquals(asList("A?"), texts(favs));
		assertEquals(7, favs.get(0).index);
		assertEquals(1388534400000L, favs.get(0).time);
		assertTrue(favs.get(0).inFavs);
		// getAllTexts lists favourites and the rest alike.
		assertEquals(asList("A?", "B?"), texts(db.getAllTexts()));

		assertTrue(db.deleteAllTexts());
		assertFalse(db.contains("A?"));
		assertTrue(db.getAllTexts().isEmpty());
		// With nothing left to delete, deleteAllTexts returns false.
		assertFalse(db.deleteAllTexts());
		db.close();
	}

	/** A shake fires once, as a strong reading falls below the threshold; steady readings never fire. */
	@Test
	public void shakeFiresOnFallingEdgeOnly() {
		// 1.5 g never crosses the threshold, while 2.5, 3, 2.5 stays above it and never falls. 3,
		// 0.5, 3, 1 falls twice.
		assertEquals(1, shakes(2.2f, 1f, 1f));
		assertEquals(0, shakes(1f, 1f, 1.5f));
		assertEquals(0, shakes(2.5f, 3f, 2.5f));
		assertEquals(2, shakes(3f, 0.5f, 3f, 1f));
	}

	private int shakes(float... forces) {
		SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// A fresh listener per call keeps counts apart. Events go straight to onSensorChanged, so
		// nothing has to be registered.
		ShakeListener listener = new ShakeListener(manager);
		final int[] count = {0};
		listener.setOnShakeListener(() -> count[0]++);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		for (float g : forces) {
			// Spread over the three axes: the force is the vector's length in units of g.
			float a = (float) (g * SensorManager.GRAVITY_EARTH / Math.sqrt(3));
			listener.onSensorChanged(SensorEventBuilder.newBuilder(accel, new float[] {a, a, a}).build());
		}
		return count[0];
	}

	private void parse(ArrayList<Text> list, final List<Integer> loaded, String xml) throws Exception {
		// loaded receives each question's number as it is assigned.
		Xml.parse(stream(xml), Xml.Encoding.UTF_8, new TextParser(context, list, loaded::add));
	}

	private static ByteArrayInputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	private static Text text(String text, long time, int index) {
		Text t = new Text();
		t.text = text;
		t.time = time;
		t.index = index;
		return t;
	}
}
