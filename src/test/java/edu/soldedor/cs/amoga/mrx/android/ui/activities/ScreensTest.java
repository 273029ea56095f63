/*
 * Drives the app's screens under Robolectric with a real MrXService bound and a local HttpServer
 * that records each request body and sends the same fixed reply to every request. setUp starts the
 * server, persists its port as the communication server, clears the service's static
 * LocationManager, creates the service and registers its binder for bindService. tearDown takes
 * that state down again. The service and ActivityStarter work off the test thread, so tests poll
 * through waitFor, which idles the main looper between checks. The helpers built on it wait for
 * started activities, sent requests or the login decision. Tests chain screens by hand: each
 * started activity is built from its recorded intent, and its result is fed back with
 * receiveResult.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.RequestsAndResults;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ServerCommunicator;
import edu.soldedor.cs.amoga.mrx.android.controller.service.DefaultServiceCallback;
import edu.soldedor.cs.amoga.mrx.android.controller.service.MrXService;
import edu.soldedor.cs.amoga.mrx.android.helpers.TestDatabase;
import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ServerSettings;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityRegistry;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens of issue 5 with the real MrXService bound, talking to a local HTTP server that
 * records what the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	/**
	 * Bound to port 0, so the system picks a free port, which setUp then writes into the server
	 * settings.
	 */
	private HttpServer server;
	/**
	 * Request bodies in arrival order. They are added on the server's dispatch thread and read on
	 * the test thread, so the list has to tolerate concurrent access.
	 */
	private List<String> received = new CopyOnWriteArrayList<String>();
	/**
	 * The one service instance whose binder every bindService for MrXService receives in a test;
	 * tearDown destroys it.
	 */
	private MrXService service;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 asks the system for a free port; a backlog of 0 leaves the queue length to the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path lands in this handler, because the context is the root.
		server.createContext("/", exchange -> {
			received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] reply = "<sygo s=\"0\"/>".getBytes(StandardCharsets.UTF_8);
			// The headers, with the exact body length, must be sent before the body is written;
			// closing the stream completes the exchange.
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(reply);
			}
		});
		server.start();
		ServerSettings settings = new ServerSettings();
		// The chosen port and the trailing slash make the service post to the root context
		// registered above.
		settings.setCommunicationServer("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		PersistedData.getInstance().persistServerSettings(settings);

		// the service keeps the LocationManager of the first application it ran in (static field)
		Field locationManager = MrXService.class.getDeclaredField("locationManager");
		locationManager.setAccessible(true);
		// The receiver is null because the field is static; clearing it leaves no LocationManager
		// from an earlier test's application in the field.
		locationManager.set(null, null);
		Application app = RuntimeEnvironment.getApplication();
		// Only onCreate runs; the framework never starts or binds this service, and its binder is
		// handed out by hand below.
		service = Robolectric.buildService(MrXService.class).create().get();
		// From now on, every bindService from this application for MrXService connects to this
		// binder, so the activities reach the same instance the test holds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MrXService.class),
				service.onBind(new Intent(app, MrXService.class)));
	}

	@After
	public void tearDown()
	{
		// Destroys the service, drops the communicator singleton, empties the activity registry
		// and stops the server, so static state does not carry into the next test.
		service.onDestroy();
		ServerCommunicator.destroyCommunicator();
		ActivityRegistry.setRunningActivities(new Stack<Activity>());
		ActivityRegistry.overrideOnTop(null);
		server.stop(0);
	}

	@Test
	public void loginPathRefusesInvalidEmailThenReturnsEmailAndHashToService() throws Exception
	{
		// A welcome screen started with ACTION_LOGIN must start LoginActivity for a result;
		// waitForStarted picks up that start.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
				new Intent(RequestsAndResults.ACTION_LOGIN)).setup().get();
		IntentForResult started = waitForStarted(welcome);
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());

		// Robolectric does not launch the started activity itself, so it is built here from the
		// recorded intent.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
		((EditText) login.findViewById(R.id.login_email)).setText("not an e-mail");
		login.findViewById(R.id.login_button).performClick();
		// An invalid address keeps the screen open with no result and shows the ToastEmailNotValid
		// text.
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getResultIntent());
		assertEquals(login.getString(R.string.ToastEmailNotValid), toastText());

		((EditText) login.findViewById(R.id.login_email)).setText("Alice@Example.org");
		((EditText) login.findViewById(R.id.login_password)).setText("secret");
		login.findViewById(R.id.login_button).performClick();
		Intent result = shadowOf(login).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The address comes back lower-cased, and the password comes back only as its
		// Utils.md5Digest.
		assertEquals("alice@example.org", result.getStringExtra("edu.soldedor.cs.amoga.mrx.android.view.EXTRA_EMAIL"));
		assertEquals(Utils.md5Digest("secret"),
				result.getStringExtra("edu.soldedor.cs.amoga.mrx.android.view.EXTRA_PASSWORD_HASH"));

		// Handing the result back finishes the welcome screen with RESULT_OK and stores both
		// values as the own configuration in PersistedData.
		shadowOf(welcome).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertTrue(welcome.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
		PlayerConfiguration own = PersistedData.getInstance().getOwnConfiguration();
		assertEquals("alice@example.org", own.getEmail());
		assertEquals(Utils.md5Digest("secret"), own.getPasswordHash());
	}

	@Test
	public void gameStartsOnlyOnceASecondPlayerAsMrXWasAdded() throws Exception
	{
		PersistedData.getInstance().update(new PlayerConfiguration("Alice", "alice@example.org", 4, false, false));
		// Feeds one GPS location to the shadow LocationManager before the creation screen is
		// built.
		simulateGpsFix();
		GameCreationActivity creation = Robolectric.buildActivity(GameCreationActivity.class).setup().get();
		// Waits until the service has sent its second request; see waitForLoginDecision.
		waitForLoginDecision();

		// With no other player added, a start is refused: the screen stays open and shows
		// game_creation_invalid.
		creation.findViewById(R.id.game_creation_start).performClick();
		assertFalse(creation.isFinishing());
		assertEquals(creation.getString(R.string.game_creation_invalid), toastText());

		// Adding a player goes through OtherPlayerSetupActivity, and its result code and intent
		// are passed back unchanged.
		creation.findViewById(R.id.game_creation_add).performClick();
		IntentForResult started = waitForStarted(creation);
		OtherPlayerSetupActivity other = Robolectric.buildActivity(OtherPlayerSetupActivity.class,
				started.intent).setup().get();
		((EditText) other.findViewById(R.id.OtherPlayerEmail)).setText("bob@example.org");
		other.findViewById(R.id.RadioButtonMisterX).performClick();
		other.findViewById(R.id.Done).performClick();
		shadowOf(creation).receiveResult(started.intent, shadowOf(other).getResultCode(),
				shadowOf(other).getResultIntent());
		// The list view counts two rows, while PersistedData's player list holds only one entry.
		assertEquals(2, ((ListView) creation.findViewById(R.id.game_creation_list)).getCount());
		assertEquals(1, PersistedData.getInstance().getPlayerList().size());

		creation.findViewById(R.id.game_creation_start).performClick();
		// The latest toast text is the failure message, so a refused start shows why.
		assertTrue(toastText(), creation.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(creation).getResultCode());
		// The start-game request is found by its t attribute, and it must carry the challenges of
		// both addresses.
		String sg = waitForReceived("t=\"sg\"");
		assertTrue(sg, sg.contains(Utils.getChallenge("alice@example.org")));
		assertTrue(sg, sg.contains(Utils.getChallenge("bob@example.org")));
	}

	@Test
	public void chosenShopItemIsBoughtByGameActivity() throws Exception
	{
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		waitForLoginDecision();
		// An action of type si, injected as if received from the server, gives the inventory
		// exactly one row below.
		Action item = new Action("si");
		item.setIdentifier("radar");
		item.getParameters().put("n", "Radar");
		item.getParameters().put("c", "5");
		item.getParameters().put("q", "2");
		ServerCommunicator.getInstanceWhenPresent().receiveActionForTesting(item);

		// The shop menu item starts InventoryActivity for a result.
		shadowOf(game).clickMenuItem(R.id.menu_shop);
		Intent inventoryIntent = waitForStarted(game).intent;
		InventoryActivity inventory = Robolectric.buildActivity(InventoryActivity.class, inventoryIntent)
				.setup().get();
		// Runs the inventory's pending main-looper work before its list is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) inventory.findViewById(R.id.inventory_list);
		assertEquals(1, list.getCount());
		// Clicking the first row returns that row's identifier under shop.item.id.
		list.performItemClick(null, 0, 0);
		Intent result = shadowOf(inventory).getResultIntent();
		assertEquals("radar", result.getStringExtra("shop.item.id"));

		// Passing the result back makes GameActivity send an si request naming that identifier.
		shadowOf(game).receiveResult(inventoryIntent, shadowOf(inventory).getResultCode(), result);
		assertTrue(waitForReceived("t=\"si\"").contains("id=\"radar\""));
	}

	@Test
	public void removedServerCommandsLeaveButtonLineAndMenuWhileOwnButtonsStay() throws Exception
	{
		// The controller is kept so the activity can later be paused and resumed.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity game = controller.get();
		waitForLoginDecision();
		LinearLayout line = (LinearLayout) game.findViewById(R.id.map_button_line);
		// inventory, team and, without a menu key, the menu button
		int own = ViewConfiguration.get(game).hasPermanentMenuKey() ? 2 : 3;
		receiveCommand("help", "n", "Help", "p", "1");
		receiveCommand("hint", "n", "Hint");
		// The map learns of commands through the service's observers rather than on this thread,
		// hence the polling; the line must gain exactly one button over the own ones.
		waitFor(() -> line.getChildCount() == own + 1 && menuTitles(game).contains("Hint"));

		// An a=r parameter on the same identifier takes the command away again.
		receiveCommand("hint", "a", "r");
		waitFor(() -> !menuTitles(game).contains("Hint"));
		// back from another screen the map reloads its commands from the service's
		controller.pause().resume();
		// A removal that arrives after the reload must still bring the line down to the own
		// buttons and drop Help from the menu.
		receiveCommand("help", "a", "r");
		waitFor(() -> line.getChildCount() == own && !menuTitles(game).contains("Help"));
	}

	@Test
	public void reconnectingDuringTheLoginDecisionStaysThere() throws Exception
	{
		List<Integer> events = new CopyOnWriteArrayList<Integer>();
		// Records every event the service sends to its callbacks, on whatever thread it sends
		// them.
		service.registerCallback(new DefaultServiceCallback()
		{
			@Override
			public void sendEvent(int event)
			{
				events.add(event);
			}
		});
		// without an account the service asks the screens for the login decision (event 100)
		waitFor(() -> events.contains(100));
		// Cleared so that only events after the two reconnects count.
		events.clear();
		service.reconnectToService();
		service.reconnectToService();
		waitFor(() -> events.size() >= 2);
		// Exactly two events must have arrived at this point, both the login decision, one per
		// reconnect.
		assertEquals("[100, 100]", events.toString());
	}

	@Test
	public void toastTextIsRecordedWhenTesting()
	{
		// With the test flag on, MrXToast also stores its text in TestDatabase, which is read back
		// below.
		MrXApplication.getInstance().setTest(true);
		MrXToast.makeMrXText(RuntimeEnvironment.getApplication(), R.string.ToastEmailNotValid, Toast.LENGTH_LONG).show();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ToastEmailNotValid),
				TestDatabase.getInstance().getToaster());
	}

	@Test
	public void otherPlayerWithoutThePlayerListIsReturnedOnDone() throws Exception
	{
		// The plain intent carries no extras, so no player list reaches the screen; Done with only
		// an address must still return RESULT_OK.
		OtherPlayerSetupActivity other = Robolectric.buildActivity(OtherPlayerSetupActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OtherPlayerSetupActivity.class)).setup().get();
		((EditText) other.findViewById(R.id.OtherPlayerEmail)).setText("bob@example.org");
		other.findViewById(R.id.Done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
	}

	@Test
	public void nameAndPhoneReturnedBeforeTheServiceIsBoundAreKept() throws Exception
	{
		PersistedData.getInstance().setShowEula(false);
		// Only create() runs, so the result below arrives before any service connection exists;
		// the EULA flag is turned off first.
		InitApplicationActivity init = Robolectric.buildActivity(InitApplicationActivity.class).create().get();
		PlayerConfiguration alice = new PlayerConfiguration("Alice");
		alice.setPhone("0123456");
		// onActivityResult is called directly with the configuration under
		// playerConfiguration.extra.key; the name must reach PersistedData at once.
		init.onActivityResult(RequestsAndResults.REQUEST_COMPLETE_USER_DATA, Activity.RESULT_OK,
				new Intent().putExtra("playerConfiguration.extra.key", alice));
		assertEquals("Alice", PersistedData.getInstance().getOwnConfiguration().getName());
	}

	@Test
	public void dialogClosesOnAViewActionAndIsCountedOnceAcrossARotation() throws Exception
	{
		// A dialog started with ACTION_VIEW has already finished by the end of setup.
		assertTrue(Robolectric.buildActivity(DialogActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get()
				.isFinishing());

		// The counter is static and shared across tests, so the value before is the baseline;
		// create plus recreate must add exactly one.
		int count = DialogActivity.getDialogInstanceCount();
		Intent news = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class)
				.putExtra(DialogActivity.EXTRA_KEY_TITLE, "News");
		ActivityController<DialogActivity> dialog = Robolectric.buildActivity(DialogActivity.class, news).setup();
		dialog.recreate();
		assertEquals(count + 1, DialogActivity.getDialogInstanceCount());
	}

	@Test
	public void linkOnTheHostOfAHelpAddressWithoutPathStaysInTheWebView() throws Exception
	{
		WebActivity web = Robolectric.buildActivity(WebActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra(WebActivity.URL,
						"http://127.0.0.1")).setup().get();
		WebView view = (WebView) web.findViewById(R.id.mrx_web_view);
		// false means the WebView loads the link itself rather than handing it on; here the link's
		// host matches the host of the help address, which has no path.
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/rules.html"));
	}

	/**
	 * A command action from the server; a request of the service's own makes it talk to the server
	 * now, after which it tells its observers (the map) what changed.
	 */
	private void receiveCommand(String id, String... parameters)
	{
		// Parameters come in key and value pairs; with an odd count, parameters[i + 1] throws
		// ArrayIndexOutOfBoundsException.
		Action command = new Action("c");
		command.setIdentifier(id);
		for (int i = 0; i < parameters.length; i += 2)
		{
			command.getParameters().put(parameters[i], parameters[i + 1]);
		}
		ServerCommunicator.getInstanceWhenPresent().receiveActionForTesting(command);
		service.searchForNearPlayers();
	}

	/** The titles of the options menu as the activity prepares it. */
	private static List<String> menuTitles(Activity activity)
	{
		// Each call uses a fresh RoboMenu, so the titles are only what onPrepareOptionsMenu adds
		// now; onCreateOptionsMenu is not called.
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
		{
			// String.valueOf turns a null title into the text null instead of throwing.
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
		}
		return titles;
	}

	/** Entering its login decision the service resets the communication: the second request. */
	private void waitForLoginDecision() throws Exception
	{
		waitFor(() -> received.size() >= 2);
	}

	private void simulateGpsFix()
	{
		// Stamped with the current time and delivered through the shadow LocationManager as a
		// GPS-provider location.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(50.73);
		location.setLongitude(7.1);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
	}

	private static String toastText()
	{
		// Reads the text through the latest toast's view by R.id.text, so this works only for
		// toasts built with such a view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	/** ActivityStarter starts screens from a worker thread: wait for the recorded start. */
	private static IntentForResult waitForStarted(Activity parent) throws Exception
	{
		// The one-element array lets the lambda hand back what it found, because captured locals
		// must be effectively final.
		IntentForResult[] started = new IntentForResult[1];
		// getNextStartedActivityForResult removes the start it returns, so each call waits for a
		// start that has not been seen yet.
		waitFor(() -> (started[0] = shadowOf(parent).getNextStartedActivityForResult()) != null);
		return started[0];
	}

	private String waitForReceived(String part) throws Exception
	{
		String[] found = new String[1];
		waitFor(() -> {
			// Scans all bodies on every poll; when several match, the last one received is
			// returned.
			for (String body : received)
			{
				if (body.contains(part))
				{
					found[0] = body;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Checks once before any idling, so a condition that already holds returns at once.
		boolean met = condition.call();
		// Up to 800 rounds of 25 ms sleep, about 20 seconds plus idling time, before the assertion
		// fails.
		for (int i = 0; i < 800 && !met; i++)
		{
			// Idling runs work posted to the main looper, and the sleep gives the service and
			// server threads time to act.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			met = condition.call();
		}
		assertTrue("condition not met in time", met);
	}
}
