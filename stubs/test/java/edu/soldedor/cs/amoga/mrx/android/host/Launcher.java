/*
 * Stand-in for the Android host: does Android's part of starting the app and nothing of the app's.
 * It starts the game-server stand-in, points the app's server settings at it, grants the permissions
 * the manifest asks for, launches InitApplicationActivity, creates MrXService when the app first binds it,
 * builds each activity the app starts, hands results back to the one that asked, and reads commands from
 * standard input, one a line, until end of input (see the README). Run: mvn -q test-compile exec:exec@start
 */
package edu.soldedor.cs.amoga.mrx.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.MenuBuilder;

import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.service.MrXService;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ServerSettings;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.InitApplicationActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

public class Launcher
{
	/** Activity.finishActivity(requestCode) calls not yet carried out: the activity and the code. */
	private static final Queue<Object[]> FINISH_REQUESTS = new ConcurrentLinkedQueue<Object[]>();
	/** The activities the host built, bottom first. */
	private final List<Screen> stack = new ArrayList<Screen>();
	private final Application app = RuntimeEnvironment.getApplication();
	private GameServerStandIn server;
	/** Real time up to which the main looper's clock was moved on. */
	private long lastIdle = System.currentTimeMillis();
	/** The screens the last Home press stopped, to be restarted when the app comes back. */
	private final List<Screen> away = new ArrayList<Screen>();
	/** How many of the shown toasts screen printed. */
	private int toastsPrinted;

	/** An activity the host built, with the intent and request it was started for. */
	private static class Screen
	{
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
		Activity parent;
		boolean resumed;
		boolean stopped;
		/** The options menu, made when it is first opened, as the window keeps it. */
		MenuBuilder options;
	}

	/**
	 * Android's part of Activity.finishActivity(requestCode), which Robolectric leaves out: the host
	 * finishes the activity started for that request (add to @Config(shadows = ...)).
	 */
	@Implements(Activity.class)
	public static class FinishActivityShadow extends ShadowActivity
	{
		@Implementation
		protected void finishActivity(int requestCode)
		{
			FINISH_REQUESTS.add(new Object[] { realActivity, requestCode });
		}
	}

	/**
	 * Android's part of Context.bindService, which Robolectric leaves out: the app's first bind creates
	 * MrXService and takes its binder from onBind, on the main thread (add to @Config(shadows = ...)).
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class BindServiceShadow extends ShadowContextImpl
	{
		/** The application whose MrXService was created. */
		private static Application created;

		@Implementation
		@Override
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
		{
			if (Looper.myLooper() != Looper.getMainLooper())
			{
				// Android creates services and connects them on the main thread
				new Handler(Looper.getMainLooper()).post(() -> bindService(intent, connection, flags));
				return true;
			}
			Application app = RuntimeEnvironment.getApplication();
			if (created != app && MrXService.class.getName().equals(intent.getComponent().getClassName()))
			{
				// Created once per application and never destroyed, unlike Android, which destroys
				// a service that was only bound when its last client unbinds and creates it anew
				// on the next bind.
				created = app;
				MrXService service = Robolectric.buildService(MrXService.class, intent).create().get();
				shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
			}
			return super.bindService(intent, connection, flags);
		}
	}

	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(Session.class);
		for (Failure failure : result.getFailures())
		{
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** One run of the app in Robolectric's sandbox: start, then the commands from standard input. */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = { FinishActivityShadow.class, BindServiceShadow.class })
	public static class Session
	{
		@Test
		public void run() throws Exception
		{
			Launcher launcher = new Launcher();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			String line;
			while ((line = in.readLine()) != null)
			{
				launcher.command(line);
			}
			launcher.stop();
		}
	}

	/** Does the host's part of starting the app, up to the first settled screen. */
	public void start() throws Exception
	{
		// as on Android: unbinding does not call onServiceDisconnected, and a player knows every source
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		server = new GameServerStandIn();
		String url = server.start() + "/";
		ServerSettings settings = new ServerSettings();
		settings.setCommunicationServer(url + "?d=%@");
		settings.setResourceServer(url);
		settings.setHelpServer(url);
		PersistedData.getInstance().persistServerSettings(settings);

		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null)
		{
			// Every requested permission is granted up front with no prompt, unlike Android, which
			// grants dangerous permissions only when the user allows them at run time.
			shadowOf(app).grantPermissions(info.requestedPermissions);
		}

		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClassName(app, InitApplicationActivity.class.getName());
		open(launch, -1, null);
		settle();
	}

	public void stop()
	{
		if (server != null)
		{
			server.stop();
		}
	}

	/**
	 * Runs one command line, then lets the app settle. The first command other than gps on or off
	 * starts the app.
	 */
	public void command(String line) throws Exception
	{
		String[] word = line.trim().split("\\s+", 3);
		String rest = line.trim().substring(word[0].length()).trim();
		try
		{
			if (server == null && !word[0].isEmpty() && !(word[0].equals("gps") && word.length == 2))
			{
				start();
			}
			switch (word[0])
			{
				case "":
					return;
				case "click":
					find(rest).performClick();
					break;
				case "type":
					((TextView) find(word[1])).setText(word.length > 2 ? word[2] : "");
					break;
				case "list":
					list((ViewGroup) find(word[1]), Integer.parseInt(word[2]));
					break;
				case "hold":
					row((AdapterView<?>) find(word[1]), Integer.parseInt(word[2])).performLongClick();
					break;
				case "menu":
					menu(rest);
					break;
				case "back":
					key("BACK");
					break;
				case "key":
					key(word[1]);
					break;
				case "tap":
					tap(find(word[1]), rest.substring(word[1].length()).trim());
					break;
				case "home":
					home();
					break;
				case "front":
					front();
					break;
				case "gps":
					LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
					if (word.length == 2)
					{
						shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, word[1].equals("on"));
						break;
					}
					Location fix = new Location(LocationManager.GPS_PROVIDER);
					fix.setLatitude(Double.parseDouble(word[1]));
					fix.setLongitude(Double.parseDouble(word[2]));
					fix.setAccuracy(5);
					fix.setTime(System.currentTimeMillis());
					fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
					shadowOf(locations).simulateLocation(fix);
					break;
				case "server":
					server.feed(rest);
					break;
				case "wait":
					long end = System.currentTimeMillis() + Long.parseLong(word[1]);
					while (System.currentTimeMillis() < end)
					{
						idle();
						Thread.sleep(Math.max(1, Math.min(50, end - System.currentTimeMillis())));
					}
					break;
				case "screen":
					screen();
					return;
				case "shot":
					shot(rest);
					return;
				default:
					System.out.println("unknown command: " + line);
					return;
			}
		}
		catch (Exception e)
		{
			System.out.println("failed: " + line + ": " + e);
		}
		if (server != null)
		{
			settle();
		}
	}

	/** The activity on top, or null when the app has closed. */
	public Activity top()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	private Activity running()
	{
		if (top() == null)
		{
			throw new IllegalStateException("the app has closed");
		}
		return top();
	}

	/**
	 * Lets the app settle: idles the main looper, gives the background HandlerThreads a moment,
	 * idles again and collects started and finished activities, until nothing changed for about
	 * 0.8 s (at most about 10 s).
	 */
	public void settle() throws InterruptedException
	{
		int quiet = 0;
		for (int round = 0; round < 100 && quiet < 8; round++)
		{
			idle();
			Thread.sleep(100);
			idle();
			quiet = collect() ? 0 : quiet + 1;
		}
	}

	/** Runs the main looper's due tasks, its clock moved on by the real time passed. */
	private void idle()
	{
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastIdle)));
		lastIdle = now;
	}

	/** Closes finished activities and builds started ones; true when something changed. */
	private boolean collect()
	{
		boolean changed = false;
		Object[] request;
		while ((request = FINISH_REQUESTS.poll()) != null)
		{
			for (Screen screen : stack)
			{
				if (screen.parent == request[0] && screen.requestCode == (Integer) request[1])
				{
					screen.controller.get().finish();
				}
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--)
		{
			if (i < stack.size() && stack.get(i).controller.get().isFinishing())
			{
				close(stack.get(i));
				changed = true;
			}
		}
		// Robolectric records every start in one list, newest first, with its request code (-1: none)
		List<IntentForResult> started = new ArrayList<IntentForResult>();
		IntentForResult next;
		while ((next = shadowOf(app).getNextStartedActivityForResult()) != null)
		{
			started.add(0, next);
		}
		shadowOf(app).clearNextStartedActivities();
		for (IntentForResult start : started)
		{
			// Each start takes the current top activity as its parent, whichever activity started
			// it; Android returns the result to the activity that called startActivityForResult.
			open(start.intent, start.requestCode, top());
			changed = true;
		}
		return changed;
	}

	/** Builds a started activity on top of its parent, as Android would. */
	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode, Activity parent)
	{
		Class<? extends Activity> type = null;
		try
		{
			if (intent.getComponent() != null)
			{
				type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			}
		}
		catch (ClassNotFoundException e)
		{
			// not an activity of the app
		}
		if (type == null)
		{
			System.out.println("(no activity of the app for " + intent + ")");
			// The intent is not resolved. Android would start another app's activity or throw
			// ActivityNotFoundException when none matches; here only a start for a result is
			// answered, with RESULT_CANCELED.
			if (parent != null && requestCode >= 0)
			{
				// the other app's screen covers the parent, then comes back cancelled
				Screen below = stack.get(stack.size() - 1);
				hide(below);
				shadowOf(parent).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
				show(below);
			}
			return;
		}
		Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null)
		{
			pause(below);
		}
		Screen screen = new Screen();
		screen.intent = intent;
		screen.requestCode = requestCode;
		screen.parent = parent;
		// Every start builds a new instance on top of the stack. Intent flags and launch modes
		// such as FLAG_ACTIVITY_CLEAR_TOP or singleTop are not applied as Android applies them.
		screen.controller = Robolectric.buildActivity(type, intent).create();
		stack.add(screen);
		Activity activity = screen.controller.get();
		if (!activity.isFinishing())
		{
			screen.controller.start().postCreate(null).resume().visible();
			screen.resumed = true;
			TypedArray style = activity.getTheme().obtainStyledAttributes(new int[] {
					android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating });
			boolean covers = !style.getBoolean(0, false) && !style.getBoolean(1, false);
			style.recycle();
			if (below != null && covers)
			{
				hide(below);
			}
		}
	}

	/** Closes a finished activity and hands its result back to the one that asked. */
	private void close(Screen screen)
	{
		boolean wasTop = stack.get(stack.size() - 1) == screen;
		Activity activity = screen.controller.get();
		pause(screen);
		stack.remove(screen);
		if (screen.requestCode >= 0 && screen.parent != null && !screen.parent.isDestroyed())
		{
			shadowOf(screen.parent).callOnActivityResult(screen.requestCode, shadowOf(activity).getResultCode(),
					shadowOf(activity).getResultIntent());
		}
		if (wasTop && !stack.isEmpty())
		{
			show(stack.get(stack.size() - 1));
		}
		if (!screen.stopped)
		{
			screen.controller.stop();
		}
		screen.controller.destroy();
	}

	/** Pauses a screen if it is resumed. */
	private static void pause(Screen screen)
	{
		if (screen.resumed)
		{
			screen.controller.pause();
			screen.resumed = false;
		}
	}

	/** Pauses and stops a screen as far as it is not yet; true when it stopped it. */
	private static boolean hide(Screen screen)
	{
		pause(screen);
		if (screen.stopped)
		{
			return false;
		}
		// No onSaveInstanceState call comes before the stop, unlike Android, which saves the state
		// of an activity it stops without finishing.
		screen.controller.stop();
		screen.stopped = true;
		return true;
	}

	/** Shows a screen again: restarts it if stopped, resumes it unless it is finishing. */
	private static void show(Screen screen)
	{
		if (screen.stopped)
		{
			screen.controller.restart();
			screen.stopped = false;
		}
		if (!screen.controller.get().isFinishing())
		{
			screen.controller.resume();
			screen.resumed = true;
		}
	}

	/** The dialog shown over the top activity, if any. */
	private Dialog dialog()
	{
		// Only the latest dialog counts. An older dialog still showing under a dismissed newer one
		// is not found, though Android would still show it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The top window: a shown dialog, else the top activity's. */
	private View window()
	{
		Dialog dialog = dialog();
		if (dialog != null)
		{
			return dialog.getWindow().getDecorView();
		}
		return running().getWindow().getDecorView();
	}

	/** The id of an id name of the app, else of Android. */
	private int id(String name)
	{
		Resources resources = app.getResources();
		int id = resources.getIdentifier(name, "id", app.getPackageName());
		return id != 0 ? id : resources.getIdentifier(name, "id", "android");
	}

	/** A view of the top window by id name, else a shown text view with that text (dialog buttons). */
	private View find(String name)
	{
		View root = window();
		int id = id(name);
		View view = id != 0 ? root.findViewById(id) : null;
		if (view == null)
		{
			view = search(root, v -> v.isShown() && v instanceof TextView
					&& name.equals(((TextView) v).getText().toString()));
		}
		if (view == null)
		{
			throw new IllegalArgumentException("no view " + name + " on the top screen");
		}
		return view;
	}

	/** The first view in the tree of view (itself first) that passes the test, else null. */
	private static View search(View view, Predicate<View> test)
	{
		if (test.test(view))
		{
			return view;
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				View found = search(group.getChildAt(i), test);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/** Row POSITION of a list: its shown view, else the one its adapter makes. */
	private static View row(AdapterView<?> list, int position)
	{
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return row != null ? row : list.getAdapter().getView(position, null, list);
	}

	/**
	 * A tap on row POSITION of a list: a row with a click listener of its own takes the click, else the
	 * list's item click. In another view group: a click on the clickable view inside child POSITION.
	 */
	private static void list(ViewGroup group, int position)
	{
		if (!(group instanceof AdapterView))
		{
			if (position >= group.getChildCount())
			{
				throw new IllegalArgumentException("no child " + position);
			}
			search(group.getChildAt(position), View::isClickable).performClick();
			return;
		}
		AdapterView<?> list = (AdapterView<?>) group;
		View row = row(list, position);
		list.setSelection(position);
		if (row.hasOnClickListeners())
		{
			row.performClick();
		}
		else
		{
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		}
	}

	/**
	 * Chooses an item by id name, else by title: of the menu shown in a dialog (a context menu; its row is
	 * tapped), else of the top activity's options menu, made and prepared as the window does it and
	 * invoked as it does (the item's listener, else onOptionsItemSelected).
	 */
	private void menu(String name)
	{
		int id = id(name);
		Predicate<Object> chosen = item -> item instanceof MenuItem && (id != 0 && ((MenuItem) item).getItemId() == id
				|| name.equals(String.valueOf(((MenuItem) item).getTitle())));
		AdapterView<?> shown = dialog() == null ? null : (AdapterView<?>) search(window(),
				v -> v instanceof AdapterView && ((AdapterView<?>) v).getCount() > 0
						&& ((AdapterView<?>) v).getItemAtPosition(0) instanceof MenuItem);
		for (int i = 0; shown != null && i < shown.getCount(); i++)
		{
			if (chosen.test(shown.getItemAtPosition(i)))
			{
				list(shown, i);
				return;
			}
		}
		Activity activity = running();
		Screen top = stack.get(stack.size() - 1);
		if (shown == null && top.options == null)
		{
			top.options = new MenuBuilder(activity);
			top.options.setCallback(new MenuBuilder.Callback()
			{
				@Override
				public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item)
				{
					return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				}

				@Override
				public void onMenuModeChange(MenuBuilder menu)
				{
				}
			});
			if (!activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, top.options))
			{
				top.options = null;
			}
		}
		if (shown == null && top.options != null && activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, top.options))
		{
			for (int i = 0; i < top.options.size(); i++)
			{
				if (chosen.test(top.options.getItem(i)))
				{
					top.options.performItemAction(top.options.getItem(i), 0);
					return;
				}
			}
		}
		throw new IllegalArgumentException("no menu item " + name);
	}

	/** Touches down and up on a view, at "X Y" inside it or its centre, through its window as a finger. */
	private static void tap(View view, String at)
	{
		String[] xy = at.split("\\s+");
		float x = xy.length == 2 ? Float.parseFloat(xy[0]) : view.getWidth() / 2f;
		float y = xy.length == 2 ? Float.parseFloat(xy[1]) : view.getHeight() / 2f;
		int[] screen = new int[2];
		int[] window = new int[2];
		view.getLocationOnScreen(screen);
		view.getLocationInWindow(window);
		// the finger touches what the screen shows
		draw(view.getRootView());
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
		{
			// raw coordinates are the screen's, the window gets its own
			MotionEvent touch = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, screen[0] + x, screen[1] + y, 0);
			touch.offsetLocation(window[0] - screen[0], window[1] - screen[1]);
			view.getRootView().dispatchTouchEvent(touch);
			touch.recycle();
		}
	}

	/** The user presses Home: the top activity gets the user-leave hint, the shown ones pause and stop. */
	private void home()
	{
		running();
		stack.get(stack.size() - 1).controller.userLeaving();
		for (int i = stack.size() - 1; i >= 0; i--)
		{
			Screen screen = stack.get(i);
			if (hide(screen))
			{
				away.add(0, screen);
			}
		}
	}

	/** The app comes back to the front: what Home stopped restarts, the top activity resumes. */
	private void front()
	{
		for (Screen screen : away)
		{
			if (stack.contains(screen) && screen.stopped)
			{
				screen.controller.restart();
				screen.stopped = false;
			}
		}
		away.clear();
		Screen top = stack.get(stack.size() - 1);
		if (!top.resumed && !top.stopped)
		{
			top.controller.resume();
			top.resumed = true;
		}
	}

	/** Presses and releases the key KEYCODE_NAME on the top window. */
	private void key(String name)
	{
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
		if (code == KeyEvent.KEYCODE_UNKNOWN)
		{
			throw new IllegalArgumentException("no key " + name);
		}
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
		Dialog dialog = dialog();
		if (dialog != null)
		{
			dialog.dispatchKeyEvent(down);
			dialog.dispatchKeyEvent(up);
		}
		else
		{
			running().dispatchKeyEvent(down);
			running().dispatchKeyEvent(up);
		}
	}

	/**
	 * Prints the top activity and the id name and text of each shown text view and button, the text of
	 * each toast shown since the last screen and the title and text of each notification shown.
	 */
	private void screen()
	{
		if (top() == null)
		{
			System.out.println("[the app has closed]");
		}
		else
		{
			System.out.println("[" + top().getClass().getSimpleName() + (dialog() != null ? " + dialog]" : "]"));
			print(window());
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsPrinted < toasts.size(); toastsPrinted++)
		{
			Toast toast = toasts.get(toastsPrinted);
			// below target SDK 30 every toast has a view, a text toast too
			System.out.println("  toast: " + ((TextView) search(toast.getView(), v -> v instanceof TextView)).getText());
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications())
		{
			System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	private void print(View view)
	{
		if (!view.isShown())
		{
			return;
		}
		if (view instanceof TextView)
		{
			String name = "-";
			if (view.getId() != View.NO_ID)
			{
				try
				{
					name = view.getResources().getResourceEntryName(view.getId());
				}
				catch (Resources.NotFoundException e)
				{
					name = "#" + Integer.toHexString(view.getId());
				}
			}
			String text = ((TextView) view).getText().toString().replaceAll("\\s*\\n\\s*", " ");
			if (view instanceof CompoundButton)
			{
				text += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
			}
			System.out.println("  " + name + ": " + text);
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				print(group.getChildAt(i));
			}
		}
	}

	/** Writes a PNG of the top window. */
	private void shot(String file) throws Exception
	{
		Bitmap bitmap = draw(window());
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file);
	}

	/** Draws a window as the screen shows it. */
	private static Bitmap draw(View window)
	{
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		return bitmap;
	}
}
