/*
 * Runs a bound Android service that keeps a session with the game server and turns the server's
 * parsed actions into local game state for activities. A CommRunnable loop on its own thread talks
 * to the server periodically, or at once when syncEnqueueAndNotify wakes it. Outgoing actions
 * reach the ServerCommunicator through a worker thread under the shared monitor. Parsed actions
 * are dispatched by type code into entity maps with per-item sequence numbers, marking changes in
 * updateFlags and in lists that callbacks drain. ServiceState subclasses form a state machine run
 * on a state thread; onBind must start it and the worker, or posted events and actions are
 * dropped.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.Constants;
import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.RequestsAndResults;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ActionParserObserver;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ServerCommunicator;
import edu.soldedor.cs.amoga.mrx.android.helpers.BackgroundDialogStarter;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoSoundManager;
import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.actions.BlindAction;
import edu.soldedor.cs.amoga.mrx.android.model.actions.GoodbyeAction;
import edu.soldedor.cs.amoga.mrx.android.model.actions.HelloAction;
import edu.soldedor.cs.amoga.mrx.android.model.actions.MessageAction;
import edu.soldedor.cs.amoga.mrx.android.model.actions.StartGameAction;
import edu.soldedor.cs.amoga.mrx.android.model.actions.UpdateAction;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.CommandItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.MrXMessage;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.OverlayItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ShopItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.CircleOverlayEntity;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.DialogContainer;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.PathOverlayEntity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.InitApplicationActivity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.WebActivity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityRegistry;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MrXService extends Service implements
        ActionParserObserver,
        RequestsAndResults,
        IMrXService,
        Constants {

    // constants for states --> event loop
    private static final int EVENT_START = 0;
    /**
     * Each event is delivered to mCurrentState.event on the state thread. Which codes a state
     * reacts to is decided only by the ServiceState subclasses below, so a new code needs a case
     * there and in loockupEventName to be readable in logs.
     */
    private static final int EVENT_COMMUNICATION_RESETTED = 1;
    private final static int EVENT_RECONNECT_SERVICE_DISPATCHER = 3;
    private static final int EVENT_USER_DATA_UPDATED = 4;
    private static final int EVENT_LAST_ACTIVITY_DEREGISTERED = 6;
    private static final int EVENT_ACTIVITY_REGISTERED = 7;
    private static final int EVENT_RETURN_FROM_ACTIVITY = 8;
    private static final int EVENT_REQUEST_REGISTER = 9;
    private static final int EVENT_REQUEST_LOGIN = 10;
    private static final int EVENT_LOGIN_TMP_PLAYER = 11;
    private static final int EVENT_LOGOUT_PLAYER = 12;
    private static final int EVENT_RECEIVED_CHANGED_USER_DATA = 13;
    /**
     * Codes from 100 up are raised by server traffic: EVENT_TALKED_TO_SERVER after a successful
     * talkToServer call, and the EVENT_RECEIVED_FORCE_* codes from "I" actions handled in
     * updateGameState.
     */
    private final static int EVENT_TALKED_TO_SERVER = 100;
    private final static int EVENT_RECEIVED_FORCE_INIT = 101;
    private final static int EVENT_RECEIVED_FORCE_MAP = 102;
    private final static int EVENT_RECEIVED_FORCE_LOGIN = 103;
    private final static int EVENT_RECEIVED_FORCE_RESTART = 104;
    private final static int EVENT_RECEIVED_FORCE_DECISION = 105;
    private final static int EVENT_RECEIVED_FORCE_REGISTER = 106;
    /**
     * EVENT_SHUTDOWN moves most states to Stopped, but ShuttingDown treats it as the final step
     * and calls stopSelf.
     */
    private static final int EVENT_SHUTDOWN = 1000;
    private static final int EVENT_NO_SERVER_AVAILABLE = 1001;
    private static final String TAG = "MrX " + MrXService.class.getSimpleName();

    /**
     * Static and fetched lazily, so it outlives a single service instance. Several methods
     * (getLastKnownLocation, getAnyLocation, getLocationFromProvider) use it without a null check
     * and rely on initLocationListener or stopLocationListener having run first.
     */
    private static LocationManager locationManager = null;
    /** true, if a service was started at some point. it will be reset to false in onDestroy(). */
    public static boolean serviceStarted = false;
    /**
     * Guarded by synchronizing on the set itself. Every broadcast to callbacks iterates it under
     * that lock, so a callback must not register or unregister from inside such a call on another
     * thread while holding other locks.
     */
    private Set<IServiceCallback> mCallbacks = new HashSet<IServiceCallback>();
    private boolean inGame = false;
    /**
     * Entity maps keyed by the action identifier. Writers and the copy-returning getters lock the
     * map object itself, so callers only ever receive snapshot copies.
     */
    private Map<String, ShopItemEntity> mShopItems = new HashMap<String, ShopItemEntity>();
    private Map<String, OverlayItemEntity> mOverlays = new HashMap<String, OverlayItemEntity>();
    private Map<String, CommandItemEntity> mCommandItems = new HashMap<String, CommandItemEntity>();
    private Map<String, PlayerEntity> mPlayers = new HashMap<String, PlayerEntity>();
    /**
     * Ids touched since the UI last asked. Updates and removals both append here, and the
     * getChanged* methods deduplicate and drain them.
     */
    private List<String> changedPlayers = new ArrayList<String>();
    private List<String> changedShopItems = new ArrayList<String>();
    private List<String> changedOverlayItems = new ArrayList<String>();
    private List<String> changedCommandItems = new ArrayList<String>();
    /**
     * Item id to the sequence number of the last action that created or updated it.
     * deleteStateUntil uses these to drop everything older than a map reset.
     */
    private MHashMap playersToSequenceNr = new MHashMap();
    private MHashMap shopItemsToSequenceNr = new MHashMap();
    private MHashMap overlayItemsToSequenceNr = new MHashMap();
    private MHashMap commandItemsToSequenceNr = new MHashMap();
    private SyGoLocation mCurrentLocation;
    /**
     * Seconds remaining as reported by the server at lastGameTimeUpdate; getTimeLeft subtracts the
     * time elapsed since then.
     */
    private int timeLeft;
    /**
     * Both revelation values use -1 for "not known yet", which initGameStateVariables and
     * resetCounters set.
     */
    private int revelationInterval;
    private int revelationTimeLeft;
    private double mapOrientation;
    private long timeTalkedToServer;
    private long lastGameTimeUpdate;
    private BlindAction blindStatus;
    /**
     * Bitmask of IServiceCallback flags OR-ed together by the action handlers during a parse pass.
     * notifyObserversAboutStateChange sends the accumulated value and sets it back to 0.
     */
    private int updateFlags = 0;
    /**
     * Lock shared by the communication loop and the enqueue runnables. CommRunnable holds it for
     * the whole loop and only releases it inside monitor.wait, so enqueues happen between server
     * round trips, never during one.
     */
    private Object monitor = new Object();
    /**
     * Held while any event is processed, because postEvent's runnable takes it. unregisterCallback
     * also takes it so a deregistration does not interleave with a running state transition.
     */
    private Object stateMonitor = new Object();
    /**
     * Loop condition of CommRunnable; true ends the loop after the current wait.
     * syncEnqueueAndNotify reads it to decide between waking the loop and talking to the server
     * directly.
     */
    private boolean stopped = false;
    /**
     * Prevents posting a second CommRunnable while one is running. CommRunnable clears it in its
     * finally block, which is what lets startServerCommunication start a new loop later.
     */
    private boolean isCommunicatingWithServer = false;
    private boolean registering;
    private HandlerThread sygoServerCommHandlerThread;
    /**
     * Consecutive failure count: EVENT_NO_SERVER_AVAILABLE increments it, EVENT_TALKED_TO_SERVER
     * resets it to 0. connectionFailure compares it against
     * TIMES_TO_TRY_RECONNECT_AFETER_SERVER_ERROR, isConnectionProblem against 0.
     */
    private int serverConnFailed = 0;
    private boolean connectionFailure = false;
    private long currentRTT;
    /**
     * Milliseconds the server clock is ahead of this device, positive when the server is ahead,
     * set by updateServerTimeDelta.
     */
    private long serverTimeDelta;
    /**
     * A HandlerThread can be started only once, so initInfrastructureVariables creates fresh
     * instances for each new service instance; onBind starts them.
     */
    private HandlerThread serviceStateThread = new HandlerThread("serviceStateThread");
    private HandlerThread serviceWorkerThread = new HandlerThread("serviceWorkerThread");
    private Handler serviceStateHandler;
    private Handler serviceWorkHandler;
    /**
     * The state machine starts in PreInit, whose action does nothing; the first registered
     * callback or EVENT_START is what gets communication going.
     */
    private ServiceState mCurrentState = new PreInit();
    private final IBinder mBinder = new LocalBinder();
    private List<MrXMessage> messages = new ArrayList<MrXMessage>();
    private boolean clearBlindOnRestart = false;
    /**
     * Set by initLocationListener and cleared by stopLocationListener. addUpdateAction sends the
     * position to the server only while it is true.
     */
    protected boolean sendLocationUpdates = false;
    private PersistedData data = PersistedData.getInstance();
    public boolean isRunning = false;
    public boolean inBackground;
    /**
     * Keeps the mid-game connection warning to one dialog per outage; EVENT_TALKED_TO_SERVER
     * clears it and setWarningsShown can set it from the UI.
     */
    private boolean failureMessageShown = false;
    /**
     * The callback whose removal left mCallbacks empty; onDestroy tells it that shutdown has
     * completed.
     */
    private IServiceCallback lastCallback;
    /**
     * Message actions collected during one parse pass; they are shown in actionProcessingDone
     * after the whole batch is processed.
     */
    private List<Action> queuedMessages = new ArrayList<Action>();
    private String statusMessage;

    private LocationListener mLocationListener = new MyLocationListener();
    /**
     * Only ever assigned false in this class, so the initialisation block in onBind runs on every
     * bind.
     */
    private boolean boundByActivity = false;

    /**
     * Events are queued on the state thread and handled strictly one after another under
     * stateMonitor, using whatever state is current when the runnable runs, not when it was
     * posted. If the state thread is not alive, before onBind or after onDestroy, the event is
     * silently dropped.
     */
    private void postEvent(final int event) {
        SyGoLog.v(TAG, "Posting event " + loockupEventName(event) + " on state thread. Current state is " + mCurrentState.getClass().getSimpleName());
        if (serviceStateThread.isAlive()) {
            serviceStateHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (stateMonitor) {
                        SyGoLog.v(TAG, "Processing event " + loockupEventName(event) + " on state thread. Current state is " + mCurrentState.getClass().getSimpleName());
                        mCurrentState.event(event);
                    }
                }
            });
        }
    }

    /**
     * Sends the accumulated updateFlags to every registered callback and then clears them.
     * communicateWithServer calls this on the worker thread after each round trip, only when some
     * flag is set; ShuttingDown calls it directly.
     */
    private void notifyObserversAboutStateChange() {
        synchronized (mCallbacks) {
            for (IServiceCallback callback : mCallbacks) {
                callback.update(updateFlags);
            }
        }
        updateFlags = 0;
    }

    /**
     * GPS updates are requested unconditionally, network updates only while that provider is
     * enabled. Both deliver to the worker thread's looper, so serviceWorkHandler must already
     * exist, which onBind ensures.
     */
    private void initLocationListener() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
        }
        // Both registrations share mLocationListener, so stopLocationListener's single
        // removeUpdates call ends both.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, SERVICE_LOCATION_UPDATE_RATE, SERVICE_LOCATION_MIN_METERS_MOVED, mLocationListener, serviceWorkHandler.getLooper());
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, SERVICE_LOCATION_UPDATE_RATE, SERVICE_LOCATION_MIN_METERS_MOVED, mLocationListener, serviceWorkHandler.getLooper());
        }
        sendLocationUpdates = true;
    }

    /**
     * The flag is cleared before removing the listener so addUpdateAction stops sending positions
     * even if a fix is still being delivered.
     */
    private void stopLocationListener() {
        sendLocationUpdates = false;
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
        }
        locationManager.removeUpdates(mLocationListener);
    }

    private Runnable sygoServerCommRunnable = new CommRunnable();

    /**
     * Clearing stopped first lets a new loop run after a previous stop. The thread is started only
     * if not yet alive, because Thread.start throws when called twice, and the runnable is posted
     * only when no loop is running, so repeated calls do not start parallel loops.
     */
    private void startServerCommunication() {
        stopped = false;
        if (!sygoServerCommHandlerThread.isAlive()) {
            sygoServerCommHandlerThread.start();
        }
        if (!isCommunicatingWithServer) {
            isCommunicatingWithServer = true;
            Handler commHandler = new Handler(sygoServerCommHandlerThread.getLooper());
            commHandler.post(sygoServerCommRunnable);
        }
    }

    /**
     * Setting stopped ends the loop at its next check; the interrupt makes a pending monitor.wait
     * throw InterruptedException at once, so the loop does not sleep out its full interval first.
     */
    private void stopServerCommunication() {
        stopped = true;
        if (isCommunicatingWithServer) {
            isCommunicatingWithServer = false;
            sygoServerCommHandlerThread.interrupt();
        }
    }

    private Thread goodByThread;

    /**
     * Hands an action to the communicator on the worker thread and waits for the next periodic
     * round trip to send it. If the worker is not running the action is dropped without a log; if
     * communication was aborted it is logged and dropped.
     */
    private void syncEnqueue(final Action action) {
        if (serviceWorkerThread != null && serviceWorkerThread.isAlive() &&
                serviceWorkHandler != null) {
            serviceWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Taking monitor makes the enqueue wait until the communication loop is parked
                    // in monitor.wait, so an action is never added in the middle of a talkToServer
                    // call.
                    synchronized (monitor) {
                        ServerCommunicator comm = getComm();
                        if (comm == null) {
                            SyGoLog.w(TAG, "Action will not be enqueued, ServerCommunication is already aborted: "+action);
                        } else {
                            comm.enqueueAction(action);
                        }
                    }
                }
            });
        }
    }

    private boolean notified = false;

    /**
     * Like syncEnqueue but also forces a round trip now: if the loop is running, notifyAll ends
     * its wait early; if the loop is stopped, the worker thread talks to the server itself once.
     * The round trip happens even when the action could not be enqueued.
     */
    private void syncEnqueueAndNotify(final Action action) {
        if (serviceWorkerThread != null && serviceWorkerThread.isAlive() &&
                serviceWorkHandler != null) {
            serviceWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (monitor) {
                        ServerCommunicator comm = getComm();
                        if (comm == null) {
                            SyGoLog.w(TAG, "Action will not be enqueued, ServerCommunication is already aborted: "+action);
                        } else {
                            comm.enqueueAction(action);
                        }
                        notified = true;
                        if (stopped) {
                            communicateWithServer();
                        } else {
                            monitor.notifyAll();
                        }
                    }
                }
            });

        }
    }

    /**
     * Logs the calling thread's current stack frames at verbose level, one class:file:line entry
     * per frame; it does not show the stack of any caught exception.
     */
    private void printStackTrace() {
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stes.length; i++) {
            SyGoLog.v(TAG, "\t\t" + stes[i].getClassName() + ":" + stes[i].getFileName() + ":" + stes[i].getLineNumber());
        }
    }


    /**
     * Each pass clears notified, talks to the server, then waits up to
     * SERVICE_COMMUNICATION_UPDATE_RATE ms on monitor, or less if syncEnqueueAndNotify calls
     * notifyAll. The loop ends when stopped is true at the next check or when the thread is
     * interrupted during the wait.
     */
    private class CommRunnable implements Runnable {

        @Override
        public void run() {
            try {
                synchronized (monitor) {
                    while (!stopped) {
                        notified = false;
                        communicateWithServer();
                        monitor.wait(SERVICE_COMMUNICATION_UPDATE_RATE);
                    }
                }
            } catch (InterruptedException e) {
                SyGoLog.w(TAG, "Caught Exception during communication:"+e.getMessage());
            } finally {
                // Cleared in finally so startServerCommunication can post a new loop after the old
                // one ended for any reason, including an interrupt.
                isCommunicatingWithServer = false;
            }
        }
    }

    /**
     * Merges GPS and network fixes: GPS fixes are always used, network fixes only after GPS has
     * been silent for FALLBACK_TO_NETWORK_THRESHOLD ms. It also tells callbacks when GPS becomes
     * unavailable or available again.
     */
    private class MyLocationListener implements LocationListener {

        /**
         * 0 makes the first network fixes count as timed out, since current time minus 0 exceeds
         * any practical threshold, so a position is available before the first GPS fix.
         */
        private long lastGPSFixTime = 0;
        /**
         * Starts true so the first GPS fix triggers informObserversAboutGpsAvailable; it then
         * prevents repeated notifications in either direction.
         */
        private boolean gpsUnavailable = true;

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // The "%s" placeholder is replaced with the status name in each case before the line
            // is logged.
            String text = "LocationManager:" + provider + " status changed to %s.";
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    text = text.replace("%s", "OUT_OF_SERVICE");
                    if (isGPSProvider(provider)) {
                        informObserversAboutGpsUnavailable();
                    }
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    if (isGPSProvider(provider)) {
                        // fall back to the last network position while GPS is unavailable
                        if (locationManager == null) {
                            locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
                        }
                        // Feeds the last network fix through the normal handling so a position is
                        // still available; a null result returns early in onLocationChanged.
                        onLocationChanged(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                        informObserversAboutGpsUnavailable();
                    }
                    text = text.replace("%s", "TEMPORARILY_UNAVAILABLE");
                    break;
                case LocationProvider.AVAILABLE:
                    text = text.replace("%s", "AVAILABLE");
                    if (isGPSProvider(provider)) {
                        informObserversAboutGpsAvailable();
                    }
                    break;
                default:
                    text = text.replace("%s", "UNKNOWN_STATUS");
                    break;
            }
            SyGoLog.i(TAG, text);
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (isGPSProvider(provider)) {
                informObserversAboutGpsAvailable();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (isGPSProvider(provider)) {
                informObserversAboutGpsUnavailable();
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location == null)
                return;
            String provider = location.getProvider();
            if (isNetworkProvider(provider)) {
                // network positions are only used when no GPS fix arrived for a while
                if (gpsSignalTimedOut() && useNetworkLocationInCurrentState()) {
                    updateMyLocation(new SyGoLocation(location));
                }
                // Callbacks hear about lost GPS only when a network fix arrives, not on a timer,
                // and only once until the next GPS fix resets gpsUnavailable.
                if (System.currentTimeMillis() - lastGPSFixTime >= NOTIFY_NO_GPS_THRESHOLD && !gpsUnavailable) {
                    informObserversAboutGpsUnavailable();
                    gpsUnavailable = true;
                }
            } else {
                if (isGPSProvider(provider)) {
                    // Uses the fix's own timestamp and compares it with the device clock in
                    // gpsSignalTimedOut, so a GPS fix carrying an old time counts as stale.
                    lastGPSFixTime = location.getTime();
                }
                // Fixes from any non-network provider, GPS included, always replace the current
                // position.
                updateMyLocation(new SyGoLocation(location));
            }
            if (isGPSProvider(provider) && gpsUnavailable) {
                gpsUnavailable = false;
                informObserversAboutGpsAvailable();
            }
        }

        /**
         * Returns true in every state; the InGame check has no effect on the result.
         */
        private boolean useNetworkLocationInCurrentState() {
            if (mCurrentState instanceof InGame) {
            }
            return true;
        }

        private boolean gpsSignalTimedOut() {
            return System.currentTimeMillis() - lastGPSFixTime >= FALLBACK_TO_NETWORK_THRESHOLD;
        }
    }

    @Override
    public void actionProcessingStarted() {
        synchronized (discoveredPlayers) {
            discoveredPlayers.clear();
        }
    }

    @Override
    public void parsedAction(Action action) {
        SyGoLog.i(TAG, "parsed Action: " + action.toString());
        if (action.getType() == null)
            return;
        String type = action.getType();

        if (type.equals("I")) {
            updateGameState(action);
        } else if (type.equals("rc")) {
            toggleRemoteControle(action);
        } else if (type.equals("o")) {
            updateOverlayItem(action);
        } else if (type.equals("si")) {
            updateShopItem(action);
        } else if (type.equals("c")) {
            updateCommandItem(action);
        } else if (type.equals("u")) {
            updatePlayer(action);
        } else if (type.equals("pl")) {
            playerRemoved(action);
        } else if (type.equals("g")) {
            updateGameInformation(action);
        } else if (type.equals("s")) {
            // Sounds are skipped while the app is in the background rather than queued.
            if (!ActivityRegistry.isAppInBackground()) {
                SyGoSoundManager.getInstance().playSound(this, action);
            }
        } else if (type.equals("m")) {
            queueMessage(action);
        } else if (type.equals("b")) {
            handleBlindScreen(action);
        } else if (type.equals("w")) {
            handleWebsite(action);
        }
    }

    @Override
    public void actionProcessingDone() {
        for (Action action : queuedMessages) {
            displayMessage(action);
        }
        queuedMessages.clear();
        synchronized (mCallbacks) {
            for (IServiceCallback callback : mCallbacks) {
                callback.onActionsParsed();
            }
        }
    }

    /**
     * Handles "I" actions that switch the app between phases. Any identifier clears the blind
     * screen. "l" drops stored login data and stops location updates, then parameter "k" picks the
     * login ("l") or register ("r") screen, otherwise the login decision. "s" goes to setup, "m"
     * to the map after discarding items older than the action's sequence number, "r" restarts. A
     * "td" parameter updates the server clock offset even without an identifier.
     */
    private void updateGameState(Action action) {
        if (action.getIdentifier() != null) {
            blindStatus = null;
            updateFlags |= IServiceCallback.BLIND_STATUS_CHANGED;
            if (action.getIdentifier().equals("l")) {
                data.removeLoginData();
                stopLocationListener();
                if (action.getParameters() != null && action.getParameters().get("k") != null) {
                    String kind = action.getParameters().get("k");
                    if (kind.equals("l")) {
                        postEvent(EVENT_RECEIVED_FORCE_LOGIN);
                    } else if (kind.equals("r")) {
                        postEvent(EVENT_RECEIVED_FORCE_REGISTER);
                    }
                } else {
                    postEvent(EVENT_RECEIVED_FORCE_DECISION);
                }
            }
            if (action.getIdentifier().equals("s")) {
                initLocationListener();
                inGame = false;
                updateFlags |= IServiceCallback.GAME_CHANGED;
                postEvent(EVENT_RECEIVED_FORCE_INIT);
            } else if (action.getIdentifier().equals("m")) {
                initLocationListener();
                // Runs before the map event is posted, so entities from before this action's
                // sequence number are gone when InGame shows the map.
                deleteStateUntil(action.getSequenceNumber());
                inGame = true;
                updateFlags |= IServiceCallback.GAME_CHANGED;
                updateFlags |= IServiceCallback.DISCARD_GAME_STATE;
                postEvent(EVENT_RECEIVED_FORCE_MAP);
            } else if (action.getIdentifier().equals("r")) {
                stopLocationListener();
                // Pending activity starts and open dialogs belong to the old session, so they are
                // cleared before the restart event is handled.
                ActivityStarter.clearQueue();
                BackgroundDialogStarter.getInstance().closeAllDialogs();
                postEvent(EVENT_RECEIVED_FORCE_RESTART);
            }
        }
        if (action.getParameters() != null && action.getParameters().get("td") != null)
            updateServerTimeDelta(action);
    }

    private void updateServerTimeDelta(Action action) {
        // "td" is in seconds and is scaled to ms; Long.parseLong throws NumberFormatException for
        // a non-numeric value. With roundTripTime 0 the delta is plain server time minus local
        // time: "td" 1000 gives 1,000,000 ms, and a local clock of 999,000 ms yields +1,000.
        long serverTime = Long.parseLong(action.getParameters().get("td")) * 1000;
        long roundTripTime = 0;
        long now = System.currentTimeMillis();
        serverTimeDelta = (serverTime + roundTripTime / 2) - now;
        SyGoLog.i(TAG, "current time difference to Server: " + serverTimeDelta);
        Utils.setServerTimeDelta(serverTimeDelta);
    }

    /**
     * Server-side remote control: "lsd" "1" switches location updates off, "0" switches them on,
     * any other value leaves them. "lt" and "lg" set a position in degrees that replaces the real
     * one, but only once the own player is known.
     */
    private void toggleRemoteControle(Action action) {
        if (action.getParameters() != null) {

            /*
             * Methods to set the location service on or off
             */
            if (action.getParameters().get("lsd") != null
                    && action.getParameters().get("lsd").equals("1")) {
                stopLocationListener();
            } else if (action.getParameters().get("lsd") != null
                    && action.getParameters().get("lsd").equals("0")) {
                initLocationListener();
            }

            if (action.getParameters().get("lt") != null
                    && action.getParameters().get("lg") != null && getMe() != null) {
                SyGoLocation rcLocation = new SyGoLocation(Double.parseDouble(action.getParameters().get("lt")),
                        Double.parseDouble(action.getParameters().get("lg")));
                updateMyLocation(rcLocation);

            }
        }
    }

    /**
     * Needs both an identifier and parameters. parseOverlayItem returns null for an unknown id
     * without type "t", and then nothing is recorded. Action "r" removes the item and its sequence
     * number; any other action records the action's sequence number.
     */
    private void updateOverlayItem(Action action) {
        if (action.getIdentifier() != null && action.getParameters() != null) {
            OverlayItemEntity ov = parseOverlayItem(action);
            if (ov != null) {
                if (ov.getAction() != null && ov.getAction().equals("r")) {
                    synchronized (mOverlays) {
                        mOverlays.remove(ov.getId());
                    }
                    overlayItemsToSequenceNr.remove(ov.getId());
                    SyGoLog.i(TAG, "Removed overlay item " + ov.getId() + ", " + ov.getItemType());
                } else {
                    overlayItemsToSequenceNr.put(ov.getId(), action.getSequenceNumber());
                }
                synchronized (changedOverlayItems) {
                    // The id is marked changed for removals too, so the UI re-reads it and finds
                    // it gone.
                    changedOverlayItems.add(action.getIdentifier());
                }
                updateFlags |= IServiceCallback.OVERLAY_ITEMS_CHANGED;
            }
        }
    }

    /**
     * getOrCreateShopItem runs before the action is checked, so a removal for an unknown id
     * creates the entry and then removes it. Non-removal actions record the sequence number used
     * by deleteStateUntil.
     */
    private void updateShopItem(Action action) {
        ShopItemEntity sh = parseShopItem(action);
        if (sh.getAction() != null && sh.getAction().equals("r")) {
            synchronized (mShopItems) {
                mShopItems.remove(sh.getId());
            }
        } else {
            shopItemsToSequenceNr.put(sh.getId(), action.getSequenceNumber());
        }
        synchronized (changedShopItems) {
            changedShopItems.add(action.getIdentifier());
        }
        updateFlags |= IServiceCallback.SHOP_ITEMS_CHANGED;
    }

    /**
     * Action "r" removes the command and "p" is only logged; neither records a sequence number.
     * Every other action stores it, and all three mark the id changed.
     */
    private void updateCommandItem(Action action) {
        CommandItemEntity ci = parseCommandItem(action);
        if (ci.getAction() != null && ci.getAction().equals("r")) {
            synchronized (mCommandItems) {
                mCommandItems.remove(ci.getId());
            }
        } else if (ci.getAction() != null && ci.getAction().equals("p")) {
            SyGoLog.i(TAG, "Should perform Command: " + action);
        } else {
            commandItemsToSequenceNr.put(ci.getId(), action.getSequenceNumber());
        }
        synchronized (changedCommandItems) {
            changedCommandItems.add(action.getIdentifier());
        }
        updateFlags |= IServiceCallback.COMMAND_ITEMS_CHANGED;
    }

    /**
     * Creates or updates a player from the action's parameters, which must not be null. A "y"
     * parameter marks this entry as the own player and stores the "pwd" hash. Other players with a
     * distance of 0 or more are collected as discovered for the nearby search.
     */
    private void updatePlayer(Action action) {
        PlayerEntity player = getOrCreatePlayer(action.getIdentifier());
        player.update(action.getParameters());
        if (action.getParameters().get("y") != null) {
            updatePassword(action);
            player.setMe(true);
        }
        if (player.getDistance() >= 0 && !player.isMe()) {
            synchronized (discoveredPlayers) {
                discoveredPlayers.add(player);
            }
        }
        updateUserDetailsIfMe(player);
        // The sequence map is keyed by getUniquePlayerId while mPlayers and changedPlayers use the
        // action identifier.
        playersToSequenceNr.put(player.getUniquePlayerId(), action.getSequenceNumber());
        synchronized (changedPlayers) {
            changedPlayers.add(action.getIdentifier());
        }
        updateFlags |= IServiceCallback.PLAYERS_CHANGED;
    }

    /**
     * Removes a player on a "pl" action and raises the players flag so callbacks re-read the
     * player list.
     */
    private void playerRemoved(Action action) {
        String id = action.getIdentifier();
        removePlayer(id);
        updateFlags |= IServiceCallback.PLAYERS_CHANGED;
    }

    /**
     * Removes the player and its sequence entry and marks the id changed, so UI code drains it
     * from getChangedPlayers.
     */
    private void removePlayer(String id) {
        mPlayers.remove(id);
        playersToSequenceNr.remove(id);
        synchronized (changedPlayers) {
            changedPlayers.add(id);
        }
    }

    /**
     * Reads the game clock values from a "g" action; each key is optional and Integer/Double
     * parsing throws on non-numeric text. "t" is stored with the local time of receipt so
     * getTimeLeft can count down between updates; "tx" and "ftx" set the revelation values and
     * "mo" the map orientation.
     */
    private void updateGameInformation(Action action) {
        HashMap<String, String> parameters = action.getParameters();
        // Stores the communicator's last round-trip time when a communicator exists; otherwise
        // currentRTT keeps its previous value.
        if (ServerCommunicator.getInstanceWhenPresent() != null)
            currentRTT = ServerCommunicator.getInstanceWhenPresent().getLastRtt();
        /*
         * Time left in seconds
         */
        if (parameters.get("t") != null) {
            timeLeft = Integer.parseInt(parameters.get("t"));
            lastGameTimeUpdate = System.currentTimeMillis();
        }
        if (parameters.get("ft") != null) {
        }
        /*
         * Time left until next revelation
         */
        if (parameters.get("tx") != null) {
            revelationTimeLeft = Integer.parseInt(parameters.get("tx"));
        }
        /*
         * How frequently the position is revealed
         */
        if (parameters.get("ftx") != null) {
            revelationInterval = Integer.parseInt(parameters.get("ftx"));
        }

        if (parameters.get("lt") != null && parameters.get("lg") != null) {
            // "lt" and "lg" are persisted as the game centre only when both are present.
            PersistedData.getInstance().setGameCenter(new SyGoLocation(Double.parseDouble(action
                    .getParameters().get("lt")), Double.parseDouble(action.getParameters().get(
                    "lg"))));
        }

        if (parameters.get("mo") != null) {
            mapOrientation = Double.parseDouble(parameters.get("mo"));
        }

        updateFlags |= IServiceCallback.GAME_STATUS_CHANGED;
    }

    /**
     * Null ids and ids starting with "!l:" are dropped; the rest wait in queuedMessages until
     * actionProcessingDone.
     */
    private void queueMessage(Action action) {
        String id = action.getIdentifier();
        if (id != null && !id.startsWith("!l:")) {
            queuedMessages.add(action);
        }
    }

    /**
     * Builds a dialog from a message action. For each button caption a runnable sends the
     * caption's index as the answer. Runnables are keyed by caption, so two identical captions
     * leave one entry, the one with the later index.
     */
    private void displayMessage(Action action) {
        MrXMessage m = new MrXMessage(action);
        if (m.getButtonCaption() != null && !m.getButtonCaption().isEmpty()) {
            Map<String, Runnable> buttonRunnables = new HashMap<String, Runnable>();
            for (int i = 0; i < m.getButtonCaption().size(); i++) {
                final String id = m.getId();
                final int index = i;
                buttonRunnables.put(m.getButtonCaption().get(i), new Runnable() {
                    @Override
                    public void run() {
                        postAnswerOnMessage(id, index);
                    }
                });
            }
            m.setButtonRunnables(buttonRunnables);
        }

        BackgroundDialogStarter.getInstance().displayDialog(new DialogContainer(m));
    }

    /**
     * Every blind action replaces the previous blind status. A final one gets a back-button
     * runnable that posts EVENT_SHUTDOWN and tells callbacks the user aborted; others are shown
     * without it.
     */
    private void handleBlindScreen(Action action) {
        blindStatus = new BlindAction(action, System.currentTimeMillis(), 0);
        if (blindStatus.isFinal()) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    MrXService.this.postEvent(EVENT_SHUTDOWN);
                    MrXService.this.callbackSendEvent(InitApplicationActivity.EVENT_USER_ABORT);
                }
            };
            HashMap<String, Runnable> runMap = new HashMap<String, Runnable>();
            runMap.put("BACK_BTTN", run);
            BackgroundDialogStarter.getInstance().displayDialog(new DialogContainer(blindStatus, runMap));
        } else {
            BackgroundDialogStarter.getInstance().displayDialog(new DialogContainer(blindStatus));
        }
        updateFlags |= IServiceCallback.BLIND_STATUS_CHANGED;
    }

    /**
     * Identifier "c" broadcasts the close intent to the web activity; any other identifier is
     * passed as the URL to open. Parameters must not be null, and a "p" parameter keeps the page
     * shown permanently.
     */
    private void handleWebsite(Action action) {
        if (action.getIdentifier().equals("c")) {
            Intent intent = new Intent(WebActivity.CLOSE_INTENT);
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("URL_EXTRA", action.getIdentifier());
            if (action.getParameters().get("p") != null) {
                intent.putExtra("SHOW_PERMANENTLY_EXTRA", true);
            }
            // REORDER_TO_FRONT reuses an open web activity; NEW_TASK is required when an activity
            // is started from a service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityStarter.startActivityFromBackground(intent);
        }
    }

    /**
     * For the own player, attaches the current position and posts
     * EVENT_RECEIVED_CHANGED_USER_DATA, which UpdateUserDetails uses to persist name and phone and
     * move on.
     */
    private void updateUserDetailsIfMe(PlayerEntity player) {
        if (player.isMe()) {
            player.setLocation(getAnyFidelityLocation());
            postEvent(EVENT_RECEIVED_CHANGED_USER_DATA);
        }
    }

    private ShopItemEntity parseShopItem(Action action) {
        ShopItemEntity item = getOrCreateShopItem(action.getIdentifier());
        item.update(action);
        return item;
    }

    /**
     * Creates or updates the overlay under the map lock. An item that still has no location after
     * the update is removed from the map, yet it is returned to the caller.
     */
    private OverlayItemEntity parseOverlayItem(Action action) {
        synchronized (mOverlays) {
            OverlayItemEntity ov = getOrCreateOverlayItem(action.getIdentifier(),
                    action.getParameters().get("t"), action.getParameters());
            if (ov != null) {
                ov.update(action);
                if (ov.getLocation() == null) {
                    SyGoLog.w(TAG, "erroneous add overlay item, missing location: "
                            + ov.getId() + ", kind: " + ov.getClass().getSimpleName());
                    mOverlays.remove(action.getIdentifier());
                }
            }
            return ov;
        }
    }

    private CommandItemEntity parseCommandItem(Action action) {
        CommandItemEntity ci = getOrCreateCommandItem(action.getIdentifier());
        ci.update(action);
        return ci;
    }

    private ShopItemEntity getOrCreateShopItem(String identifier) {
        synchronized (mShopItems) {
            ShopItemEntity item = mShopItems.get(identifier);
            if (item == null) {
                item = new ShopItemEntity(identifier);
                mShopItems.put(identifier, item);
            }
            return item;
        }
    }

    /**
     * A new id needs a type: "c" builds a circle, "l" a path, any other type a plain overlay. With
     * a null type an unknown id yields null and nothing is stored.
     */
    private OverlayItemEntity getOrCreateOverlayItem(String identifier, String itemTyp, HashMap<String, String> params) {
        synchronized (mOverlays) {
            OverlayItemEntity ov = mOverlays.get(identifier);
            if (ov == null) {
                if (itemTyp != null) {
                    if (itemTyp.equals("c")) {
                        ov = new CircleOverlayEntity(identifier, params);
                    } else if (itemTyp.equals("l")) {
                        ov = new PathOverlayEntity(identifier, params);
                    } else {
                        ov = new OverlayItemEntity(identifier);
                    }
                    mOverlays.put(identifier, ov);
                }
            }
            return ov;
        }
    }

    private CommandItemEntity getOrCreateCommandItem(String identifier) {
        synchronized (mCommandItems) {
            CommandItemEntity ci = mCommandItems.get(identifier);
            if (ci == null) {
                ci = new CommandItemEntity(identifier);
                mCommandItems.put(identifier, ci);
            }
            return ci;
        }
    }

    /**
     * Lookup and insert under one lock, so two threads updating the same id get the same entity.
     */
    private PlayerEntity getOrCreatePlayer(String identifier) {
        synchronized (mPlayers) {
            PlayerEntity player = mPlayers.get(identifier);
            if (player == null) {
                player = new PlayerEntity(identifier);
                mPlayers.put(identifier, player);
            }
            return player;
        }
    }

    /**
     * Drops the message from the list and, unless answer is -1, sends the chosen button index as
     * text: index 2 is sent as "2".
     */
    private void postAnswerOnMessage(String id, int answer) {
        synchronized (messages) {
            messages.remove(new MrXMessage(id));
            if (answer != -1) {
                syncEnqueue(new MessageAction(id, String.valueOf(answer)));
            }
        }
    }

    // SequenceNr

    private void deleteStateUntil(long sequenceNr) {
        Long receivedNr;
        for (String itemId : shopItemsToSequenceNr.keySet()) {
            receivedNr = shopItemsToSequenceNr.get(itemId);
            if (receivedNr < sequenceNr) {
                synchronized (changedShopItems) {
                    changedShopItems.add(itemId);
                }
                synchronized (mShopItems) {
                    mShopItems.remove(itemId);
                }
                updateFlags |= IServiceCallback.SHOP_ITEMS_CHANGED;
            }
        }

        for (String itemId : overlayItemsToSequenceNr.keySet()) {
            receivedNr = overlayItemsToSequenceNr.get(itemId);
            if (receivedNr < sequenceNr) {
                synchronized (changedOverlayItems) {
                    changedOverlayItems.add(itemId);
                }
                synchronized (mOverlays) {
                    mOverlays.remove(itemId);
                    updateFlags |= IServiceCallback.OVERLAY_ITEMS_CHANGED;
                }
            }
        }

        for (String itemId : playersToSequenceNr.keySet()) {
            receivedNr = playersToSequenceNr.get(itemId);
            if (receivedNr < sequenceNr) {
                synchronized (changedPlayers) {
                    changedPlayers.add(itemId);
                }
                synchronized (mPlayers) {
                    mPlayers.remove(itemId);
                }
                updateFlags |= IServiceCallback.PLAYERS_CHANGED;
            }
        }

        for (String itemId : commandItemsToSequenceNr.keySet()) {
            receivedNr = commandItemsToSequenceNr.get(itemId);
            if (receivedNr < sequenceNr) {
                synchronized (changedCommandItems) {
                    changedCommandItems.add(itemId);
                }
                synchronized (mCommandItems) {
                    mCommandItems.remove(itemId);
                    updateFlags |= IServiceCallback.COMMAND_ITEMS_CHANGED;
                }
            }
        }

        commandItemsToSequenceNr.removeToNumber(sequenceNr);
        playersToSequenceNr.removeToNumber(sequenceNr);
        overlayItemsToSequenceNr.removeToNumber(sequenceNr);
        shopItemsToSequenceNr.removeToNumber(sequenceNr);
        resetCounters();
    }

    /**
     * Restores the game clock to "no data": 0 for time left and orientation, -1 for the revelation
     * values, and raises GAME_STATUS_CHANGED so callbacks redraw.
     */
    private void resetCounters() {
        timeLeft = 0;
        revelationInterval = -1;
        revelationTimeLeft = -1;
        mapOrientation = 0.;
        timeTalkedToServer = 0;
        lastGameTimeUpdate = 0;
        updateFlags |= IServiceCallback.GAME_STATUS_CHANGED;
    }

    /**
     * Stores the position, copies it onto the own player if known, and tells every callback.
     * Listener fixes arrive on the worker thread; remote-control positions arrive on whichever
     * thread parses actions.
     */
    private void updateMyLocation(SyGoLocation location) {
        SyGoLog.d(TAG, "Got a new Location: " + location);
        mCurrentLocation = location;
        PlayerEntity me = getMe();
        if (me != null) {
            me.setLocation(mCurrentLocation);
        }

        synchronized (mCallbacks) {
            for (IServiceCallback callback : mCallbacks) {
                callback.locationUpdated(mCurrentLocation);
            }
        }
    }

    // Connection

    private void initComm() {
        try {
            ServerCommunicator.getInstance().addObserver(this);
            postEvent(EVENT_COMMUNICATION_RESETTED);
        } catch (ServerConnectionFailedException e) {
            postEvent(EVENT_NO_SERVER_AVAILABLE);
            this.printStackTrace();
        }
    }

    /**
     * @return the current communicator, or null if communication is already aborted
     */
    private ServerCommunicator getComm() {
        return ServerCommunicator.getInstanceWhenPresent();
    }

    @Override
    public void setComm(ServerCommunicator comm) {

    }

    // Service

    @Override
    public void onCreate() {
        SyGoLog.v(TAG, "onCreate() called");
        super.onCreate();
        initInfrastructureVariables();
        initGameStateVariables();
        statusMessage = getString(R.string.init_application_init);
        ActivityRegistry.setBackgroundListener(new ActivityRegistry.AppInBackgroundListener() {
            @Override
            public void appStatusChanged(boolean goingToBackground) {
                if (goingToBackground && !stopped) {
                    enableOngoingNotification();

                } else if (stopped) {
                    removeOngoingNotification();
                } else {
                    MrXToast.makeMrXText(MrXService.this.getApplicationContext(),
                            MrXService.this.getString(R.string.init_application_back_button_notification), Toast.LENGTH_LONG).show();
                    removeOngoingNotification();
                }
            }
        });
    }

    /**
     * Fresh thread objects and locks are required because the old HandlerThreads cannot be
     * restarted. The entity maps are reset separately by initGameStateVariables.
     */
    private void initInfrastructureVariables() {
        connectionFailure = false;
        currentRTT = 0;
        data = PersistedData.getInstance();
        failureMessageShown = false;
        goodByThread = null;
        inBackground = false;
        inGame = false;
        isCommunicatingWithServer = false;
        isRunning = false;
        lastCallback = null;
        mCallbacks = new HashSet<IServiceCallback>();
        mCurrentState = new PreInit();
        mLocationListener = new MyLocationListener();
        monitor = new Object();
        notified = false;
        registering = false;
        sendLocationUpdates = false;
        serverConnFailed = 0;
        serviceStateHandler = null;
        serviceStateThread = new HandlerThread("serviceStateThread");
        serviceWorkerThread = new HandlerThread("serviceWorkerThread");
        serviceWorkHandler = null;
        shopItemsToSequenceNr = new MHashMap();
        stateMonitor = new Object();
        statusMessage = null;
        stopped = false;
        sygoServerCommHandlerThread = new HandlerThread("sygoServerComm");
        sygoServerCommRunnable = new CommRunnable();
        boundByActivity = false;
    }

    /**
     * Clears all game data and counters; also used for EVENT_RECEIVED_FORCE_RESTART so the next
     * session starts empty.
     */
    private void initGameStateVariables() {
        statusMessage = getString(R.string.init_application_init);
        mShopItems = new HashMap<String, ShopItemEntity>();
        mOverlays = new HashMap<String, OverlayItemEntity>();
        mCommandItems = new HashMap<String, CommandItemEntity>();
        mPlayers = new HashMap<String, PlayerEntity>();
        changedPlayers = new ArrayList<String>();
        changedShopItems = new ArrayList<String>();
        changedOverlayItems = new ArrayList<String>();
        changedCommandItems = new ArrayList<String>();
        playersToSequenceNr = new MHashMap();
        shopItemsToSequenceNr = new MHashMap();
        overlayItemsToSequenceNr = new MHashMap();
        commandItemsToSequenceNr = new MHashMap();
        messages = new ArrayList<MrXMessage>();
        queuedMessages = new ArrayList<Action>();
        blindStatus = null;
        clearBlindOnRestart = false;
        timeLeft = 0;
        revelationInterval = -1;
        revelationTimeLeft = -1;
        mapOrientation = 0.;
        timeTalkedToServer = 0;
        lastGameTimeUpdate = 0;
        updateFlags = 0;
    }



    @Override
    public void onStart(Intent intent, int startId) {
        SyGoLog.v(TAG, "onStart() called");
        super.onStart(intent, startId);
    }

    /**
     * Starts the state and worker threads if they are not running and creates handlers on their
     * loopers. A repeated bind creates new handlers on the same loopers, which is harmless. Until
     * this runs, postEvent and syncEnqueue discard their work.
     */
    @Override
    public IBinder onBind(Intent intent) {
        SyGoLog.v(TAG, "onBind() called");
        synchronized (this) {
            SyGoLog.v(TAG, "onBind() init service");
            if (!boundByActivity) {
                boundByActivity = false;
                if (!serviceStateThread.isAlive())
                    serviceStateThread.start();
                serviceStateHandler = new Handler(serviceStateThread.getLooper());
                if (!serviceWorkerThread.isAlive())
                    serviceWorkerThread.start();
                serviceWorkHandler = new Handler(serviceWorkerThread.getLooper());
                MrXService.serviceStarted = true;
                SyGoLog.v(TAG, "onBind() challenge set");
            }
        }
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Quitting the two loopers discards events and actions still queued on them. The callback that
     * last unregistered is told shutdown is complete.
     */
    @Override
    public void onDestroy() {
        SyGoLog.i(TAG, "onDestroy() called");
        MrXService.serviceStarted = false;
        teardownThread(serviceStateThread);
        teardownThread(serviceWorkerThread);
        if (lastCallback != null)
            lastCallback.onServiceShutdownComplete();
        super.onDestroy();
    }

    /**
     * Called before each round trip. When location sending is on, enqueues the best known
     * position, falling back to a recent last-known one; without any position it only logs a
     * warning.
     */
    private void addUpdateAction() {
        if (sendLocationUpdates) {
            if (this.mCurrentState instanceof InGame) {
            }
            SyGoLocation currentLocation = getAnyFidelityLocation();
            if (currentLocation != null) {
                this.syncEnqueue(new UpdateAction(currentLocation));
                SyGoLog.v(TAG, "Updating location: lat: " + currentLocation.getLatitude()
                        + ", long: " + currentLocation.getLongitude());
            } else {
                SyGoLog.w(TAG, "Cannot upate loation, current location is null. ");
            }
        }
    }

    // get data

    @Override
    public boolean inGame() {
        return this.inGame;
    }

    /**
     * Scans a snapshot of the players for the one flagged as own player; null until an action with
     * "y" has arrived.
     */
    @Override
    public PlayerEntity getMe() {
        for (PlayerEntity p : getPlayers().values()) {
            if (p.isMe()) {
                return p;
            }
        }
        return null;
    }

    @Override
    public ServiceState getState() {
        return this.mCurrentState;
    }

    @Override
    public boolean hasGPSLocation() {
        return isGpsLocation(this.mCurrentLocation);
    }

    private boolean isGpsLocation(SyGoLocation location) {
        return (location != null ? isGPSProvider(location.getProvider()) :
                false);
    }

    /**
     * Both branches call getAnyFidelityLocation, so the result does not depend on the state.
     */
    @Override
    public SyGoLocation getLocation() {
        SyGoLocation location = null;
        if (this.mCurrentState instanceof InGame) {
            location = getAnyFidelityLocation();
        } else {
            location = getAnyFidelityLocation();
        }
        return location;
    }

    /**
     * Returns the current position unless it is missing or came from the network provider; then it
     * asks the best enabled fine-accuracy provider for a last-known fix no older than
     * MAXIMUM_LOCATION_OLDNESS. locationManager must already be set.
     */
    @Override
    public SyGoLocation getHighFidelityLocation() {
        SyGoLocation loc = null;
        if (this.mCurrentLocation == null || isNetworkProvider(mCurrentLocation.getProvider())) {
            Criteria c = new Criteria();
            c.setAccuracy(Criteria.ACCURACY_FINE);
            loc = getLastKnownLocation(c);
        } else {
            loc = mCurrentLocation;
        }
        return loc;
    }

    /**
     * getBestProvider with enabledOnly true considers enabled providers only; no provider or no
     * fresh fix yields null.
     */
    private SyGoLocation getLastKnownLocation(Criteria c) {
        Location lastKnown = null;
        String provider = locationManager.getBestProvider(c, true);
        if (provider != null) {
            lastKnown = getLocationFromProvider(provider);
        }
        return (lastKnown == null ? null : new SyGoLocation(lastKnown));
    }

    /**
     * Prefers the current position from any provider; otherwise uses a coarse last-known fix. If
     * locationManager was never set, initLocationListener runs first, which also starts updates
     * and turns on sendLocationUpdates.
     */
    @Override
    public SyGoLocation getAnyFidelityLocation() {
        SyGoLocation loc = null;
        if (this.mCurrentLocation == null) {
            if (locationManager == null) {
                this.initLocationListener();
            }
            Criteria c = new Criteria();
            c.setAccuracy(Criteria.ACCURACY_COARSE);
            loc = getLastKnownLocation(c);
        } else {
            loc = mCurrentLocation;
        }
        return loc;
    }

    private Location getLocationFromProvider(String provider) {
        Location lastKnown = locationManager.getLastKnownLocation(provider);
        if (lastKnown != null && toOld(lastKnown)) {
            lastKnown = null;
        }
        return lastKnown;
    }

    /**
     * Returns the first enabled provider's last-known fix that is not too old, in the provider
     * list's order, or null.
     */
    private Location getAnyLocation() {
        List<String> providers = locationManager.getProviders(true);
        Location lastKnownLocation;
        for (String p : providers) {
            lastKnownLocation = locationManager.getLastKnownLocation(p);
            if (lastKnownLocation != null && !toOld(lastKnownLocation)) {
                return lastKnownLocation;
            }
        }
        return null;
    }

    /**
     * Age is measured against the device clock; a fix exactly MAXIMUM_LOCATION_OLDNESS ms old
     * already counts as too old.
     */
    private boolean toOld(Location lastKnown) {
        long locationTime = lastKnown.getTime();
        long currentTime = System.currentTimeMillis();
        return currentTime - locationTime >= MAXIMUM_LOCATION_OLDNESS;
    }

    private boolean isGPSProvider(String provider) {
        return (provider != null ? (provider.equals(LocationManager.GPS_PROVIDER)) : false);
    }

    private boolean isNetworkProvider(String provider) {
        return (provider != null ? (provider.equals(LocationManager.NETWORK_PROVIDER)) : false);
    }

    @Override
    public int getTimeLeft() {
        // Outside a game the result is -1. Example: "t" 300 received 42.7 s ago gives 300 - 42 =
        // 258, since integer division truncates; without further updates the value goes below
        // zero.
        return (inGame() ? timeLeft - (int) ((System.currentTimeMillis() - lastGameTimeUpdate) / 1000) : -1);
    }

    @Override
    public int getRevelationInterval() {
        return (inGame() ? this.revelationInterval : -1);
    }

    @Override
    public int getRevelationTimeLeft() {
        // Not adjusted for elapsed time; it is the last value the server sent.
        return this.revelationTimeLeft;
    }

    @Override
    public double getMapOrientation() {
        return this.mapOrientation;
    }

    /**
     *
     * @return all players in a hash map. You should never modify this map
     */
    @Override
    public Map<String, PlayerEntity> getPlayers() {
        // Shallow copy under the lock: the map can be iterated safely, but the PlayerEntity
        // objects are the live ones.
        synchronized (mPlayers) {
            return new HashMap<String, PlayerEntity>(mPlayers);
        }
    }

    /**
     * Draining read: returns each changed id once and empties the list. Example: [a, b, a] returns
     * a and b in HashSet order; a second call before new changes returns an empty list, so only
     * one consumer should poll it.
     */
    @Override
    public List<String> getChangedPlayers() {
        synchronized (changedPlayers) {
            HashSet<String> mergedPlayers = new HashSet<String>();
            mergedPlayers.addAll(changedPlayers);
            List<String> changedPlayers = new ArrayList<String>(mergedPlayers);
            this.changedPlayers.clear();
            return changedPlayers;
        }
    }

    @Override
    public List<String> getChangedShopItems() {
        synchronized (changedShopItems) {
            HashSet<String> mergedShopItems = new HashSet<String>();
            mergedShopItems.addAll(changedShopItems);
            List<String> changedShopItems = new ArrayList<String>(mergedShopItems);
            this.changedShopItems.clear();
            return changedShopItems;
        }
    }

    @Override
    public List<String> getChangedOverlayItems() {
        synchronized (changedOverlayItems) {
            HashSet<String> mergedOverlayItems = new HashSet<String>();
            mergedOverlayItems.addAll(changedOverlayItems);
            List<String> changedOverlayItems = new ArrayList<String>(mergedOverlayItems);
            this.changedOverlayItems.clear();
            return changedOverlayItems;
        }
    }

    @Override
    public List<String> getChangedCommandItems() {
        synchronized (changedCommandItems) {
            HashSet<String> mergedCommandItems = new HashSet<String>();
            mergedCommandItems.addAll(changedCommandItems);
            List<String> changedCommandItems = new ArrayList<String>(mergedCommandItems);
            this.changedCommandItems.clear();
            return changedCommandItems;
        }
    }

    @Override
    public Map<String, ShopItemEntity> getShopItems() {
        synchronized (mShopItems) {
            return new HashMap<String, ShopItemEntity>(mShopItems);
        }
    }

    @Override
    public Map<String, OverlayItemEntity> getOverlays() {
        synchronized (mOverlays) {
            return new HashMap<String, OverlayItemEntity>(mOverlays);
        }

    }

    @Override
    public Map<String, CommandItemEntity> getCommands() {
        synchronized (mCommandItems) {
            return new HashMap<String, CommandItemEntity>(mCommandItems);
        }
    }

    // remote methods

    @Override
    public void buyShopItem(String uniqueId) {
        // Unknown ids do nothing; a known item's use action is sent immediately by waking the
        // loop.
        ShopItemEntity shopItem = mShopItems.get(uniqueId);
        if (shopItem != null) {
            syncEnqueueAndNotify(shopItem.getUseAction());
        }
    }

    @Override
    public void executeCommand(String uniqueId) {
        synchronized (mCommandItems) {
            CommandItemEntity commandItem = mCommandItems.get(uniqueId);
            if (commandItem != null) {
                syncEnqueueAndNotify(commandItem.getUseAction());
            }
        }
    }

    /**
     * Null is ignored. Every call posts EVENT_ACTIVITY_REGISTERED, even for a callback already in
     * the set; in PreInit that event starts initComm, and in other states it resumes from
     * background.
     */
    @Override
    public void registerCallback(IServiceCallback cb) {
        if (cb != null) {
            synchronized (mCallbacks) {
                mCallbacks.add(cb);
                postEvent(EVENT_ACTIVITY_REGISTERED);
            }
        }
    }

    /**
     * Once the set is empty, even after a null or unknown callback,
     * EVENT_LAST_ACTIVITY_DEREGISTERED is posted and cb is kept for onDestroy.
     */
    @Override
    public void unregisterCallback(IServiceCallback cb) {
        synchronized (stateMonitor) {
            SyGoLog.i(TAG, "removing callback");
            synchronized (mCallbacks) {
                if (cb != null) {
                    mCallbacks.remove(cb);
                }
                if (mCallbacks.size() <= 0) {
                    postEvent(EVENT_LAST_ACTIVITY_DEREGISTERED);
                    lastCallback = cb;
                }
            }
        }
    }

    /**
     * Quits the communication thread before setting stopped, stops location updates and posts
     * EVENT_SHUTDOWN. If any step throws, the service stops itself directly.
     */
    private void stop() {
        try {
            SyGoLog.i(TAG, "stop() called");
            teardownThread(this.sygoServerCommHandlerThread);
            stopped = true;
            isRunning = false;
            stopLocationListener();
            postEvent(EVENT_SHUTDOWN);
        } catch (Exception e) {
            SyGoLog.e(TAG, "Service shutdown failed!!", e);
            super.stopSelf();
        }
    }

    /**
     * Interrupt breaks a blocking wait, and quitting the looper ends the thread and discards its
     * queued messages; threads that are not running are left alone.
     */
    private void teardownThread(HandlerThread thread) {
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            thread.getLooper().quit();
        }
    }


    /**
     * Removes the notification, stops the service machinery and detaches this service from the
     * communicator so no further actions are parsed into it.
     */
    @Override
    public void cleanUp() {
        this.removeOngoingNotification();
        this.stop();
        ServerCommunicator comm = getComm();
        if (comm != null) {
            comm.removeObserver(MrXService.this);
        }

    }

    private void callbackSendEvent(int eventId) {
        synchronized (mCallbacks) {
            for (IServiceCallback callback : mCallbacks) {
                callback.sendEvent(eventId);
            }
        }
    }

    /**
     * Runs exit on the old state, then onEnter and action on the new one. action may itself call
     * changeState, as Stopped does, so one call can pass through several states; callbacks hear
     * gameStateChanged from ServiceState.action.
     */
    private void changeState(ServiceState newState) {
        this.mCurrentState.exit();
        this.mCurrentState = newState;
        this.mCurrentState.onEnter();
        this.mCurrentState.action();
    }

    /**
     * Persists a server-supplied password hash into the own configuration; without a "pwd"
     * parameter nothing changes.
     */
    private void updatePassword(Action action) {
        String PasswordHash = action.getParameters().get("pwd");
        if (PasswordHash != null) {
            PlayerConfiguration mPlayerConfiguration = data.getOwnConfiguration();
            mPlayerConfiguration.setPasswordHash(PasswordHash);
            data.update(mPlayerConfiguration);
        }
    }

    private void removeOngoingNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ONGOING_GAME_ID);
    }

    /**
     * Shows a notification the user cannot clear, ONGOING_EVENT plus NO_CLEAR, that reopens
     * InitApplicationActivity as the launcher entry. FLAG_UPDATE_CURRENT refreshes an existing
     * pending intent, and reusing NOTIFICATION_ONGOING_GAME_ID replaces rather than adds a
     * notification and lets removeOngoingNotification cancel it.
     */
    private void enableOngoingNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.ic_launcher,
                getString(R.string.ongoing_notification_hint), System.currentTimeMillis());
        Intent initIntent = new Intent(this, InitApplicationActivity.class);
        initIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        initIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        initIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        initIntent.setAction(Intent.ACTION_MAIN);
        initIntent.putExtra("edu.soldedor.cs.amoga.mrx.android.controller.service.intent_notification", true);

        notification.setLatestEventInfo(this, getString(R.string.ongoing_notification_title),
                getString(R.string.ongoing_notification_description), PendingIntent.getActivity(
                        this, 0, initIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        nm.notify(NOTIFICATION_ONGOING_GAME_ID, notification);
    }



    @Override
    public void requestUserInfos(String email) {
        syncEnqueue(new UpdateAction(email));
    }

    /**
     * Sends the configuration to the server, applies it to the local own player if present, and
     * posts EVENT_USER_DATA_UPDATED, which UpdateUserDetails waits for after the user completes
     * their data.
     */
    @Override
    public void submitChangedUserData(PlayerConfiguration mPlayerConfiguration) {
        // Update Server
        syncEnqueue(new UpdateAction(mPlayerConfiguration));
        // Update lokalen spieler
        PlayerEntity me = getMe();
        if (me != null) {
            me.update(mPlayerConfiguration);
        }
        postEvent(EVENT_USER_DATA_UPDATED);
    }

    /**
     * Codes without a case, such as 105 or 106, fall to default and are logged as their number.
     */
    private static String loockupEventName(int event) {
        switch (event) {
            case EVENT_COMMUNICATION_RESETTED:
                return "EVENT_COMMUNICATION_RESETTED";
            case EVENT_LAST_ACTIVITY_DEREGISTERED:
                return "EVENT_LAST_ACTIVITY_DEREGISTERED";
            case EVENT_ACTIVITY_REGISTERED:
                return "EVENT_ACTIVITY_REGISTERED";
            case EVENT_RETURN_FROM_ACTIVITY:
                return "EVENT_RETURN_FROM_ACTIVITY";
            case EVENT_RECONNECT_SERVICE_DISPATCHER:
                return "EVENT_RECONNECT_SERVICE_DISPATCHER";
            case EVENT_USER_DATA_UPDATED:
                return "EVENT_USER_DATA_UPDATED";
            case EVENT_REQUEST_REGISTER:
                return "EVENT_REQUEST_REGISTER";
            case EVENT_REQUEST_LOGIN:
                return "EVENT_REQUEST_LOGIN";
            case EVENT_NO_SERVER_AVAILABLE:
                return "EVENT_NO_SERVER_AVAILABLE";
            case EVENT_TALKED_TO_SERVER:
                return "EVENT_TALKED_TO_SERVER";
            case EVENT_START:
                return "EVENT_START";
            case EVENT_LOGOUT_PLAYER:
                return "EVENT_LOGOUT_PLAYER";
            case EVENT_SHUTDOWN:
                return "EVENT_SHUTDOWN";
            case EVENT_RECEIVED_FORCE_INIT:
                return "EVENT_RECEIVED_FORCE_INIT";
            case EVENT_RECEIVED_FORCE_MAP:
                return "EVENT_RECEIVED_FORCE_MAP";
            case EVENT_RECEIVED_FORCE_LOGIN:
                return "EVENT_RECEIVED_FORCE_LOGIN";
            case EVENT_RECEIVED_FORCE_RESTART:
                return "EVENT_RECEIVED_FORCE_RESTART";
            default:
                return Integer.toString(event);
        }
    }

    @Override
    public void makeVisible(int timeSeconds, int distanceMeters) {
        // hand action to serverComm
        Action action = new Action("u");
        Map<String, String> params = action.getParameters();
        // The distance and duration are sent as one "d" value, distance first: 500 m for 60 s
        // becomes "500,60".
        params.put("d", distanceMeters + "," + timeSeconds);
        this.syncEnqueueAndNotify(action);
    }

    @Override
    public void searchForNearPlayers() {
        // hand action to serverComm
        Action action = new Action("u");
        // Asks the server for nearby players; those returned with a distance of 0 or more are
        // collected into discoveredPlayers on the next parse pass.
        action.getParameters().put("rd", "?");
        this.syncEnqueueAndNotify(action);
    }

    // nearby users feature

    private ArrayList<PlayerEntity> discoveredPlayers = new ArrayList<PlayerEntity>();

    @Override
    public ArrayList<PlayerEntity> getDiscoveredPlayers() {
        synchronized (discoveredPlayers) {
            ArrayList<PlayerEntity> discovered = new ArrayList<PlayerEntity>();
            discovered.addAll(discoveredPlayers);
            return discovered;
        }
    }

    // Login and Registration

    @Override
    public void registerPlayer(String email) {
        data.removeLoginData();
        PlayerConfiguration config = data.getOwnConfiguration();
        config.setEmail(email);
        PersistedData.getInstance().update(config);
        this.postEvent(EVENT_REQUEST_REGISTER);
    }

    /**
     * Same as registerPlayer but also stores the password hash and posts EVENT_REQUEST_LOGIN.
     */
    @Override
    public void loginPlayer(String eMail, String pwHash) {
        data.removeLoginData();
        PlayerConfiguration config = data.getOwnConfiguration();
        config.setEmail(eMail);
        config.setPasswordHash(pwHash);
        PersistedData.getInstance().update(config);
        this.postEvent(EVENT_REQUEST_LOGIN);
    }

    // connection loss

    private void informUserAboutConnectionProblem() {
        // Nothing happens until failures reach the retry limit. In PreInit a non-cancelable dialog
        // offers only OK, which aborts and shuts down; in later states except ShuttingDown and
        // Stopped a warning is shown once per outage.
        if (connectionFailure()) {
            if (mCurrentState instanceof PreInit) {
                Map<String, Runnable> buttonRunnables = new LinkedHashMap<String, Runnable>();
                buttonRunnables.put(getString(R.string.Ok), new Runnable() {
                    @Override
                    public void run() {
                        callbackSendEvent(InitApplicationActivity.EVENT_USER_ABORT);
                        postEvent(EVENT_SHUTDOWN);
                    }
                });
                DialogContainer connectionProblemDialog = new DialogContainer(getString(R.string.Warning),
                        getString(R.string.ServerNotResponding), buttonRunnables);
                connectionProblemDialog.setCancelable(false);
                BackgroundDialogStarter.getInstance().displayDialog(connectionProblemDialog);
            } else if (!(mCurrentState instanceof ShuttingDown) && !(mCurrentState instanceof Stopped)) {
                if (!failureMessageShown)
                    showConnectionWarning();
            }
        }
    }

    private void informObserversAboutConnectionFailure() {
        synchronized (mCallbacks) {
            for (IServiceCallback callbacks : mCallbacks) {
                callbacks.onServerConnectionLost();
            }
        }
    }

    private void informObserversAboutConnectionReEstablished() {
        synchronized (mCallbacks) {
            for (IServiceCallback callbacks : mCallbacks) {
                callbacks.onServerConnectionReEstablished();
            }
        }
    }

    /**
     * @return true, if the communication with the server failed 10 consequtive times.
     */
    private boolean connectionFailure() {
        return serverConnFailed >= TIMES_TO_TRY_RECONNECT_AFETER_SERVER_ERROR;
    }

    /**
     * @return true, if the communication with the server failed at least one times.
     */
    @Override
    public boolean isConnectionProblem() {
        return serverConnFailed > 0;
    }

    /**
     * The text depends on whether a game is running, and failureMessageShown is set so the warning
     * is not repeated.
     */
    private void showConnectionWarning() {
        if (isConnectionProblem()) {
            failureMessageShown = true;
            if (mCurrentState instanceof InGame) {
                BackgroundDialogStarter.getInstance().displayDialog(
                        new DialogContainer(getString(R.string.Warning),
                                getString(R.string.NoInternetDuringGame)));
            } else {
                BackgroundDialogStarter.getInstance().displayDialog(
                        new DialogContainer(getString(R.string.Warning),
                                getString(R.string.InternetConnectionDown)));
            }
        }
    }

    /**
     * The GPS flag is ignored; a true connection flag stops the service from showing its own
     * connection warning until communication succeeds again.
     */
    @Override
    public void setWarningsShown(boolean gpsWarning, boolean connectionWarning) {
        if (connectionWarning) {
            failureMessageShown = true;
        }
    }

    private void informObserversAboutGpsUnavailable() {
        synchronized (mCallbacks) {
            for (IServiceCallback callbacks : mCallbacks) {
                callbacks.onGpsUnavailable();
            }
        }
    }

    private void informObserversAboutGpsAvailable() {
        synchronized (mCallbacks) {
            for (IServiceCallback callbacks : mCallbacks) {
                callbacks.onGpsAvailable();
            }
        }
    }

    @Override
    public String getStatusMessage() {
        return this.statusMessage;
    }

    /**
     * Stores a localized status text and tells callbacks to refresh it via EVENT_UPDATE_STATUS.
     */
    private void updateStatus(int msg) {
        statusMessage = getString(msg);
        this.callbackSendEvent(InitApplicationActivity.EVENT_UPDATE_STATUS);
    }

    // /////////////////////////////////////////////////////////////////
    // State Machine of Service //
    // /////////////////////////////////////////////////////////////////

    @Override
    public void loginTmpPlayer() {
        this.postEvent(EVENT_LOGIN_TMP_PLAYER);
    }

    /**
     * Removes every player through removePlayer so each id is reported as changed, clears login
     * data, sends a goodbye action and wakes the loop, then posts EVENT_LOGOUT_PLAYER.
     */
    @Override
    public void logoutPlayer() {
        this.stopLocationListener();
        for (PlayerEntity p : getPlayers().values()) {
            this.removePlayer(p.getId());
        }
        this.data.removeLoginData();
        this.syncEnqueueAndNotify(new GoodbyeAction(false));
        this.postEvent(EVENT_LOGOUT_PLAYER);
    }

    /**
     * Prefers a high-fidelity position and falls back to any fresh one. The own configuration is
     * inserted at index 0 of the player list. True only means the start action was enqueued, not
     * that the server accepted it.
     */
    @Override
    public boolean startGame() {
        boolean actionSend = false;
        SyGoLocation location = getHighFidelityLocation();
        if (location == null) {
            location = getAnyFidelityLocation();
        }
        if (location != null) {
            ArrayList<PlayerConfiguration> players = data.getPlayerList();
            if (players != null) {
                players.add(0, data.getOwnConfiguration());
                this.syncEnqueueAndNotify(new StartGameAction(players, data.getGameSettings(),
                        location));
                actionSend = true;
            } else {
                SyGoLog.w(TAG, "StartGame called but there are no (null) other players available!");
            }
        } else {
            SyGoLog.w(TAG, "StartGame called but there is no (null) position available!");
        }
        return actionSend;

    }

    /**
     * The current state decides what this means: LoginDecision retries its login, Init shows game
     * setup again and InGame shows the map again.
     */
    @Override
    public void reconnectToService() {
        postEvent(EVENT_RECONNECT_SERVICE_DISPATCHER);
    }

    @Override
    public void retunedFromActivity() {
        this.postEvent(EVENT_RETURN_FROM_ACTIVITY);
    }


    private class MHashMap extends HashMap<String, Long> {

        private static final long serialVersionUID = 1L;

        /**
         * Removes all entries whose sequence number is lower than the given one.
         */
        public void removeToNumber(Long number) {
            // Keys are copied first because removing from the map while iterating its key set
            // would throw ConcurrentModificationException.
            List<String> del = new ArrayList<String>();
            del.addAll(this.keySet());
            for (String id : del) {
                if (this.get(id) < number) {
                    this.remove(id);
                }
            }
        }

    }

    /**
     * One round trip: enqueue the position, talk to the server, then post EVENT_TALKED_TO_SERVER
     * to reset failure counters. Flag flushing is posted to the worker thread, so callbacks get
     * updateFlags after enqueue runnables already queued there. A connection failure posts
     * EVENT_NO_SERVER_AVAILABLE instead.
     */
    private void communicateWithServer() {
        try {
            ServerCommunicator comm = getComm();
            if (comm == null) {
                SyGoLog.w(TAG, "communicateWithServer() stopped: ServerCommunication is already aborted.");
            } else {
                this.addUpdateAction();
                comm.talkToServer();
                postEvent(EVENT_TALKED_TO_SERVER);
                this.serviceWorkHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (updateFlags != 0) {
                            notifyObserversAboutStateChange();
                        }
                    }
                });

            }
        } catch (ServerConnectionFailedException e1) {
            postEvent(EVENT_NO_SERVER_AVAILABLE);
        }
    }

    /**
     * Lets bound clients in this package reach the service through the IMrXService interface.
     */
    public class LocalBinder extends Binder {
        IMrXService getService() {
            return MrXService.this;
        }
    }

    /**
     * Base for every state. Its event method holds the transitions shared by all states;
     * subclasses either call it first and add cases, or handle some events themselves and defer
     * the rest in their default branch.
     */
    public abstract class ServiceState extends AbstractState {

        @Override
        public void onEnter() {
            super.onEnter();
            SyGoLog.v(TAG, "serviceSTD - " + this.getClass().getSimpleName() + " is performing onEnter()");
        }

        /**
         * Runs on every transition via changeState and tells each callback the new state.
         */
        @Override
        public void action() {
            super.action();
            SyGoLog.i(TAG, "serviceSTD - State changed to " + this.getClass().getSimpleName());
            synchronized (mCallbacks) {
                for (IServiceCallback callback : mCallbacks) {
                    callback.gameStateChanged(this);
                }
            }
            SyGoLog.v(TAG, "serviceSTD - " + this.getClass().getSimpleName() + " is performing action()");

        }

        @Override
        public void event(int event) {
            super.event(event);
            SyGoLog.v(TAG, "serviceSTD - " + this.getClass().getSimpleName() + " is processing event " + MrXService.loockupEventName(event));
            switch (event) {
                case EVENT_SHUTDOWN:
                    MrXService.this.changeState(new Stopped());
                    break;
                case EVENT_RECEIVED_FORCE_DECISION:
                    MrXService.this.changeState(new LoginDecision(LoginDecision.DECISION));
                    break;
                case EVENT_RECEIVED_FORCE_LOGIN:
                    MrXService.this.stopLocationListener();
                    MrXService.this.stopServerCommunication();
                    MrXService.this.changeState(new LoginDecision(LoginDecision.LOGIN));
                    break;
                case EVENT_RECEIVED_FORCE_REGISTER:
                    MrXService.this.changeState(new LoginDecision(LoginDecision.REGISTER));
                    break;
                case EVENT_RECEIVED_FORCE_INIT:
                    MrXService.this.changeState(new Init());
                    break;
                case EVENT_RECEIVED_FORCE_MAP:
                    MrXService.this.changeState(new InGame());
                    break;
                // Resets game data and returns to PreInit, then queues EVENT_START behind the
                // current event so PreInit reconnects through initComm.
                case EVENT_RECEIVED_FORCE_RESTART:
                    MrXService.this.stopServerCommunication();
                    MrXService.this.stopLocationListener();
                    MrXService.this.initGameStateVariables();
                    MrXService.this.changeState(new PreInit());
                    MrXService.this.postEvent(EVENT_START);
                    break;
                // Here only the background flag is set; LoginDecision and Stopped add a move to
                // ShuttingDown for this event.
                case EVENT_LAST_ACTIVITY_DEREGISTERED:
                    SyGoLog.i(TAG, "Going to background");
                    MrXService.this.inBackground = true;
                    break;
                // Returning from the background may clear the blind status if clearBlindOnRestart
                // was set; the flag change reaches callbacks with the next flag flush.
                case EVENT_ACTIVITY_REGISTERED:
                    if (MrXService.this.inBackground) {
                        SyGoLog.i(TAG, "Resumimg from background");
                        MrXService.this.inBackground = false;
                        if (MrXService.this.clearBlindOnRestart) {
                            MrXService.this.blindStatus = null;
                            MrXService.this.clearBlindOnRestart = false;
                            MrXService.this.updateFlags |= IServiceCallback.BLIND_STATUS_CHANGED;
                        }
                    }
                    break;
                // Counts the failure, lets informUserAboutConnectionProblem decide whether to show
                // a dialog, and always tells callbacks the connection is lost.
                case EVENT_NO_SERVER_AVAILABLE:
                    MrXService.this.serverConnFailed++;
                    SyGoLog.w(TAG, "Server communication failed " + MrXService.this.serverConnFailed + " times");
                    MrXService.this.informUserAboutConnectionProblem();
                    MrXService.this.informObserversAboutConnectionFailure();
                    break;
                // Callbacks are told the connection is back after every successful round trip, not
                // only after a failure.
                case EVENT_TALKED_TO_SERVER:
                    informObserversAboutConnectionReEstablished();
                    MrXService.this.serverConnFailed = 0;
                    MrXService.this.failureMessageShown = false;
                    break;
                case EVENT_LOGOUT_PLAYER:
                    PersistedData.getInstance().removeLoginData();
                    MrXService.this.stopLocationListener();
                    MrXService.this.changeState(new LoginDecision(LoginDecision.DECISION));
                    break;
            }
        }

        @Override
        public void exit() {
            SyGoLog.v(TAG, "serviceSTD - " + this.getClass().getSimpleName() + " is processing exit()");

            super.exit();
        }
    }

    /**
     * Initial state: entering it does nothing, and the first registered callback or EVENT_START
     * starts initComm on the worker thread. The base handler runs first for each event, so a
     * failure is counted before a retry is considered.
     */
    public class PreInit extends ServiceState {
        @Override
        public void onEnter() {
            super.onEnter();
        }

        @Override
        public void action() {

        }

        @Override
        public void event(int event) {
            super.event(event);
            switch (event) {
                case EVENT_START:
                case EVENT_ACTIVITY_REGISTERED:
                    MrXService.this.serviceWorkHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MrXService.this.initComm();
                        }
                    });
                    break;
                case EVENT_COMMUNICATION_RESETTED:
                    changeState(new LoginDecision(LoginDecision.AUTO_LOGIN));
                    break;
                case EVENT_NO_SERVER_AVAILABLE:
                    // Retries initComm after CONECTION_ERROR_RETRY_DELAY ms until the failure
                    // count reaches the limit; at that point the base handler has already shown
                    // the abort dialog.
                    if (!MrXService.this.connectionFailure())
                        MrXService.this.serviceWorkHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MrXService.this.initComm();
                            }
                        }, CONECTION_ERROR_RETRY_DELAY);
                    break;
            }
        }
    }

    /**
     * Login phase. The int sub-state chooses whether to log in automatically or which screen to
     * ask the activity for: decision, login or register.
     */
    public class LoginDecision extends ServiceState {
        /**
         * AutoLogin
         */
        public static final int AUTO_LOGIN = 0;
        /**
         * Decision
         */
        public static final int DECISION = 1;

        public static final int LOGIN = 2;
        public static final int REGISTER = 3;
        public static final int TMP_LOGIN = 4;



        private int state;
        private String lastEMail = null;

        public LoginDecision(int state) {
            super();
            this.state = state;
        }

        /**
         * Communication and location updates are stopped and the communicator reset on every
         * entry, so a new login starts from a clean connection; a reset failure posts
         * EVENT_NO_SERVER_AVAILABLE.
         */
        @Override
        public void onEnter() {
            super.onEnter();
            MrXService.this.stopServerCommunication();
            MrXService.this.stopLocationListener();
            try {
                ServerCommunicator comm = getComm();
                if (comm == null) {
                    SyGoLog.w(TAG, "LoginDecision stopped: ServerCommunication is already aborted.");
                } else {
                    comm.resetCommunication();
                }
            } catch (ServerConnectionFailedException e) {
                postEvent(EVENT_NO_SERVER_AVAILABLE);
            }
        }

        /**
         * With stored email and password, sends a hello action and starts communication; otherwise
         * remembers the last email and asks for the decision screen. Both paths set the sub-state
         * to DECISION.
         */
        private void loginOrRegister() {
            PlayerConfiguration mPlayerConfiguration = MrXService.this.data.getOwnConfiguration();
            if (mPlayerConfiguration != null && mPlayerConfiguration.isEmailAndPasswordSet()) {
                long cacheClear = PersistedData.getInstance().getLastMapCacheClear();
                MrXService.this.syncEnqueueAndNotify(new HelloAction(mPlayerConfiguration
                        .getEmail(), mPlayerConfiguration.getPasswordHash(),
                        MrXApplication.getInternalVersion(), Utils.getLanguage(), cacheClear));
                MrXService.this.startServerCommunication();
                state = DECISION;
            } else {
                state = DECISION;
                lastEMail = MrXService.this.data.getLastUserEMail();
                sendUIToActivity();
            }
        }

        /**
         * AUTO_LOGIN tries stored credentials; every other sub-state goes straight to showing its
         * screen.
         */
        @Override
        public void action() {
            super.action();
            if (state == AUTO_LOGIN) {
                loginOrRegister();
            } else {
                sendUIToActivity();
            }
        }

        private void sendUIToActivity() {
            switch (state) {
                case DECISION:
                    callbackSendEvent(InitApplicationActivity.EVENT_SHOW_LOGIN_DECISION);
                    break;
                case LOGIN:
                    callbackSendEvent(InitApplicationActivity.EVENT_SHOW_LOGIN);
                    break;
                case REGISTER:
                    callbackSendEvent(InitApplicationActivity.EVENT_SHOW_REGISTER);
                    break;
                default:
                    callbackSendEvent(InitApplicationActivity.EVENT_SHOW_LOGIN_DECISION);
                    break;
            }
        }

        /**
         * The cases here replace the base handling for those events; only the default branch
         * reaches the shared ServiceState transitions.
         */
        @Override
        public void event(int event) {
            switch (event) {
                case EVENT_REQUEST_REGISTER:
                    this.state = REGISTER;
                    doLoginOrRegister();
                    break;
                case EVENT_REQUEST_LOGIN:
                    this.state = LOGIN;
                    doLoginOrRegister();
                    break;
                // A temporary player gets a generated email and a hello action without a password,
                // and communication starts at once.
                case EVENT_LOGIN_TMP_PLAYER:
                    SyGoLog.i(TAG, "New Player tries to log in. Clearing persisted settings and player list.");
                    this.state = TMP_LOGIN;
                    long cacheClear = PersistedData.getInstance().getLastMapCacheClear();
                    PlayerConfiguration oldMe = MrXService.this.data.getOwnConfiguration();
                    if (oldMe == null) {
                        oldMe = new PlayerConfiguration();
                    }
                    String randomMail = Utils.getRandomMail();
                    oldMe.setEmail(randomMail);
                    MrXService.this.data.update(oldMe);
                    Action hello = new HelloAction(randomMail, MrXApplication.getInternalVersion(), Utils.getLanguage(), cacheClear);
                    MrXService.this.syncEnqueueAndNotify(hello);
                    MrXService.this.startServerCommunication();
                    break;
                case EVENT_RECONNECT_SERVICE_DISPATCHER:
                    loginOrRegister();
                    break;
                // The server accepted the hello. After LOGIN the own data is fetched from the
                // server first; otherwise local data is used. An automatic login has already set
                // the sub-state to DECISION in loginOrRegister, so it takes the local-data path.
                case EVENT_RECEIVED_FORCE_INIT:
                    if (this.state == LOGIN || this.state == AUTO_LOGIN) {
                        MrXService.this.changeState(new UpdateUserDetails(true));
                    } else {
                        MrXService.this.changeState(new UpdateUserDetails(false));
                    }

                    break;
                case EVENT_RECEIVED_FORCE_LOGIN:
                    returnToLogin();
                    break;
                case EVENT_LAST_ACTIVITY_DEREGISTERED:
                    changeState(new ShuttingDown());
                    break;
                // Here a server failure is shown as a message and ends in a user abort; the base
                // counting and retry logic is not used.
                case EVENT_NO_SERVER_AVAILABLE:
                    UIUtils.showOkMessage(MrXService.this, getString(R.string.ServerNotResponding), null);
                    MrXService.this.callbackSendEvent(InitApplicationActivity.EVENT_USER_ABORT);
                    break;
                default:
                    super.event(event);
                    break;
            }
        }

        /**
         * The configuration's email must be set, since equalsIgnoreCase is called on it. The hello
         * carries the stored password hash, so register and login share this code.
         */
        private void doLoginOrRegister() {
            PlayerConfiguration configuration = MrXService.this.data.getOwnConfiguration();
            if (!configuration.getEmail().equalsIgnoreCase(lastEMail)) {
                SyGoLog.i(TAG, "New Player tries to log in. Clearing persisted settings and player list.");
                lastEMail = configuration.getEmail();
            }
            long cacheClear = PersistedData.getInstance().getLastMapCacheClear();
            HelloAction action = new HelloAction(configuration.getEmail(),
                    configuration.getPasswordHash(), MrXApplication.getInternalVersion(),
                    Utils.getLanguage(), cacheClear);
            MrXService.this.startServerCommunication();
            MrXService.this.syncEnqueueAndNotify(action);
        }

        /**
         * Keeps the current email as the last user email before asking the activity for the login
         * screen.
         */
        private void returnToLogin() {
            if (data.getOwnConfiguration() != null) {
                MrXService.this.data.setLastUserEMail(data.getOwnConfiguration().getEmail());
            }
            MrXService.this.callbackSendEvent(InitApplicationActivity.EVENT_SHOW_LOGIN);
        }

    }

    /**
     * Collects the own player's name and phone, either from the server or from the user, before
     * entering Init.
     */
    public class UpdateUserDetails extends ServiceState {

        private final boolean requestUserDataFromServerFirst;

        public UpdateUserDetails(boolean requestUserDataFromServerFirst) {
            super();
            this.requestUserDataFromServerFirst = requestUserDataFromServerFirst;
        }

        /**
         * Starts communication. When fetching from the server, sends the login challenge and waits
         * for EVENT_RECEIVED_CHANGED_USER_DATA. Otherwise an empty name asks the user to complete
         * their data and waits for EVENT_USER_DATA_UPDATED; a present name is submitted and Init
         * entered at once.
         */
        @Override
        public void action() {
            super.action();
            MrXService.this.startServerCommunication();
            PlayerConfiguration mPlayerConfiguration = MrXService.this.data.getOwnConfiguration();
            if (requestUserDataFromServerFirst) {
                MrXService.this.syncEnqueueAndNotify(new UpdateAction(mPlayerConfiguration.getChallenge()));
                updateStatus(R.string.init_application_FetchingUserData);
            } else {
                String name = mPlayerConfiguration.getName();
                if (name == null || name.equals("")) {
                    callbackSendEvent(InitApplicationActivity.EVENT_SHOW_COMPLETE_USER_DATA);
                } else {
                    submitChangedUserData(mPlayerConfiguration);
                    switchToNextState();
                }
            }
        }

        @Override
        public void event(int event) {
            switch (event) {
                case EVENT_USER_DATA_UPDATED:
                    // Only relevant on the local-data path; when waiting for the server, the
                    // user-data event is ignored here.
                    if (!requestUserDataFromServerFirst)
                        switchToNextState();
                    break;
                case EVENT_RECEIVED_CHANGED_USER_DATA:
                    // getMe is read again on the state thread and must be non-null; the event
                    // comes from updateUserDetailsIfMe, which posts it for the own player.
                    PlayerEntity me = getMe();
                    PlayerConfiguration newMe = new PlayerConfiguration();
                    // Only name and phone are copied into a new configuration before it is
                    // persisted.
                    newMe.setName(me.getName());
                    newMe.setPhone(me.getPhone());
                    PersistedData.getInstance().update(newMe);
                    updateStatus(R.string.init_application_init);
                    switchToNextState();
                    break;
                default:
                    super.event(event);
                    break;
            }
        }

        private void switchToNextState() {
            changeState(new Init());
        }
    }

    /**
     * Game setup phase: asks the activity to show game setup and keeps communication running so
     * the server can switch to the map.
     */
    public class Init extends ServiceState {

        private PlayerConfiguration oldPlayerConfiguration;

        public Init() {
            super();
        }

        @Override
        public void action() {
            super.action();
            this.oldPlayerConfiguration = MrXService.this.data.getOwnConfiguration();
            MrXService.this.callbackSendEvent(InitApplicationActivity.EVENT_SHOW_GAME_SETUP);
            MrXService.this.startServerCommunication();
        }

        @Override
        public void event(int event) {
            // stateMonitor is already held by postEvent's runnable; Java monitors are reentrant,
            // so taking it again does not block.
            synchronized (stateMonitor) {
                super.event(event);
                switch (event) {
                    case EVENT_RECONNECT_SERVICE_DISPATCHER:
                        this.oldPlayerConfiguration = MrXService.this.data.getOwnConfiguration();
                        MrXService.this.callbackSendEvent(InitApplicationActivity.EVENT_SHOW_GAME_SETUP);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Sets inGame and shows the map; exit clears inGame, so inGame() reports false outside this
     * state.
     */
    public class InGame extends ServiceState {

        public InGame() {
            super();
        }

        @Override
        public void onEnter() {
            super.onEnter();
        }

        @Override
        public void action() {
            super.action();
            MrXService.this.inGame = true;
            MrXService.this.callbackSendEvent(InitApplicationActivity.EVENT_SHOW_MAP);
        }

        @Override
        public void event(int event) {
            synchronized (stateMonitor) {
                super.event(event);
                switch (event) {
                    case EVENT_RECONNECT_SERVICE_DISPATCHER:
                        MrXService.this.callbackSendEvent(InitApplicationActivity.EVENT_SHOW_MAP);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void exit() {
            super.exit();
            MrXService.this.inGame = false;
        }
    }

    /**
     * Ends the communication loop by setting stopped. If no activity is registered any more it
     * moves straight to ShuttingDown; otherwise it waits for the last one to unregister.
     */
    public class Stopped extends ServiceState {

        public Stopped() {
            super();
        }

        @Override
        public void onEnter() {
            super.onEnter();
        }

        @Override
        public void action() {
            super.action();
            MrXService.this.stopped = true;
            if (MrXService.this.inBackground) {
                changeState(new ShuttingDown());
            }
        }

        @Override
        public void event(int event) {
            synchronized (stateMonitor) {
                super.event(event);
                switch (event) {
                    case EVENT_LAST_ACTIVITY_DEREGISTERED:
                        changeState(new ShuttingDown());
                        break;
                }
            }
        }

    }

    /**
     * Final state: sends pending flags to callbacks, then on the worker thread detaches from the
     * communicator and posts stop(), which runs after anything already queued there. stop() posts
     * EVENT_SHUTDOWN, which this state answers with stopSelf.
     */
    public class ShuttingDown extends ServiceState {

        public ShuttingDown() {
            super();
        }

        @Override
        public void onEnter() {
            super.onEnter();
        }

        @Override
        public void action() {
            super.action();
            notifyObserversAboutStateChange();
            MrXService.this.stopped = true;
            MrXService.this.inGame = false;
            MrXService.this.serviceWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    ServerCommunicator comm = getComm();
                    if (comm != null) {
                        comm.removeObserver(MrXService.this);
                    }
                    if (MrXService.this.serviceWorkerThread.isAlive()) {
                        serviceWorkHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MrXService.this.stop();
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void event(int event) {
            switch (event) {
                // Replaces the base move to Stopped: once shutting down, EVENT_SHUTDOWN ends the
                // service itself.
                case EVENT_SHUTDOWN:
                    stopSelf();
                    break;
                default:
                    super.event(event);
                    break;
            }
        }

    }

}
