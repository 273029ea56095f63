/*
 * Shows the game map during a match and keeps it in step with the game service. Service callbacks
 * arrive through the callback object; its update method posts work to the UI thread, where bit
 * flags choose between rebuilding overlays and command buttons completely or applying only the ids
 * the service reports as changed. Overlay items and command buttons whose bitmaps are missing are
 * downloaded first and then added from the download callback. A background AsyncTask counts down
 * to the next revelation and drives the window progress bar. Static fields expose the most
 * recently created instance and whether the activity is open.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.RequestsAndResults;
import edu.soldedor.cs.amoga.mrx.android.Utils;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.DownloadManager;
import edu.soldedor.cs.amoga.mrx.android.controller.service.DefaultServiceCallback;
import edu.soldedor.cs.amoga.mrx.android.controller.service.IMrXService;
import edu.soldedor.cs.amoga.mrx.android.controller.service.IServiceHandler;
import edu.soldedor.cs.amoga.mrx.android.controller.service.MrXService;
import edu.soldedor.cs.amoga.mrx.android.controller.service.ServiceHandlerFactory;
import edu.soldedor.cs.amoga.mrx.android.helpers.BackgroundDialogStarter;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.CommandItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.OverlayItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ShopItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.DialogContainer;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.VectorOverlayItemEntity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.AccelerometerAnalyzer;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.AccelerometerListener;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.ColorMapper;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXRenderer;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXRendererFactory;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;
import edu.soldedor.cs.amoga.mrx.android.ui.view.BitmapOverlay;
import edu.soldedor.cs.amoga.mrx.android.ui.view.CompassView;
import edu.soldedor.cs.amoga.mrx.android.ui.view.DirectionIndicatorView;
import edu.soldedor.cs.amoga.mrx.android.ui.view.ItemAndVectorOverlay;
import edu.soldedor.cs.amoga.mrx.android.ui.view.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.andnav.osm.ResourceProxy;
import org.andnav.osm.util.GeoPoint;
import org.andnav.osm.views.util.IOpenStreetMapRendererInfo;
import org.openintents.intents.WikitudeARIntent;
import org.openintents.intents.WikitudePOI;

/**
 * Activity that is responsible for showing the map and its according overlays
 * 
 */
public class GameActivity extends MrXActivity implements RequestsAndResults
{

	/** Id of item chooser dialog */
	private static final int REQUEST_ITEM_CHOSER_DIALOG = 1101;
	/** Intent id for wikitude ar intent */
	private static final String AR_CALLBACK_INTENT = "wikitudeapi.mycallbackactivity";
	/** Key for accessing the inventory button from the buttonlist */
	private static final String INVENTORY_KEY = "inventory";
	/** Minimum Zoom level for the Map */
	private static final int MIN_ZOOM_LEVEL = 14;
	/** Maximum Zoom level for the Map */
	private static final int MAX_ZOOM_LEVEL = 16;
	/** Maximum distance to display a coin for wikitude display */
	private static final long MAX_AR_DISTANCE = 200;
	/** Default level the Map starts with. */
	public static final int DEFAULT_LEVEL = 16;
	

	/**
	 * Alpha value that makes a zoom button fully opaque.
	 */
	private static final int ZOOM_LEVEL_NOT_TRANSPARENT = 255;

	/**
	 * Alpha value that dims a zoom button (90/255).
	 */
	private static final int ZOOM_LEVEL_TRANSPARENT = 90;


	/**
	 * {@link HandlerThread} that executes memory and time consuming work
	 * 
	 * There should never be more than one {@link HandlerThread} running
	 */
	private HandlerThread mWorkerThread;

	/** {@link Handler} that is attached to the {@link #mWorkerThread} */
	private Handler mWorkHandler;

	/** Flag indicating whether this Activity is open */
	private static boolean active;
	/** Instance of the Game Activity Class */
	private static GameActivity instance;
	/** Log tag */
	private static final String TAG = "MrX " + GameActivity.class.getSimpleName();

	/** Handler for the connection to the service */
	private IServiceHandler serviceHandler;

	/**
	 * AsyncTask that is triggered when I get to know that the revelation time is not
	 * -1 and get updates on the revelation time during this task.
	 */
	private AsyncTask<Void, Integer, Void> showUpTimeTask;
	/** {@link DirectionIndicatorView} of the map */
	private DirectionIndicatorView dirInd;
	/** {@link ImageButton} that is located to increase the Zoom Level of the map. */
	private ImageButton zoomIn;
	/**
	 * {@link Drawable} that represents the Zoom In button. Set in "createZoomButtons" and updated in
	 * "redrawZoomButtons".
	 */
	private Drawable zoomInIcon;

	/** {@link ImageButton} that is located to decrease the Zoom Level of the map. */
	private ImageButton zoomOut;
	/**
	 * {@link Drawable} that represents the Zoom Out button. Set in "createZoomButtons" and updated in
	 * "redrawZoomButtons".
	 */
	private Drawable zoomOutIcon;
	/** The MapView that represents the map with all its layers */
	private MapView mMapView;

	/** {@link ItemAndVectorOverlay} used for showing markers */
	private ItemAndVectorOverlay mOverlayItems;

	/** Accelerometer instance used to detect shaking of the device. */
	private AccelerometerAnalyzer mAccelerometer;
	/** List of all cafe urls that are displayed next to each other on the map */
	private List<String> cafeURLs;
	/** Object used for synchronized monitor to reload game data */
	private Object reloadMonitor = new Object();
	/** Flag indicating if Game data should be reloaded */
	private boolean reloadGameData = false;
	/** Flag indicating if overlays should be reloaded */
	private boolean reloadOverlays = true;
	/** Flag indicating if menus should be reloaded */
	private boolean reloadMenu = false;
	/** Map containing all received {@link CommandItemEntity}s */
	private Map<String, CommandItemEntity> commandMap = new HashMap<String, CommandItemEntity>();
	/** Flag indicating whether revelation time should be updated or not. */
	private boolean revelationTimeUpdated = false;

	/** Flag indicating whether the activity has been destroyed. */
	private boolean stopped;

	/**
	 * Listener that recenters the map on the player when the device is shaken.
	 */
	private AccelerometerListener accelerometerListener = new AccelerometerListener() {
		@Override
		public void shaken() {
			// centerOnMe also turns follow mode back on, so later location updates keep the map
			// centred on the player after a shake.
			centerOnMe();
		}
	};
	/**
	 * Callback listener that receives updates from the service. According to the content of
	 * the callbacks, the GUI has to be updated
	 */
	private DefaultServiceCallback callback = new DefaultServiceCallback() {
		/** {@inheritDoc} */
		@Override
		public void onGpsAvailable() {
			// Both connection flags feed updateWarningSmbol, which shows the warning icon when
			// either flag is false and hides it only when both are true.
			gpsAlive = true;
			updateWarningSmbol();
		}

		/** {@inheritDoc} */
		@Override
		public void onGpsUnavailable() {
			// Losing the fix only marks the flag; the icon fades in through updateWarningSmbol if
			// it is not already shown.
			gpsAlive = false;
			updateWarningSmbol();
		}

		/** {@inheritDoc} */
		@Override
		public void onServerConnectionLost() {
			// Same rule as the GPS flag: the icon stays visible until both the server and the GPS
			// flags are true again.
			serverConnAlive = false;
			updateWarningSmbol();
		}

		/** {@inheritDoc} */
		@Override
		public void onServerConnectionReEstablished() {
			// Restoring the server connection hides the icon only if GPS is also available at that
			// moment.
			serverConnAlive = true;
			updateWarningSmbol();
		}

		/** {@inheritDoc} */
		@Override
		public void update(final int updateFlags) {
			// The work touches views, so it is posted to the UI thread; runOnUiThread runs it at
			// once when already on that thread and queues it otherwise.
			Runnable run = new Runnable() {
				@Override
				public void run() {
					// onDestroy sets stopped before tearing down, so a runnable still queued after
					// destruction does nothing.
					if (!stopped) {
						// Bit 0x200 forces a full reload: updateOverlays clears and re-adds every
						// service overlay, and updateMenu resets all commands instead of applying
						// changed ids.
						if ((updateFlags & 0x200) > 0) {
							reloadOverlays = true;
							reloadMenu = true;
						}
						// Both calls read reloadOverlays and reloadMenu, so the flags must be set
						// before these calls and cleared only after both have run.
						updateOverlays(updateFlags);
						updateMenu(updateFlags);

						// Bit 0x100 re-applies the map orientation reported by the service.
						if ((updateFlags & 0x100) > 0) {
							updateRotation();
						}
						// A countdown starts only when no task exists or the old one was
						// cancelled, and the service reports time left above zero; onPostExecute
						// sets the field back to null so a later update can start a new task.
						if ((showUpTimeTask == null || showUpTimeTask.isCancelled()) && serviceHandler.getService().getRevelationTimeLeft() > 0) {
							createRevelationTimeBar();
						}
						// Bits 0x100 or 4 raise revelationTimeUpdated, which the running countdown
						// polls each second to resync its counter; updateTimeViews(-1) refreshes
						// the game duration and hides the revelation text until the task writes it
						// again.
						if ((updateFlags & 0x100) > 0 || (updateFlags & 4) > 0) {
							revelationTimeUpdated = true;
							updateTimeViews(-1);
						}
						// Clearing both flags here makes the next update incremental unless 0x200
						// or onResume asks for a reload again.
						reloadOverlays = false;
						reloadMenu = false;
					}
				}
			};
			runOnUiThread(run);

			if (reloadGameData) {
				synchronized (reloadMonitor) {
					reloadMonitor.notify();
				}
				reloadGameData = false;
			}
		}

		/** {@inheritDoc} */
		@Override
		public void locationUpdated(SyGoLocation currentLocation) {
			// The GPS marker is updated on every fix, but the map is only recentred while follow
			// mode is on.
			mCurrentLocation = currentLocation;
			if (followMe) {
				centerOnMe();
			}
			// set the GPS point for map view
			mMapView.setGpsLocation(currentLocation);
			// postInvalidate may be called from any thread, so this works whichever thread
			// delivers the location.
			mMapView.postInvalidate();
		}

		/** {@inheritDoc} */
		@Override
		public void onConnectedToService() {
			// Runs once the binding completes: it places the GPS marker, builds overlays and map
			// centre when a game is running, then derives the warning flags from the service
			// state.
			super.onConnectedToService();
			mMapView.setGpsLocation(serviceHandler.getService().getLocation());

			// Overlays, rotation and centring only make sense during a game; outside a game only
			// the state and warning flags are refreshed.
			if (serviceHandler.getService().inGame()) {
				initOverlays();
				updateRotation();
				SyGoLocation location = serviceHandler.getService().getLocation();
				if (location != null) {
					setMapCenter(location);
					locationUpdated(location);
				}
			}
			// gameStateChanged here only logs the class name of the new state.
			gameStateChanged(serviceHandler.getService().getState());
			// The flags are only cleared here, never set to true, so a value that is already false
			// stays false until a later callback reports recovery.
			if (!serviceHandler.getService().hasGPSLocation()) {
				gpsAlive = false;
			}
			if (serviceHandler.getService().isConnectionProblem()) {
				serverConnAlive = false;
			}
			// Called once after both flags are settled, so the icon shows at most one fade
			// animation on connect.
			updateWarningSmbol();
		}

		/** {@inheritDoc} */
		@Override
		public void gameStateChanged(MrXService.ServiceState newState) {
			SyGoLog.v(TAG, "Got stateChanged notification state is " + newState.getClass().getSimpleName());
		}
	};

	/** Current player position. */
	private SyGoLocation mCurrentLocation;

	/** Flag indicating whether location is followed exclusively or not */
	private boolean followMe = true;

	/** Flag indicating whether the map has been dragged */
	private boolean moved = false;

	/** Holds the current {@link CommandItemEntity} rendered as {@link ImageButton}*/
	private HashMap<String, ImageButton> prominentButtons = new HashMap<String, ImageButton>();

	/**
	 * a sorted list of command buttons in the button line.
	 * the order is based on sort index
	 */
	private SortedMap<Integer, LinearLayout> orderedButtons = new TreeMap<Integer, LinearLayout>();
	/**
	 * this attribute is used to create the key for ordered button line
	 * in sortedButton. decrementing this value avoid the collusion with
	 * the indexes which are the sort index. negative values are not used
	 * anywhere,so the default and static value is -10000
	 */
	private int ownButtonIndex = -10000;

	/** {@link ImageView} that notifies the user about any problems with the network or gps connection */
	private ImageView warningSymbol;

	/** Flag indicating whether the warning symbol is currently displayed or not */
	private boolean warningShown = false;

	/** Flag indicating whether we have a GPS fix or not*/
	private boolean gpsAlive = true;

	/** Flag indicating whether we have a server connection or not */
	private boolean serverConnAlive = true;

	/** Listener for click on warning symbol */
	private View.OnClickListener warningButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The dialog depends on which flags are false; when both are true nothing happens, and
			// the icon is non-clickable in that state anyway.
			if (!gpsAlive && !serverConnAlive) {
				showGPSAndServerWarning();
			} else if (!gpsAlive) {
				showGPSWarning();
			} else if (!serverConnAlive) {
				showServerWarning();
			}
		}

	};

	/** Holds data shop item data */
	private ShopItemEntity waitForLocShopItem;
	/** Overlay holding the pick item crosshair */
	private BitmapOverlay crosshairOverlay;

	/** Creator of this Activity */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// instance and active are set first, so getInstance and closeSubActivities can see this
		// activity as soon as it exists.
		instance = this;
		active = true;
		SyGoLog.v(TAG, "lifecycle - onCreate  - " + hashCode());

		// Hardware volume keys then control the music stream instead of the ringer while the map
		// is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Only the handler is created here; the binding itself happens in onResume.
		this.serviceHandler = ServiceHandlerFactory.createNewInstance(this, callback);
		// window features have to be requested before the content view is set
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);

		// The accelerometer is created once; onResume starts it and onPause stops it, so shaking
		// recentres only while the map is in front.
		mAccelerometer = new AccelerometerAnalyzer(this);
		mAccelerometer.addObserver(accelerometerListener);

		setContentView(R.layout.map);

		// The progress bar stays hidden until the revelation countdown publishes a value.
		setProgressBarVisibility(false);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.mrx_icon_small);
		setTitle("");
		warningSymbol = (ImageView) findViewById(R.id.warning_image);
		warningSymbol.setOnClickListener(warningButtonListener);

		// The metrics are captured in a final local so the touch listener below and the overlay
		// can both use the screen density.
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// initialize the MapView
		mMapView = (MapView) findViewById(R.id.mMapView);
		// Multi-touch zoom is enabled while double-tap zoom is off, so a double tap is handled
		// like two single taps by the listener below.
		mMapView.setMultiTouchControls(true);
		mMapView.setDoubleTap(false);

		// The map server comes from persisted settings; if the renderer cannot be built,
		// setMapSource logs the error and leaves the map as it was.
		setMapSourceFromPersistancy();

		// The listener always returns false, so the map view still gets every event and keeps
		// handling panning and pinch zoom itself.
		mMapView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						if (!moved) { // no movement only click
							// Raw screen coordinates are multiplied by the density before the
							// overlay searches for items near the tap.
							List<OverlayItemEntity> closeItems =
									mOverlayItems.findCloseOverlayItems(event.getRawX() * metrics.density, event.getRawY() * metrics.density);
							if (closeItems.size() > 0) {
								// cafeURLs is rebuilt on each tap and i counts only items with a
								// website, so names and URLs stay aligned; for three close items
								// where the middle one has no URL, cafeNames gets two labels and
								// cafeURLs indexes 0 and 1 match the chooser positions.
								cafeURLs = new ArrayList<String>();
								String[] names = new String[closeItems.size()];

								int i = 0;
								for (OverlayItemEntity item : closeItems) {
									String url = item.getWebsite();
									if (url != null) {
										names[i] = item.getLabel();
										cafeURLs.add(url);
										i++;
									}
								}
								// keep only the labels that have an url, in the order of cafeURLs
								String[] cafeNames = new String[i];
								System.arraycopy(names, 0, cafeNames, 0, i);
								// One URL opens the web view directly, several open a chooser, and
								// close items without any URL do nothing.
								if (cafeURLs.size() == 1) {
									String url = cafeURLs.get(0);
									Intent intent = new Intent(GameActivity.instance, WebActivity.class);
									intent.putExtra("URL_EXTRA", url);
									ActivityStarter.startActivity(GameActivity.instance, intent);
								} else if (cafeURLs.size() > 1) {
									Intent intent = new Intent(getApplicationContext(), DialogActivity.class);
									// The chooser returns the picked position under the
									// list_result key, and onActivityResult uses it as an index
									// into cafeURLs.
									intent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.cancelable_extra", true);
									intent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.title_extra", getResources().getString(R.string.choose_cafe));
									intent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.list", cafeNames);
									intent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.window_extra", true);
									ActivityStarter.startActivityForResult(GameActivity.instance, intent, REQUEST_ITEM_CHOSER_DIALOG);
								}

							}
						}
						// moved is reset after every lift, so each new gesture starts as a
						// possible tap.
						moved = false;
						break;
					case MotionEvent.ACTION_MOVE:
						// The hint toast appears only on the move that ends follow mode, not on
						// every move event after it.
						if (followMe) {
							MrXToast t = MrXToast.makeMrXText(GameActivity.this, R.string.shakeToRecenter, Toast.LENGTH_SHORT);
							t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 24);
							t.show();
						}
						followMe = false;

						// A gesture counts as a drag only after 300 ms since touch-down; for a
						// down at 1000 ms, a move at 1250 ms leaves moved false, while a move at
						// 1350 ms sets it, so a quick swipe still ends as a tap.
						if (event.getEventTime() - event.getDownTime() > 300) {
							moved = true;
						}
						break;
				}
				return false;
			}
		});
		mMapView.setFocusable(true);
		// The start level equals MAX_ZOOM_LEVEL, which createZoomButtons relies on for the first
		// dimming of the zoom-in icon.
		mMapView.getController().setZoom(DEFAULT_LEVEL);

		// The overlay needs the display metrics to match tap positions with item positions.
		mOverlayItems = new ItemAndVectorOverlay(mMapView, metrics);
		mMapView.getOverlays().add(mOverlayItems);

		// Must run after the initial zoom is set, because it simulates a zoom-in click that reads
		// the current level.
		createZoomButtons();

		mMapView.setEnabled(true);
		// With -1 the revelation text and icon are hidden; the duration text is shown only if the
		// service already reports a non-negative time left.
		updateTimeViews(-1);

		// add the inventory button to open inventory
		Bitmap inventoryBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_bag);
		View.OnClickListener inventoryListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(GameActivity.this, InventoryActivity.class);
				ActivityStarter.startActivityForResult(GameActivity.this, i, REQUEST_INVENTORY_ID);
			}
		};
		// The inventory key is not in commandMap, so its button gets an own negative sort key and
		// is kept by resetCommands.
		addOrUpdateButtonView(INVENTORY_KEY, inventoryBitmap, "icon_bag", inventoryListener);

		setupCompass();

		int size = Utils.dpToPixels(this, 32);
		// The crosshair is scaled once to a 32 dp square; showCrosshair and removeCrosshair only
		// add it to or remove it from the overlays.
		Bitmap crossHair = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.crosshair), size, size, false);
		crosshairOverlay = new BitmapOverlay(mMapView, crossHair);

		// Own buttons get decreasing keys: inventory -10000, team -10001, overflow -10002, so in
		// the ascending TreeMap each later own button lands left of the earlier ones and all of
		// them come before command buttons.
		addTeamButton();

		// The overflow button appears only where no hardware menu key is reported, giving those
		// devices a way to open the options menu.
		if (!hasPermanentMenuKey()) {
			addMenuButton();
		}

	}
  @SuppressLint("NewApi")
	private boolean hasPermanentMenuKey() {
		// Before Honeycomb the default true stands; Honeycomb up to before Ice Cream Sandwich
		// gives false; later versions ask ViewConfiguration, and any exception keeps true.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				result = false;
			else
				try { // ics method
					result = ViewConfiguration.get(this).hasPermanentMenuKey();
				} catch (Exception e) {
					// keep the default
				}
		}
		return result;
	}

	private void setupCompass()
  {
		// Each tap on the compass flips the map between auto-rotation and fixed orientation by
		// passing the opposite of the current auto-rotate state.
		final CompassView cv = (CompassView) findViewById(R.id.map_Compass);
		cv.setVisibility(View.VISIBLE);
		cv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!cv.isAutoRotate()) {
					cv.setOrientation(mMapView, true);
				} else {
					cv.setOrientation(mMapView, false);
				}
			}
		});

	}

 	@Override
	protected void onStart() {
		super.onStart();

		SyGoLog.v(TAG, "lifecycle - onStart   - " + hashCode());

	}

	@Override
	protected void onRestart() {
		SyGoLog.v(TAG, "lifecycle - onRestart - " + hashCode());
		super.onRestart();

	}

	@Override
	protected void onResume() {
		SyGoLog.v(TAG, "lifecycle - onResume  - " + hashCode());
		super.onResume();

		// Matches the stop call in onPause, so the sensor is only read while the activity is
		// resumed.
		mAccelerometer.start();

		// Commands may have changed while paused, so the next update resets the whole command
		// list.
		reloadMenu = true;

		// Binding happens only when no service is attached yet; if the service is already
		// available right after bindService, overlays are built now, otherwise
		// onConnectedToService builds them.
		if (serviceHandler.getService() == null) {
			serviceHandler.bindService();
			if (serviceHandler != null && serviceHandler.getService() != null) {
				this.initOverlays();
				callback.gameStateChanged(serviceHandler.getService().getState());
			}
		}

		// A fresh worker thread is started on every resume and its looper is quit in onPause, so
		// at most one such thread is alive.
		mWorkerThread = new HandlerThread("MapWorkerThread");
		mWorkerThread.start();

		mWorkHandler = new Handler(mWorkerThread.getLooper());
	}

	@Override
	protected void onPause() {

		// The sensor is stopped before anything else so no shake can trigger recentring while
		// paused.
		mAccelerometer.stop();

		// Quitting the looper ends the worker thread; both references are then cleared so onResume
		// can create new ones.
		mWorkerThread.interrupt();
		mWorkHandler.getLooper().quit();
		mWorkHandler = null;
		mWorkerThread = null;

		SyGoLog.v(TAG, "lifecycle - onPause   - " + hashCode());
		super.onPause();
		// active is cleared here only when finishing; a paused activity that stays in the
		// background still reports itself as active.
		if (this.isFinishing()) {
			// the activity is being closed
			GameActivity.active = false;
		}
	}

	@Override
	protected void onStop() {
		SyGoLog.v(TAG, "lifecycle - onStop    - " + hashCode());
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		// instance is cleared first so the static helpers stop reaching this activity during
		// teardown.
		GameActivity.instance = null;

		SyGoLog.v(TAG, "lifecycle - onDestroy - " + hashCode());

		// Set before anything else so any update runnable still queued on the UI thread does
		// nothing.
		stopped = true;
		super.onDestroy();
		// Sub-activities started for a result are closed together with the map.
		finishActivity(REQUEST_INVENTORY_ID);
		finishActivity(REQUEST_TEAM_ID);
		SyGoLog.i(TAG, "onDestroy() called");
		// cancel(true) interrupts the sleeping countdown, which catches the InterruptedException
		// and ends.
		if (showUpTimeTask != null) {
			showUpTimeTask.cancel(true);
		}

		active = false;

		// Unbinding follows the cancel so the countdown no longer polls a service that is going
		// away.
		serviceHandler.unbindService();
		serviceHandler = null;
		// Removes the zoom listener registered in createZoomButtons.
		mMapView.unregisterZoomListener();
	}

	private void createRevelationTimeBar() {
		showUpTimeTask = new AsyncTask<Void, Integer, Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}

			@Override
			protected Void doInBackground(Void... unused) {
				try {
					// The task may start before the binding completes, so it polls every 200 ms
					// until the service is available.
					while (serviceHandler == null || serviceHandler.getService() == null) {
						Thread.sleep(200);
					}

					// The flag is cleared before reading the time, so only changes reported after
					// this read cause a resync.
					revelationTimeUpdated = false;
					int timeUntilRevelation = serviceHandler.getService().getRevelationTimeLeft();

					// The loop runs only while the service is in the InGame state and the counter
					// is not -1.
					while (serviceHandler != null && serviceHandler.getService() != null && serviceHandler.getService().getState() instanceof MrXService.InGame
							&& timeUntilRevelation != -1) {
						int revelationInterval = serviceHandler.getService().getRevelationInterval();
						// part of the revelation interval left, scaled to 0..10000
						if (revelationInterval > 0) {
							// The remaining share of the interval is scaled to 0..10000; 90 s left
							// of a 300 s interval publishes 2700.
							publishProgress(timeUntilRevelation * 10000 / revelationInterval);
							// updateTimeViews posts its work to the UI thread, so it may be called
							// from this background thread.
							updateTimeViews(timeUntilRevelation);
						}
						// The counter is decreased locally once per second without asking the
						// service; it resyncs only when an update raised revelationTimeUpdated.
						Thread.sleep(1000);
						timeUntilRevelation--;
						if (revelationTimeUpdated) {
							// A resync that finds a value below zero ends the task; otherwise
							// counting continues from the service value.
							if (serviceHandler.getService().getRevelationTimeLeft() > -1) {
								timeUntilRevelation = serviceHandler.getService().getRevelationTimeLeft();
								revelationTimeUpdated = false;
							} else {
								return null;
							}
						}
					}
				} catch (InterruptedException e) {
					// Reached when onDestroy cancels the task with interruption.
					SyGoLog.w(TAG, "Update status line Task aborted");
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... timeLeft) {
				// the progress bar works on a scale of 0..10000
				int value = 10000 - timeLeft[0];

				// The bar grows as the revelation comes closer: 2700 published gives 7300; a
				// published value of 10000 or more gives zero or less and hides the bar.
				if (value <= 0) {
					setProgressBarVisibility(false);
				} else {
					// The window progress feature treats 10000 as its end value, so a full bar is
					// capped at 9999 to keep it visible at the moment of revelation.
					if (value < 10000) {
						setProgress(value);
						setProgressBarVisibility(true);
					} else {
						setProgress(9999);
						setProgressBarVisibility(true);
					}
				}

			}

			@Override
			protected void onPostExecute(Void v) {
				// A cancelled AsyncTask does not call onPostExecute; in that case the field stays
				// set but isCancelled is true, which the check in update also accepts.
				setProgressBarVisibility(false);
				showUpTimeTask = null;
				super.onPostExecute(v);
			}
		};

		showUpTimeTask.execute();
	}

	private void createZoomButtons() {
		// The icons are kept in fields because redrawZoomButtons changes their alpha later to dim
		// the button at a zoom limit.
		zoomOutIcon = getResources().getDrawable(R.drawable.icon_lupe_zoomout);

		zoomInIcon = getResources().getDrawable(R.drawable.icon_lupe_zoomin);

		zoomOut = (ImageButton) findViewById(R.id.map_ZoomOutButton);
		zoomOutIcon.setAlpha(ZOOM_LEVEL_NOT_TRANSPARENT);
		zoomOut.setImageDrawable(zoomOutIcon);

		zoomOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int zoom = mMapView.getZoomLevel(true);
				// At the limit the zoom is left unchanged and setZoom re-applies the same level,
				// so clicks cannot leave the 14 to 16 range.
				if (zoom > MIN_ZOOM_LEVEL) {
					zoom--;
				}
				mMapView.getController().setZoom(zoom);
				redrawZoomButtons();

			}
		});

		// Returning false lets the click listener above still receive the tap.
		zoomOut.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		zoomIn = (ImageButton) findViewById(R.id.map_ZoomInButton);

		// Zoom-in starts dimmed because the map starts at the maximum level.
		zoomInIcon.setAlpha(ZOOM_LEVEL_TRANSPARENT);
		zoomIn.setImageDrawable(zoomInIcon);
		zoomIn.refreshDrawableState();
		zoomIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int zoom = mMapView.getZoomLevel(true);
				if (zoom < MAX_ZOOM_LEVEL) {
					zoom++;
				}
				mMapView.getController().setZoom(zoom);
				redrawZoomButtons();
			}
		});

		zoomIn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		// Runs the zoom-in listener once: at level 16 the zoom stays put and redrawZoomButtons
		// applies the matching dimming.
		zoomIn.performClick();

		// Keeps the icons correct when the zoom changes through pinch gestures rather than the
		// buttons.
		mMapView.registerZoomListener(new MapView.ZoomChangedListener() {

			@Override
			public void zoomChanged() {
				redrawZoomButtons();
			}
		});
	}

	private void redrawZoomButtons() {
		int zoom = mMapView.getZoomLevel(true);
		// Both icons are reset to opaque first, then only the one at a limit is dimmed; level 14
		// dims zoom-out, 16 dims zoom-in, 15 dims neither.
		zoomInIcon.setAlpha(ZOOM_LEVEL_NOT_TRANSPARENT);
		zoomOutIcon.setAlpha(ZOOM_LEVEL_NOT_TRANSPARENT);
		if (zoom == MIN_ZOOM_LEVEL) {
			zoomOutIcon.setAlpha(ZOOM_LEVEL_TRANSPARENT);
		}
		if (zoom == MAX_ZOOM_LEVEL) {
			zoomInIcon.setAlpha(ZOOM_LEVEL_TRANSPARENT);
		}

		// The drawables are the ones set on the buttons, so refreshing the buttons shows the new
		// alpha.
		zoomOut.refreshDrawableState();
		zoomIn.refreshDrawableState();
	}

	private void initOverlays() {
		initItems();
		// and redraw the map
		mMapView.refreshDrawableState();
	}

	/** Initializes the {@link #mOverlayItems} */
	private void initItems() {
		// 106 sets bits 0x40, 0x20, 8 and 2, so the update processes changed command items and
		// overlay items, but neither forces a full reload (0x200) nor touches rotation or the
		// countdown.
		callback.update(106);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Returning true lets the menu show; its entries are rebuilt in onPrepareOptionsMenu every
		// time it opens.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Clearing and re-inflating on every opening keeps the menu in step with commandMap after
		// commands were added or removed.
		menu.clear();
		getMenuInflater().inflate(R.menu.map_menu, menu);

		CommandItemEntity[] commands = new CommandItemEntity[commandMap.size()];
		commandMap.values().toArray(commands);
		// Sorting by sort index makes the insertion order match the order values given in
		// addCommandItemsToMenu.
		sortCommands(commands);
		for (final CommandItemEntity command : commands) {
			addCommandItemsToMenu(menu, command);
		}

		super.onPrepareOptionsMenu(menu);

		// Debug entries are appended after the regular menu and the commands.
		edu.soldedor.cs.amoga.mrx.android.helpers.Utils.addDebugMenuEntries(this, menu);

		return true;
	}

	@SuppressWarnings("unused")
	private void addARMenuEntry(Menu menu) {
		// AR
		menu.add(this.getResources().getString(R.string.AR)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Returning false lets the menu system continue its normal handling after the AR
				// view is launched.
				sendWikitudeIntend();
				return false;
			}
		});
	}


	/**
	 * Adds a command item to a menu and load its picture
	 * if it is not already loaded
	 * 
	 * @param menu
	 *            the menu to add
	 * @param command
	 *            the command to add to the menu
	 */
	private void addCommandItemsToMenu(Menu menu, final CommandItemEntity command) {
		if (command != null) {
			// The item id is NONE, so onOptionsItemSelected returns false for it and the attached
			// listener does the work; the order is the sort index plus one.
			MenuItem ci = menu.add(Menu.NONE, Menu.NONE, command.getSortIndex() + 1, "").setOnMenuItemClickListener(new MenuItemClickListener(command));
			if (command.getBitmap(this) != null) {
				Drawable icon = new BitmapDrawable(command.getBitmap(this));
				// The lighting filter multiplies each channel by gray and adds 1, which darkens
				// the icon in the menu.
				icon.setColorFilter(new LightingColorFilter(Color.GRAY, 1));
				ci.setIcon(icon);
			}

			ci.setTitle(command.getName());
		}
	}

	/**
	 * Sorts commands by index
	 * 
	 * @param commands
	 *            the commands to sort
	 */
	private void sortCommands(CommandItemEntity[] commands) {
		Arrays.sort(commands, new Comparator<CommandItemEntity>() {

			@Override
			public int compare(CommandItemEntity object1, CommandItemEntity object2) {
				// Subtraction gives an ascending order by sort index.
				return object1.getSortIndex() - object2.getSortIndex();
			}
		});
	}

	/**
	 * Sends and displays the wikitude intent
	 */
	private void sendWikitudeIntend() {

		WikitudeARIntent intent = new WikitudeARIntent(getApplication(), null, null);

		List<WikitudePOI> pois = new ArrayList<WikitudePOI>();

		// Only other players with a known location become points; the own player is skipped.
		for (PlayerEntity player : serviceHandler.getService().getPlayers().values()) {
			if (!player.isMe() && player.getLocation() != null) {
				addARPlayer(pois, player);
			}
		}

		// Vector overlays with marker name "o_t" are skipped; every other overlay goes to
		// addARCoins, which applies its own distance limit.
		for (OverlayItemEntity entity : serviceHandler.getService().getOverlays().values()) {
			if (entity instanceof VectorOverlayItemEntity && entity.getMarkerName().equals("o_t")) {
				continue;
			} else {
				addARCoins(pois, entity);
			}
		}
		intent.addPOIs(pois);
		intent.setPrintMarkerSubText(false);
		intent.addTitleText("Mister X");

		try {
			// If no application handles the AR intent, a short toast is shown instead of crashing.
			intent.startIntent(this);
		} catch (ActivityNotFoundException e) {
			MrXToast.makeMrXText(this, "activity not found", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Adds a coin to wikitude display
	 * 
	 * @param pois
	 *            list of all points of interest
	 * @param entity
	 *            coin to be added to the list
	 */
	private void addARCoins(List<WikitudePOI> pois, OverlayItemEntity entity) {
		// The distance is rounded to whole metres, and only overlays under 200 m from the player
		// are included.
		long distance = Math.round(entity.getLocation().distanceTo(serviceHandler.getService().getMe().getLocation()));
		if (distance < MAX_AR_DISTANCE) {

			// Every point uses the player's own altitude, since the overlay only provides latitude
			// and longitude here.
			WikitudePOI poi =
					new WikitudePOI(entity.getLocation().getLatitude(), entity.getLocation().getLongitude(), serviceHandler.getService().getLocation()
							.getAltitude(), "Coin", "Distance: " + distance + "m");
			// -1 marks an overlay without a drawable; then the point is added without an icon.
			if (entity.getDrawableId(this) != -1) { // only if a drawable is available
				poi.setIconresource(getResources().getResourceName(entity.getDrawableId(this)));
			}
			pois.add(poi);
		}
	}

	/**
	 * Add a {@link PlayerEntity} to the wikitude {@link WikitudePOI}s.
	 * 
	 * @param pois
	 *            the {@link List} of points of interest where to add the player
	 * @param player
	 *            the player to add
	 */
	private void addARPlayer(List<WikitudePOI> pois, PlayerEntity player) {
		// Unlike coins, players are added regardless of distance, with the rounded distance in
		// metres as subtext.
		WikitudePOI poi =
				new WikitudePOI(player.getLocation().getLatitude(), player.getLocation().getLongitude(), serviceHandler.getService().getLocation()
						.getAltitude(), player.getName(), "Distance: "
						+ Math.round(player.getLocation().distanceTo(serviceHandler.getService().getMe().getLocation())) + "m");
		poi.setIconresource(getResources().getResourceName(ColorMapper.getMarkerDrawableId(player.getColor())));
		pois.add(poi);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown item ids, including the command items added with id NONE, return false.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.menu_shop:
				Intent i = new Intent(GameActivity.this, InventoryActivity.class);
				ActivityStarter.startActivityForResult(GameActivity.this, i, REQUEST_INVENTORY_ID);
				break;
			case R.id.menu_team:
				showTeam();
				break;
			case R.id.menu_recenter:
				centerOnMe();
				break;
			default:
				handled = false;
		}
		return handled;
	}

	/** Brings up the {@link TeamActivity}. */
	private void showTeam() {
		Intent i = new Intent(this, TeamActivity.class);
		// The players are sent as an array together with the remaining game time, which
		// TeamActivity reads from the extras.
		List<PlayerEntity> players = new ArrayList<PlayerEntity>();
		for (PlayerEntity p : serviceHandler.getService().getPlayers().values()) {
			players.add(p);
		}
		i.putExtra("player.list.extra.key", players.toArray());
		i.putExtra("org.cs3.csi.sy2go.android.SyGoTeam.remainingTime_extra", serviceHandler.getService().getTimeLeft());
		ActivityStarter.startActivityForResult(GameActivity.this, i, REQUEST_TEAM_ID);
	}

	/** instantly centers on me */
	private void centerOnMe() {
		SyGoLog.i(TAG, "Centering Player");
		// Follow mode is turned on even if no location is known yet; the next locationUpdated then
		// centres the map.
		followMe = true;
		SyGoLocation location = serviceHandler.getService().getLocation();
		if (location != null) {
			setMapCenter(location);
			// Scrolling is stopped so a running fling does not move the map away from the new
			// centre.
			mMapView.setScrolling(false);
		}

	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_INVENTORY_ID:
				// Only a successful result that names a shop item is processed; cancelling the
				// inventory does nothing.
				if (resultCode == RESULT_OK && data.hasExtra("shop.item.id")) {
					String shopItemId = data.getExtras().getString("shop.item.id");
					SyGoLog.v(TAG, "ShopItem " + shopItemId + " bought");

					ShopItemEntity shopItem = serviceHandler.getService().getShopItems().get(shopItemId);
					// Items that need a location are not bought yet: the crosshair is shown,
					// follow mode is turned off so the map stays where the user pans it, and the
					// item waits for a D-pad centre press in dispatchKeyEvent.
					if (shopItem.isPickLocation()) {
						showCrosshair();
						followMe = false;
						waitForLocShopItem = shopItem;
					} else {
						serviceHandler.getService().buyShopItem(shopItem.getId());
					}
				}
				break;
			case REQUEST_ITEM_CHOSER_DIALOG:
				// cafe chooser click result
				if (resultCode == RESULT_OK) {
					if (data.hasExtra("org.cs3.csi.sy2go.android.GivingUpDialog.list_result")) {
						// The chosen position indexes cafeURLs, built by the most recent tap, so
						// it matches the labels the chooser showed.
						String url = cafeURLs.get(data.getIntExtra("org.cs3.csi.sy2go.android.GivingUpDialog.list_result", 0));
						final Intent intent = new Intent(GameActivity.this, WebActivity.class);
						intent.putExtra("URL_EXTRA", url);
						ActivityStarter.startActivity(GameActivity.this, intent);

					}
				}
				break;

			default:
				break;
		}
	}

	private void pickLocation(ShopItemEntity shopItem) {
		// The map centre pixel, where the crosshair sits, is turned into a geographic point.
		GeoPoint geoPoint = mMapView.getProjection().fromPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);

		// E6 values are integers in millionths of a degree; 50123456 becomes 50.123456.
		shopItem.setLocation(new SyGoLocation(geoPoint.getLatitudeE6() / 1E6d, geoPoint.getLongitudeE6() / 1E6d));

		// assume success here
		serviceHandler.getService().buyShopItem(shopItem.getId());

		// The toast reminds the user that shaking recentres the map, since follow mode was turned
		// off for picking.
		MrXToast t = MrXToast.makeMrXText(GameActivity.this, R.string.shakeToRecenter, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 24);
		t.show();
	}

	/** Function for setting the mapcenter after acquiring information from the service */
	private void setMapCenter(final SyGoLocation currentLocation) {
		// Posted to the UI thread because callers such as the service callback may run elsewhere.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMapView.getController().setCenter(currentLocation.getGeoPoint());
			}
		});

	}

	/** Updates current rotation on the map */
	private void updateRotation() {
		// The orientation is truncated to whole degrees before being applied.
		if (serviceHandler != null && serviceHandler.getService() != null)
			mMapView.forceMapOrientation((int) serviceHandler.getService().getMapOrientation());
	}

	/** Updates all elements of the map */
	private void updateOverlays(final int updateFlags) {
		// On a full reload the overlay is emptied first, and updateOverlayItems then re-adds every
		// item.
		if (reloadOverlays) {
			mOverlayItems.clear();
		}

		SyGoLog.v(TAG, "Got an Update!");
		if (serviceHandler != null) {
			// This branch only logs; no player overlays are changed here.
			if ((updateFlags & 2) > 0 || reloadOverlays) {
				SyGoLog.v(TAG, "Updating players...");
			}

			if ((updateFlags & 0x20) > 0 || reloadOverlays) {
				updateOverlayItems();
			}

			// Redraws the map once after all overlay changes.
			mMapView.postInvalidate();
		}
	}

	/** Updates items */
	private void updateOverlayItems() {
		final IMrXService service = serviceHandler.getService();
		List<String> changedOverlayItems;

		SyGoLog.v(TAG, "Updating overlay items...");

		final Map<String, OverlayItemEntity> myOverlayItems = service.getOverlays();
		// The service's overlay map is locked while its keys and entries are read, so items are
		// not taken from it mid-change.
		synchronized (myOverlayItems) {
			if (reloadOverlays) {
				// A full reload takes every current id; otherwise only the ids the service lists
				// as changed are processed.
				changedOverlayItems = new ArrayList<String>(myOverlayItems.keySet());
				SyGoLog.d(TAG, "Updating ElementOverlays: reloading all items");
			} else {
				changedOverlayItems = service.getChangedOverlayItems();
				SyGoLog.d(TAG, "Updating ElementOverlays: incrementally");
			}
			for (final String id : changedOverlayItems) {
				final OverlayItemEntity overlayItem = myOverlayItems.get(id);
				// An id that is no longer in the service map means the item was removed.
				if (overlayItem == null) {
					removeOverlayItem(id);
					continue;
				}
				// Vector items need no bitmap and are added right away.
				if (overlayItem instanceof VectorOverlayItemEntity) {
					addOverlayItem(overlayItem);
					SyGoLog.d(TAG, "Updated vector item: " + id);
					continue;
				}

				// A missing bitmap is downloaded first; the item is added from the download
				// callback, and a failed download only logs, so that item stays off the map.
				if (overlayItem.getBitmap(getBaseContext()) == null) {
					DownloadManager.getInstance().downloadFromServer(overlayItem.getFilename(), new DownloadManager.DownloadRunnable() {
						@Override
						public void run() {
							if (this.success()) {
								removeOverlayItem(id);
								addOverlayItem(overlayItem);
							} else {
								SyGoLog.w(TAG, "Was not able to download " + overlayItem.getFilename());
							}
						}
					});
				} else {
					// Removing before adding leaves at most one entry per id in the overlay.
					removeOverlayItem(id);
					addOverlayItem(overlayItem);
				}
			}
			SyGoLog.v(TAG, "Overlay items updated!");
		}
	}

	private void addOverlayItem(OverlayItemEntity overlayItem) {
		mOverlayItems.add(overlayItem);
	}

	private void removeOverlayItem(String id) {
		// Removing an id that is not present is a no-op.
		if (mOverlayItems.contains(id)) {
			mOverlayItems.remove(id);
			SyGoLog.d(TAG, "Removed item below players: " + id);
		}
	}

	/**
	 * Updates all menu entries and re-render the commands if there were any changes
	 * 
	 * @param updateFlags
	 *            the flags indicating if there were any changes and what kind of changes
	 */
	private void updateMenu(int updateFlags) {

		// Incremental updates happen only without a pending reload and only when bit 0x40 is set;
		// a reload replaces the whole command list instead.
		if (!reloadMenu) {
			SyGoLog.v(TAG, "Updating Menu...");
			if ((updateFlags & 0x40) > 0) {
				Map<String, CommandItemEntity> serviceCommandMap = serviceHandler.getService().getCommands();
				List<String> changedCommandItems = serviceHandler.getService().getChangedCommandItems();
				for (final String id : changedCommandItems) {
					SyGoLog.d(TAG, "Processing Command item: " + id);
					final CommandItemEntity command = serviceCommandMap.get(id);
					// A changed id without an entry in the service map means the command was
					// withdrawn.
					if (command == null) {
						removeCommand(id);
						continue;
					}

					addOrUpdateCommand(command, id);

				}
			}
		} else {
			SyGoLog.v(TAG, "Reloading Menu...");
			resetCommands();
		}
	}

	/** Reset all commands to the ones that are currently in {@link MrXService#getCommands()} */
	private void resetCommands() {

		Map<String, CommandItemEntity> commands = serviceHandler.getService().getCommands();
		// The keys are copied because removeCommand removes entries from prominentButtons during
		// the loop.
		Set<String> keys = new HashSet<String>(prominentButtons.keySet());
		if (keys != null) {
			for (String id : keys) {
				// only command buttons are in commandMap: the activity's own buttons stay
				if (commandMap.containsKey(id) && !commands.containsKey(id) && !id.equals(INVENTORY_KEY)) {
					removeCommand(id);
				}
			}
		}
		commandMap.clear();
		// Buttons that already exist are only updated in place by addOrUpdateButtonView, so their
		// position stays the same.
		for (CommandItemEntity command : commands.values()) {
			addOrUpdateCommand(command, command.getId());
		}
	}

	private void addTeamButton() {
		String iconTeam = "icon_team";
		// The team button is an own button, not a command, so it never appears in commandMap.
		Bitmap image = edu.soldedor.cs.amoga.mrx.android.helpers.Utils.getBitmap(this, iconTeam);
		addOrUpdateButtonView("team", image, iconTeam, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showTeam();

			}

		});
	}

	private void addMenuButton() {
		String iconMenu = "ic_action_overflow_large";
		Bitmap image = edu.soldedor.cs.amoga.mrx.android.helpers.Utils.getBitmap(this, iconMenu);
		addOrUpdateButtonView("overflow_menu", image, iconMenu, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Opens the same options menu that a hardware menu key would show.
				openOptionsMenu();
			}
		});
	}

	/**
	 * Adds a command to the command list or updates it if it was already present
	 * 
	 * @param command
	 *            the command to add/update
	 * @param id
	 *            the id of the command to add/update command
	 */
	private void addOrUpdateCommand(final CommandItemEntity command, final String id) {
		// The command is stored first so addOrUpdateButtonView can read its sort index when
		// placing a new button.
		commandMap.put(id, command);

		if (command.isProminent()) {
			Bitmap bitmap = command.getBitmap(getBaseContext());
			if (bitmap == null) {
				// The downloaded bitmap is added on the UI thread because it changes views; a
				// failed download leaves the button with whatever image it got before.
				DownloadManager.getInstance().downloadFromServer(command.getFilename(), new DownloadManager.DownloadRunnable() {
					@Override
					public void run() {
						if (this.success()) {
							SyGoLog.v(TAG, "Finished downloading command bitmap!");
							final Bitmap bitmap = command.getBitmap(getBaseContext());
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									addIfButton(command, bitmap);
								}
							});
						} else {
							SyGoLog.w(TAG, "Download of command bitmap failed, command will not be visible!");
						}

					}
				});
			}

			// Runs at once even when the bitmap is still null, so the button appears immediately
			// and the download callback later replaces its image.
			addIfButton(command, bitmap);
		}
	}

	/**
	 * Removes the command from the command list and the button, if it was present
	 * 
	 * @param id
	 *            the id of the command to remove
	 */
	private void removeCommand(String id) {
		Log.v(TAG, "Processing Command item: Remove button: " + id);
		// Only commands with a button need view work; the commandMap entry is removed in every
		// case.
		if (prominentButtons.get(id) != null) {
			LinearLayout buttonLine = (LinearLayout) findViewById(R.id.map_button_line);
			LinearLayout buttonLayout = (LinearLayout) prominentButtons.get(id).getParent();
			buttonLine.removeView(buttonLayout);
			if (commandMap.get(id) != null) {
				// The sort index from commandMap is the key under which the layout was stored in
				// orderedButtons.
				orderedButtons.remove(commandMap.get(id).getSortIndex());
			}
			prominentButtons.remove(id);
			// Invalidating and requesting layout lets the remaining buttons fill the space left
			// free.
			buttonLine.invalidate();
			buttonLine.requestLayout();
		}
		commandMap.remove(id);
	}

	private void showCommandDialog(String title, String text, String commandId, HashMap<String, Runnable> buttons) {
		DialogContainer d = new DialogContainer(title, text, buttons);
		// The command id becomes the dialog's request id.
		d.setRequestId(commandId);
		BackgroundDialogStarter.getInstance().displayDialog(d);
	}

	private void addIfButton(final CommandItemEntity command, Bitmap image) {
		if (command.isProminent()) {
			String id = command.getId();
			String markerName = command.getMarkerName();
			// Each button gets its own listener holding the command, so a click runs exactly that
			// command.
			View.OnClickListener listener = new CommandButtonClickListener(command);
			addOrUpdateButtonView(id, image, markerName, listener);
		}
	}

	private void addOrUpdateButtonView(String id, Bitmap image, String markerName, View.OnClickListener listener) {
		ImageButton button = prominentButtons.get(id);
		LinearLayout buttonLine = (LinearLayout) findViewById(R.id.map_button_line);

		// A new button is inflated from the button layout and placed by sort key; an existing one
		// only gets a new drawable and listener.
		if (button == null) {
			Log.v(TAG, "Processing Command item: Command button added: " + id);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout buttonLayout = (LinearLayout) inflater.inflate(R.layout.map_buttons, null);
			button = (ImageButton) buttonLayout.getChildAt(0);
			updateButton(image, markerName, listener, button);

			if (commandMap != null && commandMap.get(id) != null) {

				// Command buttons are ordered by their sort index; sort indexes act as unique
				// keys, so a second layout with the same index replaces the first in
				// orderedButtons and only the newer one is left in the line.
				renewAndAddButton(commandMap.get(id).getSortIndex(), buttonLine, buttonLayout);
			} else if (commandMap != null && commandMap.get(id) != null) {

				buttonLine.addView(buttonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
			} else {

				// Buttons without a command take the current own index and then lower it, giving
				// each own button its own key below every command index.
				renewAndAddButton(ownButtonIndex--, buttonLine, buttonLayout);
			}

			// The button is stored by id so later updates and removals find it.
			prominentButtons.put(id, button);
		} else {
			Log.v(TAG, "Processing Command item: Command button updated: " + id);
			updateButton(image, markerName, listener, button);
		}

		buttonLine.invalidate();
		buttonLine.requestLayout();
	}

	private void renewAndAddButton(Integer index, LinearLayout buttonLine, LinearLayout buttonLayout) {

		// The whole line is rebuilt in ascending key order, each button with weight 1, so all
		// buttons share the width equally.
		orderedButtons.put(index, buttonLayout);

		buttonLine.removeAllViews();

		for (Integer ind : orderedButtons.keySet()) {
			LinearLayout orderedLayout = orderedButtons.get(ind);
			buttonLine.addView(orderedLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		}

	}

	private void updateButton(Bitmap image, String markerName, View.OnClickListener listener, ImageButton button) {
		StateListDrawable stateList = new StateListDrawable();
		int[] pressed = new int[] { android.R.attr.state_pressed };
		int[] notPressed = new int[] { -android.R.attr.state_pressed };

		// Optional resources named after the marker with _pressed and _not_pressed suffixes
		// override the plain image.
		Bitmap pressedBitmap = edu.soldedor.cs.amoga.mrx.android.helpers.Utils.getBitmap(this, markerName + "_pressed");
		Bitmap notPressedBitmap = edu.soldedor.cs.amoga.mrx.android.helpers.Utils.getBitmap(this, markerName + "_not_pressed");

		// Without a _not_pressed resource the given image is used for the normal state.
		if (notPressedBitmap == null) {
			stateList.addState(notPressed, new BitmapDrawable(image));
		} else {
			stateList.addState(notPressed, new BitmapDrawable(notPressedBitmap));
		}
		if (pressedBitmap != null) {
			stateList.addState(pressed, new BitmapDrawable(pressedBitmap));
		}
		button.setImageDrawable(stateList);
		button.setOnClickListener(listener);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never leaves the game directly; it asks for confirmation first.
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Map<String, Runnable> buttons = new LinkedHashMap<String, Runnable>();
			// The LinkedHashMap keeps the dialog buttons in insertion order, Yes before No; Yes
			// marks the result to end both the application and the service, then finishes.
			buttons.put(getString(R.string.Yes), new Runnable() {
				@Override
				public void run() {
					setTestableResult(RESULT_FINISH_APPLICATION_AND_SERVICE);
					finish();
				}
			});
			// A null runnable means No just closes the dialog.
			buttons.put(getString(R.string.No), null);

			DialogContainer closeDialog = new DialogContainer(getString(R.string.WarningGameCloseTitle), getString(R.string.WarningGameClose), buttons, "game_close_dialog");
			// The dialog cannot be dismissed without choosing one of the buttons.
			closeDialog.setCancelable(false);
			BackgroundDialogStarter.getInstance().displayDialog(closeDialog);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/** Dispatches keyevents for the use of the updown keys */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// Panning with the D-pad turns off follow mode, just like dragging the map.
				followMe = false;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Only while a shop item waits for a location does centre buy it at the crosshair;
				// the event is consumed, and because the item is cleared the matching key-up
				// passes on as usual.
				if (waitForLocShopItem != null) {
					pickLocation(waitForLocShopItem);
					removeCrosshair();
					waitForLocShopItem = null;
					return true;
				}
				break;
		}
		return super.dispatchKeyEvent(event);
	}

	/** {@inheritDoc} */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private String toMinutes(int timeUntilRevelation) {
		// Seconds are padded to two digits: 125 gives "2:05", 60 gives "1:00".
		int sec = timeUntilRevelation % 60;
		return new StringBuilder().append(timeUntilRevelation / 60).append(":").append(sec < 10 ? "0" : "").append(sec).toString();
	}

	private void updateTextView(int id, int labelId, int time) {
		int visibility;
		// A negative time hides the label and empties the text instead of formatting it.
		if (time < 0) {
			visibility = View.INVISIBLE;
		} else {
			visibility = View.VISIBLE;
		}

		findViewById(labelId).setVisibility(visibility);
		((TextView) findViewById(id)).setText(time < 0 ? "" : toMinutes(time));
	}

	private void updateTimeViews(final int timeUntilRevelation) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final int timeLeftIfAvailableElseNeg;

				// Without a handler or service the duration counts as -1 and is hidden.
				timeLeftIfAvailableElseNeg =
						(serviceHandler != null) ? ((serviceHandler.getService() == null) ? -1 : serviceHandler.getService().getTimeLeft()) : -1;
				updateTextView(R.id.game_duration_text, R.id.game_duration_icon, timeLeftIfAvailableElseNeg);
				// The revelation value comes from the caller; -1 hides it until the countdown task
				// passes a real value.
				updateTextView(R.id.mrx_showup_text, R.id.mrx_showup_icon, timeUntilRevelation);
			}
		});
	}

	/** @return true if this Activity is open. */
	public static boolean isActive() {
		return active;
	}

	public static void closeSubActivities() {
		// Does nothing when no instance exists, i.e. before onCreate or after onDestroy.
		if (instance != null) {
			instance.finishActivity(REQUEST_INVENTORY_ID);
			instance.finishActivity(REQUEST_TEAM_ID);
		}
	}

	private void showCrosshair() {
		// The long toast tells the user to move the map under the crosshair and confirm with the
		// D-pad centre key.
		MrXToast.makeMrXText(this, R.string.map_pick_location, Toast.LENGTH_LONG).show();
		mMapView.getOverlays().add(crosshairOverlay);
	}

	private void removeCrosshair() {
		// Called after the location is picked, so the crosshair is shown only while an item waits.
		mMapView.getOverlays().remove(crosshairOverlay);
	}

	/**@return the instance of the Map Activity of the Game.*/
	public static GameActivity getInstance() {
		return instance;
	}

	private void setMapSourceFromPersistancy() {
		// Reads the map server name from the persisted server settings.
		setMapSource(PersistedData.getInstance().getServerSettings().getMapServer());
	}

	/**
	 * Sets a new map source.
	 * 
	 * @param source
	 *                Name of the new server.
	 */
	public void setMapSource(final String source) {
		try {
			// The renderer is limited to the same zoom range, 14 to 16, that the zoom buttons
			// enforce.
			final MrXRenderer info = MrXRendererFactory.createRenderer("MrXRender", source, ResourceProxy.string.mrxrender, MIN_ZOOM_LEVEL, MAX_ZOOM_LEVEL, 8);
			mMapView.setRenderer(info);
		} catch (IllegalArgumentException e) {
			// An invalid source is only logged, and the current renderer stays in use.
			SyGoLog.w("MrXRendererFactory", e.getMessage());
			return;
		}
	}

	/** Clears the tile cache of the current map renderer. */
	public void clearMapCache() {
		final IOpenStreetMapRendererInfo renderer = mMapView.getRenderer();
		// Setting the flag and re-assigning the same renderer makes the map view pick up the
		// clear-cache request.
		renderer.setClearCache(true);
		mMapView.setRenderer(renderer);
	}

 	private void updateWarningSmbol() {
		// The icon is hidden only when both GPS and server are fine; any single problem shows it.
		if (gpsAlive && serverConnAlive) {
			this.hideWarningSymbol();
		} else {
			this.showWarningSymbol();
		}
	}

	private void hideWarningSymbol() {
		// Only acts when the icon is shown, so repeated calls do not restart the fade.
		if (warningShown) {
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The icon stops reacting to taps right away; the fill-after fade keeps it
					// faded while its visibility stays VISIBLE.
					warningSymbol.setClickable(false);
					Animation fadeOut = AnimationUtils.loadAnimation(GameActivity.this, R.anim.fade_out);
					fadeOut.setFillEnabled(true);
					fadeOut.setFillAfter(true);
					if (fadeOut != null) {
						warningSymbol.setAnimation(fadeOut);
					}
					warningShown = false;
				}
			});
		}
	}

	private void showWarningSymbol() {
		// Only acts when the icon is hidden, so repeated problem reports do not restart the
		// fade-in.
		if (!warningShown) {
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Becoming clickable lets a tap open the dialog that fits the current flags.
					warningSymbol.setClickable(true);
					warningSymbol.setVisibility(View.VISIBLE);

					Animation fadeIn = AnimationUtils.loadAnimation(GameActivity.this, R.anim.fade_in);
					if (fadeIn != null) {
						warningSymbol.setAnimation(fadeIn);
					}
					warningShown = true;
				}
			});
		}
	}

	private void showServerWarning() {
		BackgroundDialogStarter.getInstance().displayDialog(new DialogContainer(getString(R.string.Warning), getString(R.string.NoInternetDuringGame)));
		if (serviceHandler.getService() != null) {
			// The flags sent to the service follow the dialog shown: (false, true) here, (true,
			// false) for GPS only and (true, true) for both.
			serviceHandler.getService().setWarningsShown(false, true);
		}
	}

	private void showGPSWarning() {
		BackgroundDialogStarter.getInstance().displayDialog(new DialogContainer(getString(R.string.Warning), getString(R.string.NoGpsFixDuringGame)));
		if (serviceHandler.getService() != null) {
			serviceHandler.getService().setWarningsShown(true, false);
		}
	}

	private void showGPSAndServerWarning() {
		BackgroundDialogStarter.getInstance().displayDialog(new DialogContainer(getString(R.string.Warning), getString(R.string.NoInternetAndGpsDuringGame)));
		if (serviceHandler.getService() != null) {
			serviceHandler.getService().setWarningsShown(true, true);
		}
	}

	private final class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
		private final CommandItemEntity command;

		private MenuItemClickListener(CommandItemEntity command) {
			this.command = command;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Critical commands open a confirmation dialog whose single button, named after the
			// command, runs it; other commands run at once.
			if (command.isCritical()) {
				HashMap<String, Runnable> buttonRunnables = new LinkedHashMap<String, Runnable>();
				buttonRunnables.put(command.getName(), new Runnable() {

					@Override
					public void run() {
						serviceHandler.getService().executeCommand(command.getId());
					}
				});

				showCommandDialog(command.getName(), command.getDescription(), command.getId(), buttonRunnables);
			} else {
				serviceHandler.getService().executeCommand(command.getId());
			}
			// Returning false lets the menu system go on to onOptionsItemSelected, which does not
			// handle id NONE.
			return false;
		}
	}

	/** {@link View.OnClickListener} that is assigned to a prominent {@link CommandItemEntity} */
	private class CommandButtonClickListener implements View.OnClickListener {
		private final CommandItemEntity command;

		private CommandButtonClickListener(CommandItemEntity command) {
			this.command = command;
		}

		@Override
		public void onClick(View v) {
			// Unlike the menu listener, the button first checks for a connection problem and shows
			// the server warning instead of running the command.
			if (!serviceHandler.getService().isConnectionProblem()) {
				if (command.isCritical()) {
					HashMap<String, Runnable> buttons = new LinkedHashMap<String, Runnable>();
					buttons.put(command.getName(), new Runnable() {

						@Override
						public void run() {
							serviceHandler.getService().executeCommand(command.getId());
						}
					});

					// The confirmation dialog carries the command id as request id, the same way
					// as from the menu.
					showCommandDialog(command.getName(), command.getDescription(), command.getId(), buttons);

				} else {
					serviceHandler.getService().executeCommand(command.getId());
				}
			} else {
				showServerWarning();
			}
		}
	}

}
