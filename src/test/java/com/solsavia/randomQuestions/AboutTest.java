/*
 * Tests the About screen opened from the main menu, with its data fetched from a local HTTP server
 * that each test starts and stops. The server maps request paths onto files under stubs/appserver.
 * Any current_version.xml request is answered from the replaceable versionFile instead. A default
 * ProxySelector sends only appserver.example through that server, and it is restored after each
 * test. The helpers keep the tests in step with AsyncTask work: holdTasks blocks the serial
 * executor, and finishTasks waits until all queued tasks ran and the main looper delivered their
 * results.
 */
package com.solsavia.randomQuestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solsavia.aboutlib.AboutFragmentActivity;
import com.solsavia.aboutlib.AppCurrentUpdateFragmentDialog;
import com.solsavia.aboutlib.WebViewFragmentDialog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** Job 10: the About screen from the main menu, its four pages, mail links, licence dialog and update check. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/**
	 * Created anew before each test; tests that stop it themselves set it to null so the teardown
	 * skips it.
	 */
	private HttpServer server;
	/**
	 * URL prefix handed to About as server_data_path; its port is the one the OS picked for the
	 * server.
	 */
	private String base;
	private ProxySelector oldSelector;
	/** The file served as data/current_version.xml. */
	private volatile String versionFile = "stubs/appserver/mad/android/random_questions/data/current_version.xml";

	@Before
	public void serve() throws IOException {
		// Port 0 lets the OS choose a free port, so parallel runs do not collide.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				// For example, /mad/android/random_questions/x.xml is read from
				// stubs/appserver/mad/android/random_questions/x.xml.
				File f = new File(path.endsWith("/current_version.xml") ? versionFile : "stubs/appserver" + path);
				byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
				// A missing file gets a 404 with an empty body; a length of -1 tells HttpServer no
				// body follows, which also applies to an empty file.
				ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/mad/android/random_questions";
		oldSelector = ProxySelector.getDefault();
		// The licence links of third_party.xml name appserver.example: that host alone goes through the local server.
		final InetSocketAddress local = server.getAddress();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Every other host is reached directly, so only the licence links are diverted.
				return Collections.singletonList("appserver.example".equals(uri.getHost())
						? new Proxy(Proxy.Type.HTTP, local) : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	@After
	public void stop() {
		// Put back the JVM-wide selector so later tests in the same JVM are not routed through a
		// stopped server.
		ProxySelector.setDefault(oldSelector);
		if (server != null) {
			server.stop(0);
		}
	}

	/** About, started from the About item's intent with the data server moved to the local one. */
	private ActivityController<AboutFragmentActivity> about(MainActivity main) {
		// The menu click records the started intent instead of launching it, so the test builds
		// About itself from that intent.
		shadowOf(main).clickMenuItem(R.id.action_about);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutFragmentActivity.class.getName(), about.getComponent().getClassName());
		// Replaces the data server location so About fetches from the local server.
		about.putExtra("server_data_path", base);
		return Robolectric.buildActivity(AboutFragmentActivity.class, about).setup().visible();
	}

	private AboutFragmentActivity openAbout(MainActivity main) throws Exception {
		AboutFragmentActivity a = about(main).get();
		// Runs the update check and initial loads started during setup to completion before the
		// test looks at the screen.
		finishTasks();
		return a;
	}

	/** Holds back the AsyncTasks started from now on until the returned latch is counted down. */
	private static CountDownLatch holdTasks() {
		final CountDownLatch gate = new CountDownLatch(1);
		// This task occupies the single-file executor until the latch opens, so every task queued
		// later waits behind it; an interrupt also releases it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
		});
		return gate;
	}

	/** Lets every AsyncTask started so far finish (they run one after another) and deliver its result. */
	private static void finishTasks() throws Exception {
		final AtomicBoolean done = new AtomicBoolean();
		// The marker runs only after all tasks queued before it, since SERIAL_EXECUTOR runs one
		// task at a time.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				done.set(true);
			}
		});
		// Idling while waiting lets tasks that need the main thread partway through go on.
		AppDriver.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done.get();
			}
		});
		// Delivers results that tasks posted after the last idle pass.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View page(AboutFragmentActivity a, int position) throws Exception {
		ViewPager pager = (ViewPager) a.findViewById(R.id.about_pager);
		// false skips the scroll animation so the page becomes current at once.
		pager.setCurrentItem(position, false);
		shadowOf(Looper.getMainLooper()).idle();
		finishTasks();
		// FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>.
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.about_pager + ":" + position);
		return f.getView();
	}

	private static String texts(View v, int id) {
		// Each match is followed by '|', so views "A" and "B" give "A|B|", and no match gives an
		// empty string.
		StringBuilder b = new StringBuilder();
		collect(v, id, b);
		return b.toString();
	}

	private static void collect(View v, int id, StringBuilder b) {
		// Hidden views are skipped, so rows a page has hidden do not count.
		if (v.getId() == id && v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			b.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), id, b);
			}
		}
	}

	@Test
	public void aboutShowsItsPagesMailsAndLicence() throws Exception {
		AboutFragmentActivity a = openAbout(AppDriver.startApp());

		View info = page(a, 0);
		// rows and to are paired by index: the first row must mail support.
		int[] rows = {R.id.contact_support_layout, R.id.contact_feedback_layout, R.id.contact_billing_layout};
		String[] to = {"support", "feedback", "billing"};
		for (int i = 0; i < rows.length; i++) {
			info.findViewById(rows[i]).performClick();
			Intent chooser = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertEquals(to[i] + "@acmeware.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Random Questions "));
			String body = mail.getStringExtra(Intent.EXTRA_TEXT);
			// Only the support mail carries the device report.
			assertEquals(to[i], i == 0, body != null && body.contains("======================\nIsTablet: false\nVersion: 1.0.0\n"));
		}

		View changelog = page(a, 1);
		assertEquals("1.0.0 - 1|0.9.0 - 0|", texts(changelog, R.id.update_version));
		assertEquals("First public release.|Test build for a small group of testers, not published in the store.|",
				texts(changelog, R.id.update_summary));
		assertTrue(texts(changelog, R.id.update_features).startsWith("- Questions in random or numbered order\n- Save your"));

		View thirdParty = page(a, 2);
		String libs = texts(thirdParty, R.id.third_party_lib_name_display);
		// split drops the trailing empty piece, so "a|...|h|" counts as 8 names.
		assertEquals(8, libs.split("\\|").length);
		assertTrue(libs.startsWith("Android Support Library v4|"));
		assertEquals("Lena Hartmann|Lucia Moreno|", texts(thirdParty, R.id.name_display));
		assertEquals("German|Spanish|", texts(thirdParty, R.id.language_display));

		View permissions = page(a, 3);
		assertEquals("Full network access|View network connections|", texts(permissions, R.id.permission_name));

		// The first library's licence link opens its page from the data server in a dialog.
		thirdParty.findViewById(R.id.third_party_lib_license_link).performClick();
		// Lets the click's dialog be added and shown.
		shadowOf(Looper.getMainLooper()).idle();
		WebViewFragmentDialog dialog = (WebViewFragmentDialog) a.getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(dialog.getDialog().isShowing());
		// Lets the licence fetch through the proxy finish and fill the web view.
		finishTasks();
		WebView web = (WebView) dialog.getDialog().findViewById(R.id.web_view);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Apache License, Version 2.0</h1>"));
		assertTrue(dialog.getDialog().isShowing());
	}

	@Test
	@Config(application = HelpTest.NotingApp.class)
	public void linkEventReachesTheRunningApp() throws Exception {
		AboutFragmentActivity a = openAbout(AppDriver.startApp());
		page(a, 0).findViewById(R.id.skytrait_web_layout).performClick();
		// The global event must arrive before the local one.
		assertEquals(Arrays.asList("global Web Clicked", "local Web Clicked"), ((HelpTest.NotingApp) a.getApplication()).events);
	}

	@Test
	public void updateCheckShowsNewerRelease() throws Exception {
		AboutFragmentActivity a = openAbout(AppDriver.startApp());
		AppCurrentUpdateFragmentDialog update = (AppCurrentUpdateFragmentDialog) a.getSupportFragmentManager().findFragmentByTag("update");
		assertNotNull("update dialog for 1.1.0", update);
		assertTrue(update.getDialog().isShowing());
		String html = update.getHTML();
		// The whole page must match, from the style block to the closing tags, with the 1.1.0
		// heading and its feature item inside.
		assertTrue(html, html.matches("<html><head><style type=\"text/css\">.*h1 \\{.*</style></head><body><h1>Release: 1\\.1\\.0</h1>.*"
				+ "<li>Thirty new questions</li>.*</body></html>"));
	}

	@Test
	public void updateCheckQuietForInstalledReleaseOrNoServer() throws Exception {
		MainActivity main = AppDriver.startApp();
		// The bundled changelog's newest release is the installed 1.0.0.
		versionFile = "src/main/assets/changelog.xml";
		assertNull(openAbout(main).getSupportFragmentManager().findFragmentByTag("update"));
		server.stop(0);
		// The second open finds no server, so the check fails and still must not show a dialog.
		server = null;
		assertNull(openAbout(main).getSupportFragmentManager().findFragmentByTag("update"));
	}

	/** Nothing may throw when a fetch ends after its screen went. */
	@Test
	public void fetchesEndingAfterTheirScreenWentStayQuiet() throws Exception {
		MainActivity main = AppDriver.startApp();
		// Turned while the update check still runs.
		CountDownLatch gate = holdTasks();
		// With the executor held, the update check is queued but cannot run before the rotation.
		ActivityController<AboutFragmentActivity> c = about(main);
		c.recreate();
		gate.countDown();
		finishTasks();
		// A licence page fails to load after its dialog was closed.
		View thirdParty = page(c.get(), 2);
		// With no server the licence fetch that follows can only fail.
		server.stop(0);
		server = null;
		// Holding the executor keeps the fetch from ending before the dialog is dismissed.
		gate = holdTasks();
		thirdParty.findViewById(R.id.third_party_lib_license_link).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((WebViewFragmentDialog) c.get().getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		gate.countDown();
		finishTasks();
		// Turned when the changelog and permissions are parsed but not yet shown.
		gate = holdTasks();
		c = about(main);
		((ViewPager) c.get().findViewById(R.id.about_pager)).setCurrentItem(3, false);
		// Showing the last page creates the changelog and permission pages, which queue their
		// parses behind the gate.
		shadowOf(Looper.getMainLooper()).idle();
		gate.countDown();
		// Blocking the test thread until a marker behind the parses runs leaves their results
		// posted but not delivered, because the main looper is not idled meanwhile.
		final CountDownLatch parsed = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(parsed::countDown);
		parsed.await();
		// The rotation comes between the parse and the delivery of its result.
		c.recreate();
		finishTasks();
		// Both pages of the recreated screen still show their lists.
		assertEquals("1.0.0 - 1|0.9.0 - 0|", texts(page(c.get(), 1), R.id.update_version));
		assertEquals("Full network access|View network connections|", texts(page(c.get(), 3), R.id.permission_name));
	}
}
