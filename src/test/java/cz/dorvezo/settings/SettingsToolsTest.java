/*
 * Robolectric tests of the tools behind Settings: the SIP log screen, server-sent custom alerts
 * and exiting the app from the dialer menu. They reuse SettingsScreensTest's navigation helpers
 * and answer text prompts through the latest AlertDialog. The upload test runs a local HttpServer
 * and points the static Settings.SIP_LOG_URL at it, and the alert test sets the static
 * Settings.embededBrowserClient. Both tests reset those fields in finally, so later tests see them
 * unchanged.
 */
package cz.dorvezo.settings;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cz.dorvezo.components.EmbededBrowserActivity;
import cz.dorvezo.components.ScrollableWebView;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.softphone.CustomAlertActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SipLogActivity;
import cz.dorvezo.softphone.SipLogMoverDialog;
import cz.dorvezo.util.Util;
import host.App;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsToolsTest {

	@Before
	public void start() {
		App.start();
		while (App.nextStartedActivity() != null) {
		}
	}

	static SipLogActivity openLog() {
		return SettingsScreensTest.openFrom(SettingsScreensTest.settings(), R.id.settings_sip_log);
	}

	/** Types into the latest dialog's edit field and presses its positive button. */
	static void answer(String text) {
		// Only the most recent dialog is used, so each prompt must be answered before another
		// dialog opens, and its view must be an EditText.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the queued work that the button started, so the caller's checks see its
		// results.
		App.idle();
	}

	@Test
	public void sipLogShowsEscapedLogClearsAndCopies() {
		// The line mixes HTML specials (<, >, &, quotes) with URL specials (# and %) to exercise
		// both kinds of escaping.
		JNI.log2("<sip:a@b> & \"c\" #1 100%");
		SipLogActivity s = openLog();
		ScrollableWebView log = (ScrollableWebView) s.findViewById(R.id.sip_log_log);
		// the text goes in as it is: '#' and '%' are no URL escapes here
		assertTrue(shadowOf(log).getLastLoadDataWithBaseURL().data.contains("<br>&lt;sip:a@b&gt; &amp; \"c\" #1 100%<br>"));

		s.findViewById(R.id.sip_log_copy_all).performClick();
		ClipboardManager clip = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
		String copied = clip.getPrimaryClip().getItemAt(0).getText().toString();
		assertEquals(Instance.Log.getLog(), copied);
		// The copy is the raw, unescaped log, with newlines where the web view shows br.
		assertTrue(copied.contains("\n<sip:a@b> & \"c\" #1 100%\n"));

		s.findViewById(R.id.sip_log_clear).performClick();
		assertEquals("", Instance.Log.getLog());
		// After clearing, the view is reloaded with empty data through loadData rather than
		// loadDataWithBaseURL.
		assertEquals("", shadowOf(log).getLastLoadData().data);
	}

	@Test
	public void sipLogSendsToServerAndReportsStatus() throws Exception {
		AtomicReference<String> body = new AtomicReference<>();
		// A one-element array lets the handler lambda read a status that the test changes later;
		// body is written on the server's thread and read on the test's.
		int[] status = { 200 };
		// Port 0 lets the system pick a free port, which is read back through getAddress for the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			try (InputStream in = ex.getRequestBody()) {
				body.set(URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
			}
			// A length of -1 sends no response body; only the status code drives the app's result
			// dialog.
			ex.sendResponseHeaders(status[0], -1);
			ex.close();
		});
		server.start();
		String url = Settings.SIP_LOG_URL;
		Settings.SIP_LOG_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
		try {
			JNI.createNewAccountFromSimpleXml("<a><title>Work</title><username>bob</username><host>h</host></a>", false);
			// Registering the account writes a REGISTER request into the log, which the upload
			// must carry.
			Softphone.manageConnection(RuntimeEnvironment.getApplication());
			App.idle();
			SipLogActivity s = openLog();
			// whitelabel: the button is hidden, its handler stays
			View send = s.findViewById(R.id.sip_log_send_to_dorvezo);
			assertEquals(View.GONE, send.getVisibility());
			// performClick works on a GONE view, so the hidden button's handler can still be
			// tested.
			send.performClick();
			answer("no audio");
			assertTrue(body.get().contains("no audio"));
			assertTrue(body.get().contains("REGISTER sip:bob@h"));
			assertEquals(s.getString(R.string.result_two_hundred), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

			// A 500 answer makes the app show the error title instead of the success one.
			status[0] = 500;
			send.performClick();
			answer("again");
			assertEquals(s.getString(R.string.error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		} finally {
			Settings.SIP_LOG_URL = url;
			server.stop(0);
		}
	}

	@Test
	public void sipLogSavesToFileAndMovesToPosition() throws Exception {
		SipLogActivity s = openLog();
		// The file sits in the app's cache directory, and its path is what gets typed into the
		// save prompt.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "siplog.txt");
		shadowOf(s).clickMenuItem(R.id.menu_sip_log_save);
		answer(file.getPath());
		assertEquals(Instance.Log.getLog(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		ScrollableWebView log = (ScrollableWebView) s.findViewById(R.id.sip_log_log);
		shadowOf(s).clickMenuItem(R.id.menu_sip_log_move_to);
		Intent toMover = App.nextStartedActivity();
		// The mover receives the web view's vertical scroll size as its character count.
		assertEquals(log.getVScrollSize(), toMover.getIntExtra(SipLogMoverDialog.INTENT_EXTRA_ALL_CHARACTERS, -1));
		// the host's WebView lays out no content, so the mover is given a range
		SipLogMoverDialog mover = App.<SipLogMoverDialog>open(
				new Intent(toMover).putExtra(SipLogMoverDialog.INTENT_EXTRA_ALL_CHARACTERS, 1000)).get();
		((SeekBar) mover.findViewById(R.id.sip_log_mover_seek_bar)).setProgress(400);
		mover.findViewById(R.id.sip_log_mover_ok).performClick();
		assertTrue(mover.isFinishing());
		// receiveResult hands the mover's result intent to the log screen, which scrolls the log
		// to the chosen 400.
		shadowOf(s).receiveResult(toMover, 0, shadowOf(mover).getResultIntent());
		assertEquals(400, log.getScrollY());
	}

	/**
	 * Two actions: URL_REDIRECT opens the embedded browser at url, and OPEN_ACCOUNTS opens the
	 * account template form; cancelTitle labels the closing button.
	 */
	static final String ALERT = "<alert><title>News</title><message>Hello</message><buttons>"
			+ "<button><title>Web</title><action>URL_REDIRECT</action><url>http://127.0.0.1/news</url></button>"
			+ "<button><title>Accounts</title><action>OPEN_ACCOUNTS</action></button>"
			+ "</buttons><cancelTitle>Close</cancelTitle></alert>";

	@Test
	public void customAlertParsesXmlAndRunsButtons() {
		assertTrue(Util.startAlert(ALERT, true));
		CustomAlertActivity a = App.<CustomAlertActivity>open(App.nextStartedActivity()).get();
		// A second start of the same alert while it is open returns false.
		assertFalse(Util.startAlert(ALERT, true));
		assertEquals("News", a.getTitle().toString());
		LinearLayout layout = (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// Four children: the message, the two buttons in XML order, then the cancel button.
		assertEquals(4, layout.getChildCount());
		assertEquals("Hello", ((TextView) layout.getChildAt(0)).getText().toString());

		assertEquals("Web", ((Button) layout.getChildAt(1)).getText().toString());
		layout.getChildAt(1).performClick();
		Intent web = App.nextStartedActivity();
		assertEquals(EmbededBrowserActivity.class.getName(), web.getComponent().getClassName());
		layout.getChildAt(2).performClick();
		assertEquals("accounttemplate.plist", App.nextStartedActivity().getStringExtra("INTENT_EXTRA_PATH"));
		Button cancel = (Button) layout.getChildAt(3);
		assertEquals("Close", cancel.getText().toString());
		cancel.performClick();
		assertTrue(a.isFinishing());

		// the embedded browser shows the button's URL through Settings.embededBrowserClient
		WebViewClient client = new WebViewClient();
		// The client must be set before the browser activity is created, because the test checks
		// that the view received this exact instance.
		Settings.embededBrowserClient = client;
		try {
			WebView view = (WebView) ((ViewGroup) App.open(web).get().findViewById(android.R.id.content)).getChildAt(0);
			assertEquals("http://127.0.0.1/news", shadowOf(view).getLastLoadedUrl());
			assertSame(client, shadowOf(view).getWebViewClient());
		} finally {
			Settings.embededBrowserClient = null;
		}

		// an unknown root or an empty element builds no content
		for (String bad : new String[] { "<x><message>m</message></x>", "<root><title/></root>" }) {
			// The return value is not checked; the activity still starts and shows an empty
			// content view.
			Util.startAlert(bad, false);
			CustomAlertActivity b = App.<CustomAlertActivity>open(App.nextStartedActivity()).get();
			assertEquals(0, ((ViewGroup) b.findViewById(android.R.id.content)).getChildCount());
		}
	}

	@Test
	public void exitFromTheDialerMenuUnregistersStopsEngineServiceAndApp() throws InterruptedException {
		JNI.createNewAccountFromSimpleXml("<a><title>Work</title><username>bob</username><host>h</host></a>", false);
		Softphone.manageConnection(RuntimeEnvironment.getApplication());
		App.idle();
		String id = InstanceEx.Registration.getDefaultAccountId();
		assertEquals(RegistrationState.Registered, InstanceEx.Registration.getRegistrationState(id));

		MainTabActivity main = MainTabActivity.instance;
		shadowOf(main.getLocalActivityManager().getCurrentActivity()).clickMenuItem(R.id.menu_dialer_exit);
		// The exit's work runs through services, so they are run every 100 ms until the main
		// activity finishes or 10 s pass.
		long end = System.currentTimeMillis() + 10000;
		while (!main.isFinishing() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			App.runServices();
		}
		assertTrue(main.isFinishing());
		// After exit the engine is terminating and the account is no longer registered.
		assertTrue(JNI.instanceIsTerminating());
		assertEquals(RegistrationState.NotRegistered, InstanceEx.Registration.getRegistrationState(id));
	}
}
