/*
 * Robolectric tests that create accounts through JNI, feed connectivity broadcasts and call the
 * InstanceEx.Registration API, then check the stored account, its registration state and the
 * registration notification's text. Every test calls App.start() before anything else. connect()
 * delivers one network change without draining the queue, and network() also runs App.idle() so
 * registration work finishes before the asserts.
 */
package cz.dorvezo.accounts;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.softphone.R;
import engine.Engine;
import engine.ShadowInstance2Registration;
import host.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * Gives only title, username and host, so the test can check that the template fills in the
	 * rest (transport "udp"); the title "Work" is what appears in the notification text.
	 */
	static final String WORK = "<a><title>Work</title><username>bob</username><host>sip.example</host></a>";

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The registration notification's icon and its state text. */
	static String notification() {
		// Reads the notification posted with id 0 and inflates its RemoteViews into a throwaway
		// FrameLayout to get the R.id.state text; the result is the icon's resource entry name, a
		// space and that text, such as "phonered No accounts".
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		TextView state = n.contentView.apply(app(), new FrameLayout(app())).findViewById(R.id.state);
		return app().getResources().getResourceEntryName(n.icon) + " " + state.getText();
	}

	/** The system announces a new network; the app's ConnectivityReceiver hears it. */
	static void connect(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type means no active network (null NetworkInfo); otherwise a connected
		// network of that ConnectivityManager type is reported.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs only the task that delivers the broadcast, so work the receiver posts stays queued;
		// this is why a test can see "Registering" before it calls App.idle().
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	static void network(int type) {
		connect(type);
		App.idle();
	}

	@Test
	public void simpleXmlAccountTakesTheTemplateDefaultsAndPersists() {
		App.start();
		// A null return means the account was created; the asserts then check that the template
		// added transport "udp" to the stored account.
		assertNull(JNI.createNewAccountFromSimpleXml(WORK, false));
		String id = InstanceEx.Registration.getDefaultAccountId();
		XMLTree account = InstanceEx.Registration.findAccountById(id);
		assertEquals("bob", account.getChild("username").getValue());
		assertEquals("udp", account.getChild("transport").getValue());

		// With the second argument true the same XML is answered with this message, yet the count
		// below still reaches 2 and the first account stays the default.
		assertEquals("Please insert the domain", JNI.createNewAccountFromSimpleXml(WORK, true));
		ShadowInstance2Registration.reset();
		assertEquals(2, InstanceEx.Registration.getAccountCount());
		assertEquals(id, InstanceEx.Registration.getDefaultAccountId());
	}

	@Test
	public void registrationStatesShowInTheNotification() {
		App.start();
		assertEquals("phonered No accounts", notification());
		JNI.createNewAccountFromSimpleXml(WORK, false);
		App.idle();
		// connect() rather than network(), so the notification is read while registration is still
		// pending.
		connect(ConnectivityManager.TYPE_WIFI);
		assertEquals("phoneyellow2 Work - Registering", notification());
		App.idle();
		String id = InstanceEx.Registration.getDefaultAccountId();
		assertEquals(RegistrationState.Registered, InstanceEx.Registration.getRegistrationState(id));
		assertEquals("phonegreen2 Work - Registered", notification());

		// After unregisterAll the icon is "phonegreen" without the trailing 2, and the text says
		// Not registered.
		InstanceEx.Registration.unregisterAll();
		App.idle();
		assertEquals("phonegreen Work - Not registered", notification());

		XMLTree account = InstanceEx.Registration.findAccountById(id);
		// A forwarding number stored on the account changes the registered icon to "phoneblue".
		account.getChild("forwardingNumber").setData("555");
		InstanceEx.Registration.saveAccount(account);
		InstanceEx.Registration.updateAll(true);
		App.idle();
		assertEquals("phoneblue Work - Registered", notification());

		InstanceEx.Registration.unregisterAll();
		// An empty host makes the re-registration end in the red Error state.
		account.getChild("host").setData("");
		InstanceEx.Registration.saveAccount(account);
		InstanceEx.Registration.updateAll(true);
		App.idle();
		assertEquals("phonered Work - Error", notification());
	}

	@Test
	public void noNetworkAndTheWoOptionOnMobileUnregister() {
		App.start();
		JNI.createNewAccountFromSimpleXml(WORK, false);
		String id = InstanceEx.Registration.getDefaultAccountId();
		// A negative type reports no network, which leaves the account unregistered with the "No
		// network" text.
		network(-1);
		assertEquals(RegistrationState.NotRegistered, InstanceEx.Registration.getRegistrationState(id));
		assertEquals("phonered Work - No network", notification());

		network(ConnectivityManager.TYPE_MOBILE);
		assertEquals("phonegreen2 Work - Registered", notification());

		// With option "wo" set to "1", a mobile network unregisters the account with "No Wi-Fi",
		// while Wi-Fi registers it again.
		Instance.Settings.setOptionValue("wo", "1");
		network(ConnectivityManager.TYPE_MOBILE);
		assertEquals(RegistrationState.NotRegistered, InstanceEx.Registration.getRegistrationState(id));
		assertEquals("phonered Work - No Wi-Fi", notification());
		network(ConnectivityManager.TYPE_WIFI);
		assertEquals(RegistrationState.Registered, InstanceEx.Registration.getRegistrationState(id));
	}

	@Test
	public void addonsAndLicencePostsAreRecordedAndRefusedOncePerPeriod() {
		App.start();
		assertTrue(JNI.isAddonEnabled(JNI.getG729AddonId()));
		JNI.createNewAccountFromSimpleXml(WORK, false);
		network(ConnectivityManager.TYPE_WIFI);
		InstanceEx.Registration.unregisterAll();
		network(ConnectivityManager.TYPE_WIFI);
		// The account registers on Wi-Fi, is unregistered, registers again, and then a call is
		// placed and answered, so the log holds two registration posts and one call post.
		String callId = Softphone.Calls.call(Network.Wifi, "123");
		engine.Calls.answer(callId);
		App.idle();

		String log = Engine.getLog();
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts every
		// occurrence, even one at the end of the log: "aXbX" gives ["a","b",""], which is 2.
		// Exactly one refused registration post is required.
		assertEquals(1, log.split("postRegistration bob sip.example: refused", -1).length - 1);
		assertTrue(log.contains("postCall bob 123: refused"));
	}
}
