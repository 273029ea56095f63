/*
 * Runs whole start-up paths through Launcher, which starts the app, takes text commands such as
 * click, type, gps and back, and reports the activity on top. Two Launcher shadows are configured,
 * one for finishing and one for binding. Each test builds its own Launcher and stops it in a
 * finally block. setUp first clears static state of MrXService, GameActivity, the communicator and
 * the activity registry. The first test captures System.out and afterwards searches it for the
 * received lines of h, u and sg requests.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ServerCommunicator;
import edu.soldedor.cs.amoga.mrx.android.controller.service.MrXService;
import edu.soldedor.cs.amoga.mrx.android.host.Launcher;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityRegistry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Stack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The first start as the host (Launcher) runs it, against the game-server stand-in: EULA, login
 * decision, play without an account, name and phone, a game with a second player as Mr. X, a GPS
 * fix and the start end on the map, and the server was told the player's name and the game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.FinishActivityShadow.class, Launcher.BindServiceShadow.class })
public class StartPathTest
{
	/** App state other tests of this JVM may have left behind (static fields). */
	@Before
	public void setUp() throws Exception
	{
		setStatic(MrXService.class, "locationManager", null);
		setStatic(GameActivity.class, "active", false);
		MrXService.serviceStarted = false;
		ServerCommunicator.destroyCommunicator();
		ActivityRegistry.setRunningActivities(new Stack<Activity>());
		ActivityRegistry.overrideOnTop(null);
	}

	// Sets a private static field by reflection; the receiver is null because the field is static.
	private static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	public void firstStartThroughGameCreationEndsOnTheMap() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on and the charset is UTF-8, the same charset used to read the text back at
		// the end.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		Launcher launcher = new Launcher();
		try
		{
			launcher.start();
			assertTrue(String.valueOf(launcher.top()), launcher.top() instanceof EulaActivity);
			launcher.command("click AgreeButton");
			assertTrue(String.valueOf(launcher.top()), launcher.top() instanceof WelcomeActivity);
			// The order matters: each command acts on whatever activity the previous one left on
			// top.
			for (String command : new String[] { "click welcome_play", "type SetCredentialsEditField Alice",
					"click SetCredentialsOkBtn", "type SetCredentialsEditField 0123456", "click SetCredentialsOkBtn",
					"click send_signals_create_game", "click game_creation_add",
					"type OtherPlayerEmail bob@example.org", "click RadioButtonMisterX", "click Done",
					"gps 50.73 7.1", "click game_creation_start" })
			{
				launcher.command(command);
			}
		}
		finally
		{
			// Restored in finally, so System.out comes back even when a command or assertion
			// throws, and the launcher stops afterwards.
			System.setOut(out);
			launcher.stop();
		}
		String server = printed.toString("UTF-8");
		assertTrue(server + launcher.top(), launcher.top() instanceof GameActivity);
		assertTrue(server, server.contains("received: h "));
		// (?s) lets .* cross lines, while [^\n]* keeps n=Alice, and N=2 below, on the same line as
		// its received entry.
		assertTrue(server, server.matches("(?s).*received: u [^\\n]*n=Alice.*"));
		assertTrue(server, server.matches("(?s).*received: sg [^\\n]*N=2.*"));
	}

	@Test
	public void loggingInFromTheWelcomeScreenTurnsTheHelpSplashesOff() throws Exception
	{
		Launcher launcher = new Launcher();
		try
		{
			launcher.start();
			for (String command : new String[] { "click AgreeButton", "click welcome_login",
					"type login_email alice@example.org", "type login_password secret", "click login_button" })
			{
				launcher.command(command);
			}
			// Logging in from the welcome screen lands on SendSignalsActivity, where the help
			// splash must be off.
			assertTrue(String.valueOf(launcher.top()), launcher.top() instanceof SendSignalsActivity);
			assertFalse(PersistedData.getInstance().isShowHelpSplash(launcher.top()));
		}
		finally
		{
			launcher.stop();
		}
	}

	/** The first start with GPS off: OK in the EnableGPS dialog, back from the settings with GPS on or still off. */
	private static Activity okInTheGpsDialog(boolean turnedOn) throws Exception
	{
		Launcher launcher = new Launcher();
		try
		{
			// GPS is switched off before start, so the app opens on InitApplicationActivity.
			launcher.command("gps off");
			launcher.start();
			assertTrue(String.valueOf(launcher.top()), launcher.top() instanceof InitApplicationActivity);
			if (turnedOn)
			{
				launcher.command("gps on");
			}
			launcher.command("click OK");
			// top() is read before stop runs in finally; null means no activity is left.
			return launcher.top();
		}
		finally
		{
			launcher.stop();
		}
	}

	@Test
	public void gpsTurnedOnInTheSettingsGoesOnToTheEula() throws Exception
	{
		Activity top = okInTheGpsDialog(true);
		assertTrue(String.valueOf(top), top instanceof EulaActivity);
	}

	@Test
	public void gpsStillOffAfterTheSettingsClosesTheApp() throws Exception
	{
		assertNull(okInTheGpsDialog(false));
	}

	@Test
	public void cancellingTheNameScreenLogsOutBackToTheLoginDecision() throws Exception
	{
		Launcher launcher = new Launcher();
		try
		{
			launcher.start();
			launcher.command("click AgreeButton");
			launcher.command("click welcome_play");
			assertTrue(String.valueOf(launcher.top()), launcher.top() instanceof NameAndPhoneActivity);
			// Back on the name screen cancels it.
			launcher.command("back");
			assertTrue(String.valueOf(launcher.top()), launcher.top() instanceof WelcomeActivity);
		}
		finally
		{
			launcher.stop();
		}
	}
}
