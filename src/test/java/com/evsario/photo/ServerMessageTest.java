/*
 * Serves a notice XML from a local JDK HttpServer and points the app's serverNotificationUrl
 * preference at it. The tests then open the main and list screens and check how many requests
 * reached the server and which dialog, if any, was shown. Each test replaces the message first to
 * change its id, dates or audience.
 */
package com.evsario.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;
import com.evsario.photo.activity.ListOfSomethingActivity;
import com.evsario.photo.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The server notice is fetched from its (configured) address and shown once. */
@RunWith(RobolectricTestRunner.class)
public class ServerMessageTest
{
	/**
	 * The tests derive their variants from this message with String.replace, so the replaced
	 * fragments must stay in this exact form.
	 */
	static final String MESSAGE = "<message><id>17</id><title>Hello</title><body>A notice for you</body>"
			+ "<numTimesToShow>1</numTimesToShow><showToUnregisteredUsers>1</showToUnregisteredUsers>"
			+ "<showToGooglePlayUsers>1</showToGooglePlayUsers>"
			+ "<buttons><button><buttonText>Close</buttonText><buttonType>2</buttonType></button></buttons></message>";

	HttpServer server;
	/**
	 * Written by the test thread and read by the server's handler thread, so it is volatile, which
	 * lets the handler see each replacement.
	 */
	volatile String message = MESSAGE;
	/**
	 * Counts handler calls from the server thread, so each assertion can tell how many fetches
	 * actually happened.
	 */
	final AtomicInteger requests = new AtomicInteger();

	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		// Port 0 takes any free loopback port, which is read back below. A backlog of 0 uses the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/message.xml", exchange -> {
			requests.incrementAndGet();
			byte[] body = message.getBytes(StandardCharsets.UTF_8);
			// Sends the exact body length, so the response is sent with a fixed length rather than
			// chunked.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// commit writes synchronously, so the URL is stored before any activity reads the
		// preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
				.putString("serverNotificationUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/message.xml").commit();
		// Cleared so that the first screen in each test fetches the message.
		AppState.lastTimeCheckedServerMessage = 0;
	}

	@After
	public void tearDown()
	{
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void noticeIsFetchedAndShownOnce() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(main);
		TestApp.settle();
		assertEquals(1, requests.get());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("A notice for you", ((TextView) dialog.findViewById(R.id.messageBodyTextView)).getText().toString());
		// Clicks the message's single button, whose buttonText is "Close".
		dialog.findViewById(R.id.button1).performClick();
		TestApp.settle();
		assertFalse(dialog.isShowing());

		// the next check fetches it again, but it has been shown its one time
		AppState.lastTimeCheckedServerMessage = 0;
		ActivityController<ListOfSomethingActivity> again = Robolectric.buildActivity(ListOfSomethingActivity.class, list.getIntent()).setup();
		TestApp.settle();
		assertEquals(2, requests.get());
		// The latest dialog is still the first one, so the second fetch showed nothing new.
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void noticeOutsideItsDatesOrAudienceIsNotShown() throws Exception
	{
		// Gives the message a new id and a dateTo in the past, so the first fetch finds it out of
		// date and shows nothing.
		message = MESSAGE.replace("<id>17</id>", "<id>18</id><validDates><dateTo>01.01.2020</dateTo></validDates>");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(main);
		TestApp.settle();
		assertEquals(1, requests.get());
		assertEquals(null, ShadowDialog.getLatestDialog());

		// for registered users only, and this install is locked
		message = MESSAGE.replace("<id>17</id>", "<id>19</id>").replace("<showToUnregisteredUsers>1", "<showToRegisteredUsers>1</showToRegisteredUsers><showToUnregisteredUsers>0");
		AppState.lastTimeCheckedServerMessage = 0;
		Robolectric.buildActivity(ListOfSomethingActivity.class, list.getIntent()).setup();
		TestApp.settle();
		assertEquals(2, requests.get());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
