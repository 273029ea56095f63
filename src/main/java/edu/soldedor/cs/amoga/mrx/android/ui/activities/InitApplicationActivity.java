package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import edu.soldedor.cs.amoga.mrx.android.Constants;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.RequestsAndResults;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ServerCommunicator;
import edu.soldedor.cs.amoga.mrx.android.controller.service.AbstractState;
import edu.soldedor.cs.amoga.mrx.android.controller.service.DefaultServiceCallback;
import edu.soldedor.cs.amoga.mrx.android.controller.service.IMrXService;
import edu.soldedor.cs.amoga.mrx.android.controller.service.IServiceHandler;
import edu.soldedor.cs.amoga.mrx.android.controller.service.MrXService;
import edu.soldedor.cs.amoga.mrx.android.controller.service.ServerConnectionFailedException;
import edu.soldedor.cs.amoga.mrx.android.controller.service.ServiceHandlerFactory;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.actions.GoodbyeAction;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityRegistry;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.ColorMapper;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.UIUtils;

import java.util.ArrayList;

/**
 * Entry point to whole application. Task of this application is to load the necessary ressources,
 * start up the service and display the initial selection dialog to the user.
 * 
 */
public class InitApplicationActivity extends MrXActivity implements RequestsAndResults, Constants {

    /* 
     *  ---- Details for developers : ----
     * 
     * This activity is the root of the whole application. Task is to start/bind the game service.
     * 
     * Once this activity is started a new worker thread is created to do all the initialization
     * stuff. This thread then goes through several states.
     * 
     * The Finit State Machine maintains 3 important methods:
     * - onEnter() : gets run from the thread executing the FSM right after the FSM entered this 
     *      state.
     * - action() : After onEnter() is run, the FSM runs the action method. This is the place 
     *      where some action should be taken, like starting the service.
     * - event(...) : At this point events from the service or UI may be received. Events may be 
     *                external (e.g. button clicks) or internal. Internal events should always    
     *                have an id <100.
     */

    // ---- Constants Start ----
    // Numbers range: 0-99
    // Internal events
    /** The Activity was resumed and is visible to the user. */
    public static final int EVENT_DISPLAYED_ACTIVITY = 0;
    /** Own user data was provided. */
    public static final int EVENT_OWN_DATA_SET = 1;
    /**
     * An Event, which should be fired by another thread, when the service is initialized and ready
     */
    public static final int EVENT_SERVICE_READY = 2;
    /** Shows the submit user data activity */
    public static final int EVENT_SUBMIT_DATA = 3;
    /** The user aborted, close the app */
    public static final int EVENT_USER_ABORT = 4;
    /** The service was destroyed, close the app */
    public static final int EVENT_SERVICE_DESTROYED = 5;
    /** The user accepted the EULA and the ActivityThread was notified */
    public static final int EVENT_DISPLAYED_AND_AGREED_TO_EULA = 6;
    /** Status of the service has changed. Update the status text */
    public static final int EVENT_UPDATE_STATUS = 7;

    // Numbers rage: 100-999
    // Events that only come from the UI
    /** Shows the decision to Login or Register */
    public static final int EVENT_SHOW_LOGIN_DECISION = 100;
    /** Shows the register activity */
    public static final int EVENT_SHOW_REGISTER = 101;
    /** Shows the login activity */
    public static final int EVENT_SHOW_LOGIN = 102;
    /** (Re-)Opens the activity where the User can enter her name and phone number */
    public static final int EVENT_SHOW_COMPLETE_USER_DATA = 103;
    /** (Re-)Opens the game setup (send signals) */
    public static final int EVENT_SHOW_GAME_SETUP = 104;
    /** (Re-)Opens the map */
    public static final int EVENT_SHOW_MAP = 105;



    // ---- Constants Stop ----

    /** Used to identify this class in Logging. */
    private static final String mName = "MrX " + InitApplicationActivity.class.getSimpleName();

    // ---- fields ----
    /** State machine is running on this thread */
    private HandlerThread stateThread;
    /** Handler for state thread */
    private Handler stateHandler;
    /** Current state of the activity state machine */
    private AbstractState currentState;
    /**
     * Defines whether the resources loaders were already called. Used to not trigger them twice
     */
    private boolean infrastructurLoaded;
    private IServiceHandler handler;

    /** Monitor for synchronizing state machine */
    private Object stateMonitor = new Object();

    private DefaultServiceCallback serviceCallback = new DefaultServiceCallback() {
        @Override
        public void onConnectedToService() {
            super.onConnectedToService();
            SyGoLog.v(mName, "Connected to service");
            postEvent(InitApplicationActivity.EVENT_SERVICE_READY);
        }

        @Override
        public void gameStateChanged(MrXService.ServiceState newState) {
            // A shutting-down service ends startup with an error message. The activity finishes
            // only after the user confirms it.
            if (newState instanceof MrXService.ShuttingDown) {
                UIUtils.showOkMessage(
                        InitApplicationActivity.this,
                        getResources().getString(R.string.init_error_occured),
                        new Runnable() {
                            @Override
                            public void run() {
                                finish();

                            }
                        });
            }
        }

        @Override
        public void onServiceShutdownComplete() {
            postEvent(InitApplicationActivity.EVENT_SERVICE_DESTROYED);
        }

        @Override
        public void sendEvent(int eventCode) {
            // Service-side codes, such as the show-activity events from 100 up, reach the current
            // state through the state thread in the same way as internal events.
            postEvent(eventCode);
        }
    };
    // ---- GUI variables####

    private TextView stateText;

    // ---- Other variables ----
    /**
     * Set to true if the just started startup is aborted. This will change the default close
     * behavior (storing data) to a behavior where the program execution will stop.
     */
    private boolean abborting = false;

    private boolean startWithRunningService;


    // ---- Constructors ----
    /**
     * Instantiates a new init application activity.
     */
    public InitApplicationActivity() {
        // The service handler and the first state are created with the activity, so an event
        // arriving before the state thread exists still finds a state.
        handler = ServiceHandlerFactory.createNewInstance(this, this.serviceCallback);
        currentState = new Init();
        infrastructurLoaded = false;
    }

    // ---- State managing methods ----
    // ---- Important: Logic is only in this section ----

    /**
     * The Class InitAppState provides standard implementations for methods each
     * InitAppActivityState should implement.
     */
    private class InitAppState extends AbstractState {

        @Override
        public void onEnter() {
            SyGoLog.i(InitApplicationActivity.mName, "State changed to " + this.getClass().getSimpleName());
        }

        @Override
        public void action() {
            super.action();
        }

        /**
         * These shared events apply to every state. Each subclass calls this before handling its
         * own events.
         */
        @Override
        public void event(int eventCode) {
            switch (eventCode) {
                case EVENT_USER_ABORT:
                case EVENT_SERVICE_DESTROYED:
                    abortApplication();
                    break;
                case EVENT_UPDATE_STATUS:
                    setStatusText(getService().getStatusMessage());
                    break;
                default:
            }
        }

    }

    /**
     * The Class Init provides a pseudo state that displays the EULA agreement if it was not
     * already agreed to.
     */
    private class Init extends InitAppState {

        @Override
        public void onEnter() {
            super.onEnter();
        }

        @Override
        public void action() {
            super.action();

            // Without a pending EULA nothing happens here. Startup then continues when onResume
            // posts the display event.
            if (PersistedData.getInstance().isShowEula()) {
                openEula();
                // Wait for a yes here
            }
        }

        @Override
        public void event(int eventCode) {
            synchronized (stateMonitor) {
                super.event(eventCode);
                SyGoLog.v(mName, this.getClass().getSimpleName() + " is processing event "
                        + loockupEventName(eventCode));
                setStatusText(getString(R.string.init_application_init));

                if (eventCode == EVENT_DISPLAYED_ACTIVITY) {
                    // No EULA
                    if (!PersistedData.getInstance().isShowEula()) {
                        continueStartup();
                    }
                } else if (eventCode == EVENT_DISPLAYED_AND_AGREED_TO_EULA) {
                    continueStartup();
                }
            }
        }

        /**
         * Continue the normal startup (after a potential EULA was performed)
         */
        private void continueStartup() {
            // The EULA flag is cleared before the state changes, so the agreement is asked for
            // only once.
            PersistedData.getInstance().setShowEula(false);
            // Jump to pseudo State that will decide which startup process to follow
            if (startWithRunningService) {
                changeState(new ServicePresentOnStart());
            } else {
                changeState(new ServiceDispatcher());
            }
        }

    }

    /**
     * The Class ServicePresentOnStart checks what the role of the activity is after the startup
     * process. It reconnects to a running game or shuts down the service otherwise.
     */
    private class ServicePresentOnStart extends InitAppState {

        @Override
        public void onEnter() {
            super.onEnter();
            finishPendingRequestedActivities();

            setStatusText(getString(R.string.init_application_service_present));
        }

        @Override
        public void action() {
            super.action();
            SyGoLog.v(mName, this.getClass().getSimpleName() + " is performing its action");
            startService();
        }

        @Override
        public void event(int eventCode) {
            synchronized (stateMonitor) {
                super.event(eventCode);
                SyGoLog.v(mName, this.getClass().getSimpleName() + " is processing event " + eventCode);

                if (eventCode == EVENT_SERVICE_READY) {
                    // Check what we have to do
                    AbstractState serviceState = handler.getService().getState();
                    // Only a service that is already in a game is reused. In any other state the
                    // whole application, service included, is shut down.
                    if (serviceState instanceof MrXService.InGame) {
                        // Just reopen the map
                        changeState(new ServiceDispatcher());
                        getService().reconnectToService();
                    } else {
                        // Something went wrong in the service. Stop all and
                        // finish
                        SyGoLog.i(mName, "Service was present on start in unclear state, shutting down service");
                        abortApplication();
                    }
                }

            }
        }
    }

    /**
     * The Class ServiceDispatcher waits for the service to be running and will open the
     * activities requested by the service.
     */
    private class ServiceDispatcher extends InitAppState {

        @Override
        public void onEnter() {
            super.onEnter();
        }

        @Override
        public void action() {
            super.action();
            startService();
        }

        @Override
        public void event(int eventCode) {
            super.event(eventCode);

            switch (eventCode) {
                case EVENT_SHOW_LOGIN_DECISION:
                    openLoginDecision();
                    break;
                case EVENT_SHOW_REGISTER:
                    openRegister();
                    break;
                case EVENT_SHOW_LOGIN:
                    openLoginActivity();
                    break;
                case EVENT_SHOW_COMPLETE_USER_DATA:
                    openCompletePlayerDetailsActivity();
                    break;
                case EVENT_SHOW_GAME_SETUP:
                    openGameSetup();
                    break;
                case EVENT_SHOW_MAP:
                    openMap();
                    break;
                default:
            }
        }

    }

    /**
     * The Class RecoverFromTearDown restarts the service and switches to the ServiceDispatcher
     * once the service is ready and initialized.
     */
    private class RecoverFromTearDown extends InitAppState {

        @Override
        public void action() {
            startService();
        }

        @Override
        public void event(int eventCode) {
            super.event(eventCode);
            if (eventCode == EVENT_SERVICE_READY
                    && !(handler.getService().getState() instanceof MrXService.PreInit)) {
                // This sets the state directly instead of calling changeState(), so neither
                // RecoverFromTearDown.exit() nor ServiceDispatcher.onEnter() runs.
                currentState = new ServiceDispatcher();
                currentState.action();
            }
        }

    }

    /**
     * Changes the state and executes onEnter and action sequentially
     * 
     * @param newState
     */
    private void changeState(AbstractState newState) {
        // The old state's exit() runs before the new state's onEnter() and action(), and all three
        // run on the calling thread.
        currentState.exit();
        currentState = newState;
        currentState.onEnter();
        currentState.action();
    }

    // ---- State Machine methods stop ----

    // ---- Overridden Actvity methods ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SyGoLog.v(mName, "lifecycle - onCreate  - " + hashCode());
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.init_screen);
        if (!gpsEnabled()) {
            buildAlertMessageNoGps();

        } else {
            initInfrastructure();
        }


    }

    private void initInfrastructure() {
        // The flag keeps the state thread from being created twice, since onCreate and the GPS
        // result can both get here.
        if (!infrastructurLoaded) {
            infrastructurLoaded = true;
            stateThread = new HandlerThread("initThread");
            stateThread.start();
            stateHandler = new Handler(stateThread.getLooper());
            stateText = (TextView) findViewById(R.id.init_screen_stateText);

            // Check whether the service is already running
            if (MrXService.serviceStarted) {
                startWithRunningService = true;
                SyGoLog.i(mName, "Starting with already runnig service in background");
            } else {
                startWithRunningService = false;
                // Generate the device id
                Utils.generateDeviceId(this);
            }

            // Get startup going
            if (currentState instanceof Init) {
                // Init.action() runs only from here, on the main thread. Every later state change
                // runs on the state thread from event handlers.
                currentState.action();
            }
        }
    }

    private boolean gpsEnabled() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider counts. Network location alone does not let startup continue.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Shows an AlertDialog that says, that GPS is not enabled and displays a button to enable gps
     */
    private void buildAlertMessageNoGps() {
        SyGoLog.w(mName, "GPS is not enabled.");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user has to go through the settings. The result
        // then either continues startup or finishes the activity.
        builder.setMessage(R.string.EnableGPS).setCancelable(false)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        openGPSOptions();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the GPS options so the user can enable GPS.
     */
    private void openGPSOptions() {
        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        SyGoLog.v(mName, "Open GPS Settings dialog.");
        ActivityStarter.startActivityForResult(this, intent, REQUEST_ENABLE_GPS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        postEvent(EVENT_DISPLAYED_ACTIVITY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any destroy that was not started by an abort closes the requested activities and shuts
        // the application down.
        if (!abborting) {
            SyGoLog.w(mName, "Unexpected onDestroy() call. Aborting Application.");
            finishPendingRequestedActivities();
            abortApplication();
        }
        // Both branches unbind the service. Only a finishing activity also quits the state looper
        // and destroys the communicator.
        if (!this.isFinishing()) {
            // Activity destroyed by system
            handler.unbindService();
        } else {
            // Normal life cycle
            handler.unbindService();
            if (stateThread != null && stateThread.getLooper() != null) {
                stateThread.getLooper().quit();
            }
            stateThread = null;

            SyGoLog.v(mName, "Destroy communicator");
            ServerCommunicator.destroyCommunicator();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            // User aborted
            case RESULT_FINISH_APPLICATION_AND_SERVICE:
                postEvent(EVENT_USER_ABORT);
                break;
            default:
                switch (requestCode) {

                    // When GPS is not enabled, finish if GPS is still not enabled
                    case REQUEST_ENABLE_GPS:
                        if (gpsEnabled()) {
                            initInfrastructure();
                        } else {
                            finish();
                        }
                        break;

                    case REQUEST_EULA:
                        // If EULA not agreed to, abort the application
                        if (data
                                .getBooleanExtra("edu.soldedor.cs.amoga.mrx.android.view.EXTRA_KEY_AGREED", false)) {
                            postEvent(EVENT_DISPLAYED_AND_AGREED_TO_EULA);
                        } else {
                            abortApplication();
                        }
                        break;
                    case REQUEST_SHUTDOWN:
                        finish();
                        break;
                    case REQUEST_MAP:
                        // Finish if returned from game activity
                        if (resultCode == RESULT_CLOSE_APPLICATION_KEEP_SERVICE) {
                            finish();
                        }
                        break;
                    // Finished the data on the complete player data activity
                    case REQUEST_COMPLETE_USER_DATA:
                        if (resultCode == RESULT_OK) {
                            // Submit changed data
                            doUpdateUserData(data);
                        } else if (resultCode == RESULT_CANCELED) {
                            // Cancelling the user data logs the player out when a service is
                            // bound. Without a service, the application is closed.
                            if (handler != null && handler.getService() != null) {
                                handler.getService().logoutPlayer();
                            } else {
                                postEvent(EVENT_USER_ABORT);
                            }
                        }
                        break;
                    // Returned from registration or login
                    case REQUEST_LOGIN:
                        if (resultCode == RESULT_OK) {
                            doLogin(data);
                        }
                        break;
                    // Returned from the WelcomeActivity
                    case REQUEST_WELCOME_SCREEN:
                        if (resultCode == RESULT_OK) {
                            SyGoLog.v(mName, "Finished game setup");
                            if (getService() == null) {
                                // The service was destroyed, start over with
                                // the service managing state
                                synchronized (stateMonitor) {
                                    // A null service here means the service went away while the
                                    // activity was open. RecoverFromTearDown restarts and rebinds
                                    // it and then hands over to the dispatcher.
                                    currentState = new RecoverFromTearDown();
                                    currentState.action();
                                }
                            } else if (data != null) {
                                // Returned from registration or login
                                doLogin(data);
                            } else {
                                getService().retunedFromActivity();
                            }
                        }
                        break;
                    // Finished the game setup
                    case REQUEST_SEND_SIGNALS:
                        if (resultCode == RESULT_OK) {
                            SyGoLog.v(mName, "Finished game setup");
                            if (getService() == null) {
                                // The service was destroyed, start over with
                                // the service managing state
                                synchronized (stateMonitor) {
                                    currentState = new RecoverFromTearDown();
                                    currentState.action();
                                }
                            } else {
                                getService().retunedFromActivity();
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Do update user data with the assuption, that all the required data is provided
     */
    private void doUpdateUserData(Intent data) {
        PlayerConfiguration player = (PlayerConfiguration) data
                .getSerializableExtra("playerConfiguration.extra.key");
        player.setMe(true);
        player.setColor(ColorMapper.BLUE);
        // The own player is always stored as a blue detective, and any stored MrX is demoted to a
        // detective below.
        player.setMrX(false);

        // Ensure, that no other player remains MrX
        ArrayList<PlayerConfiguration> otherPlayers = PersistedData.getInstance()
                .getPlayerList();
        if (otherPlayers != null) {
            for (PlayerConfiguration p : otherPlayers) {
                if (p.isMrX()) {
                    // The copy includes the own player, so its blue is counted as used. The list
                    // holds the same objects, so a colour given to an earlier demoted MrX is also
                    // seen by the next lookup.
                    ArrayList<PlayerConfiguration> allPlayers = new ArrayList<>(otherPlayers);
                    allPlayers.add(player);
                    p.setColor(ColorMapper.getFirstUnusedDetectiveColor(allPlayers));
                    p.setMrX(false);
                }
            }
            // The changes are persisted locally before the service is checked, so they survive
            // even when the service has to be recovered.
            PersistedData.getInstance().persist(otherPlayers);
        }
        PersistedData.getInstance().update(player);
        if (getService() == null) {
            // The service was destroyed or is not bound yet, start over with the service managing state
            synchronized (stateMonitor) {
                currentState = new RecoverFromTearDown();
                currentState.action();
            }
        } else {
            getService().submitChangedUserData(player);
            getService().retunedFromActivity();
        }
    }

    /**
     * Do login after WelcomeActivity returned
     * 
     * @param data
     */
    private void doLogin(Intent data) {
        String pwHash = data.getExtras().getString(
                "edu.soldedor.cs.amoga.mrx.android.view.EXTRA_PASSWORD_HASH");
        PlayerConfiguration own = PersistedData.getInstance().getOwnConfiguration();
        own.setPasswordHash(pwHash);

        // Set email to player config
        String email = data.getExtras().getString(
                "edu.soldedor.cs.amoga.mrx.android.view.EXTRA_EMAIL");
        own.setEmail(email);

        // The stored name is replaced only when the extra is present, so a plain login keeps the
        // existing name.
        if (data.hasExtra("edu.soldedor.cs.amoga.mrx.android.view.EXTRA_USER_NAME")) {
            own.setName(data.getStringExtra("edu.soldedor.cs.amoga.mrx.android.view.EXTRA_USER_NAME"));
        }

        own.setMe(true);
        own.setMrX(false);
        own.setColor(ColorMapper.BLUE);
        PersistedData.getInstance().update(own);

        // If registration, always display splashes
        if (data.hasExtra("edu.soldedor.cs.amoga.mrx.android.view.EXTRA_REGISTER")
                && data.getBooleanExtra(
                        "edu.soldedor.cs.amoga.mrx.android.view.EXTRA_REGISTER", false)) {
            PersistedData.getInstance().resetHelp();
        } else {
            // Login: Just the map splash
            PersistedData.getInstance().setShowHelpSplash(false);
        }
        getService().retunedFromActivity();
    }

    /**
     * Utility method that returns the service or null if not available
     */
    private IMrXService getService() {
        return handler.getService();
    }

    // ---- State actions ----

    /**
     * Opens the activity where the User can enter her name and phone number.
     */
    private void openCompletePlayerDetailsActivity() {
        SyGoLog.i(mName, "(Re-)open complete player details");
        finishPendingRequestedActivities();
        final Intent intent = new Intent(this, NameAndPhoneActivity.class);
        PlayerConfiguration me = PersistedData.getInstance().getOwnConfiguration();
        intent.putExtra("playerConfiguration.extra.key", me);
        ActivityStarter.startActivityForResult(this, intent, REQUEST_COMPLETE_USER_DATA);
    }

    /**
     * (Re-)Opens the map
     */
    private void openMap() {
        SyGoLog.i(mName, "(Re-)open map");
        // If the map is already open, no second map is started. The open map is asked to close its
        // sub activities instead.
        if (!GameActivity.isActive()) {
            final Intent intent = new Intent(this, GameActivity.class);
            // Close all other activities
            finishPendingRequestedActivities();
            ActivityStarter.startActivityForResult(this, intent, REQUEST_MAP);
        } else {
            SyGoLog.i(mName, "Map was open delegating close supactivities to map");
            GameActivity.closeSubActivities();
        }
    }

    /**
     * Open game setup.
     */
    private void openGameSetup() {
        SyGoLog.i(mName, "(Re-)open send signals");
        if (!ActivityRegistry.isActivityUpAndNotFinishing(SendSignalsActivity.class)) {
            final Intent intent = new Intent(this, SendSignalsActivity.class);
            // Close all other activities
            finishPendingRequestedActivities();
            ActivityStarter.startActivityForResult(this, intent, REQUEST_SEND_SIGNALS);
        } else {
            SyGoLog.i(mName, "Send signals is already open, ignoring request");
        }
    }

    /**
     * Show the login decision
     */
    private void openLoginDecision() {
        SyGoLog.i(mName, "(Re-)open login decision");
        if (!ActivityRegistry.isActivityUpAndNotFinishing(WelcomeActivity.class)) {
            final Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // Close all other activities
            finishPendingRequestedActivities();
            ActivityStarter.startActivityForResult(this, intent, REQUEST_WELCOME_SCREEN);
        } else {
            SyGoLog.i(mName, "login decision is already open, ignoring request");
        }
    }

    /**
     * Shows the register activity
     */
    private void openRegister() {
        SyGoLog.i(mName, "(Re-)open register");
        if (!ActivityRegistry.isActivityUpAndNotFinishing(WelcomeActivity.class)) {
            final Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setAction("edu.soldedor.cs.amoga.mrx.android.REGISTER");
            // Close all other activities
            finishPendingRequestedActivities();
            ActivityStarter.startActivityForResult(this, intent, REQUEST_WELCOME_SCREEN);
        } else {
            SyGoLog.i(mName, "register is already open, ignoring request");
        }
    }

    /**
     * Shows the login activity
     */
    private void openLoginActivity() {
        SyGoLog.i(mName, "(Re-)open Login");
        // Login, register and login decision all open WelcomeActivity, so while any of them is up,
        // all three requests are ignored.
        if (!ActivityRegistry.isActivityUpAndNotFinishing(WelcomeActivity.class)) {
            final Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setAction("edu.soldedor.cs.amoga.mrx.android.LOGIN");
            // Close all other activities
            finishPendingRequestedActivities();
            ActivityStarter.startActivityForResult(this, intent, REQUEST_WELCOME_SCREEN);
        } else {
            SyGoLog.i(mName, "Login is already open, ignoring request");
        }
    }

    /**
     * Shows the EULA for the first startup
     */
    private void openEula() {
        final Intent intent = new Intent(this, EulaActivity.class);
        ActivityStarter.startActivityForResult(this, intent, REQUEST_EULA);
    }

    /**
     * General routine to close all activities that were openend due to requests.
     */
    private void finishPendingRequestedActivities() {
        // Finish pending activities
        finishActivity(REQUEST_COMPLETE_USER_DATA);
        // finishActivity closes whatever was started with that request code. The EULA and GPS
        // settings are not included, so they stay open.
        finishActivity(REQUEST_MAP);
        finishActivity(REQUEST_WELCOME_SCREEN);
        finishActivity(REQUEST_SEND_SIGNALS);
    }

    // ---- Ending State actions ----

    /**
     * Utility method to safely update the status text view or do nothing if we are not ready yet
     * 
     * @param text
     */
    private void setStatusText(final String text) {
        // Nothing is shown until initInfrastructure() has found the view. The text is posted to
        // the main looper because callers include the state thread, and views may only be touched
        // on the UI thread.
        if (stateText != null) {
            Handler h = new Handler(getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    stateText.setText(text);
                }
            });

        }

    }

    /**
     * Helper method that returns a String representation of the eventCode. If the eventCode is
     * known (i.e is a constant in this class) it returns the static variable name, otherwise it
     * returns the number.
     */
    private static String loockupEventName(int eventCode) {
        String result;
        // EVENT_UPDATE_STATUS, EVENT_SHOW_LOGIN_DECISION and EVENT_SHOW_REGISTER have no case here
        // and are logged as plain numbers.
        switch (eventCode) {
            case EVENT_DISPLAYED_ACTIVITY:
                result = "EVENT_DISPLAYED_ACTIVITY";
                break;
            case EVENT_OWN_DATA_SET:
                result = "EVENT_OWN_DATA_SET";
                break;
            case EVENT_SERVICE_READY:
                result = "EVENT_SERVICE_READY";
                break;
            case EVENT_SUBMIT_DATA:
                result = "EVENT_SUBMIT_DATA";
                break;
            case EVENT_USER_ABORT:
                result = "EVENT_USER_ABORT";
                break;
            case EVENT_SERVICE_DESTROYED:
                result = "EVENT_SERVICE_DESTROYED";
                break;
            case EVENT_DISPLAYED_AND_AGREED_TO_EULA:
                result = "EVENT_DISPLAYED_AND_AGREED_TO_EULA";
                break;
            case EVENT_SHOW_LOGIN:
                result = "EVENT_SHOW_LOGIN";
                break;
            case EVENT_SHOW_COMPLETE_USER_DATA:
                result = "EVENT_SHOW_COMPLETE_USER_DATA";
                break;
            case EVENT_SHOW_GAME_SETUP:
                result = "EVENT_SHOW_GAME_SETUP";
                break;
            case EVENT_SHOW_MAP:
                result = "EVENT_SHOW_MAP";
                break;
            default:
                result = Integer.toString(eventCode);
        }
        return result;
    }


    private void startService() {
        // If the service is already bound, a ready event is posted at once. This gives the states
        // the same event they get from onConnectedToService() after a fresh bind.
        if (handler.getService() == null) {
            // The service is started only if it is not already running, but it is bound in both
            // cases.
            if (!MrXService.serviceStarted) {
                handler.startService();
                SyGoLog.v(mName, "Start service.");
            }

            handler.bindService();
        } else {
            postEvent(EVENT_SERVICE_READY);
        }

    }

    private void postEvent(final int eventCode) {
        SyGoLog.v(mName, "Posting event " + loockupEventName(eventCode)
                + " on state thread. Current state is " + currentState.getClass().getSimpleName());
        // Events posted before initInfrastructure() or after the looper quit are logged and
        // dropped. onActivityResult runs before onResume, so after the GPS settings return, the
        // display event reaches the newly started thread.
        if (stateThread != null && stateThread.isAlive()) {
            stateHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Every event is handled on the state thread while holding stateMonitor. The
                    // states' own synchronized blocks re-enter the same monitor, which Java
                    // allows.
                    synchronized (stateMonitor) {
                        SyGoLog.v(mName, "Processing event " + loockupEventName(eventCode)
                                + " on state thread. Current state is " + currentState.getClass().getSimpleName());
                        currentState.event(eventCode);
                    }
                }
            });
        } else {
            SyGoLog.w(mName, "Was not able to post event " + loockupEventName(eventCode)
                    + ". stateThread isn't alive!");
        }
    }

    /**
     * Save delete delete objects from memory and close application
     */
    private void abortApplication() {
        SyGoLog.d(mName, "Abort Application.");
        // This guard makes the shutdown run only once, even though back key, user abort, service
        // destruction and onDestroy can all reach it.
        if (!abborting) {
            abborting = true;
            setStatusText(getString(R.string.init_application_ShuttingDown));
            if (stateHandler != null) {
                // The goodbye and service teardown run on the state thread, not on the caller's
                // thread, because talkToServer() can block until the watchdog thread aborts it.
                stateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        unbindAndKill();

                        ServerCommunicator sc = null;
                        try {
                            sc = ServerCommunicator.getInstanceWhenPresent();
                            if (sc != null) {

                                // The queue is blocked before the goodbye is enqueued and
                                // unblocked in the finally block, so the unblock also happens when
                                // the connection fails.
                                sc.blockQueue();
                                sc.enqueueAction(new GoodbyeAction(true));
                                // Create a worker thread that will stop the
                                // communication after 3 seconds
                                new Thread(new Runnable() {
                                    @Override
                                    public synchronized void run() {
                                        try {
                                            // Nothing ever notifies this runnable's monitor, so
                                            // the wait always lasts the full WAIT_FOR_SENDING_GB
                                            // unless the thread is interrupted. wait() needs the
                                            // monitor held, which is why run() is synchronized.
                                            wait(WAIT_FOR_SENDING_GB);
                                        } catch (InterruptedException e) {
                                            // Do nothing
                                        }
                                        // Ends the talkToServer() call below if the goodbye has
                                        // not gone out by then, so shutdown cannot hang on the
                                        // network.
                                        ServerCommunicator.abortTransmission();
                                        if (!InitApplicationActivity.this.isFinishing()) {
                                            InitApplicationActivity.this.finish();
                                        }
                                    }
                                }).start();

                                sc.talkToServer();
                            }
                        } catch (ServerConnectionFailedException e) {
                            // Do nothing.
                        } finally {
                            if (sc != null) {
                                sc.unblockQueue();
                            }
                        }

                        finish();
                    }
                });
            } else {
                // The state thread was not created
                unbindAndKill();
                finish();
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handeld;
        // Back always shuts down the whole application, service included, instead of only leaving
        // this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            abortApplication();
            handeld = true;
        } else {
            handeld = super.onKeyDown(keyCode, event);
        }
        return handeld;
    }

    /**
     * Unbind and kill local service.
     */
    private void unbindAndKill() {
        SyGoLog.v(mName, "Unbind and kill service");
        if (handler != null) {
            handler.unbindService();
            handler.killService();
        }
    }

}
