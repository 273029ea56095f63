package edu.soldedor.cs.amoga.mrx.android.controller.service;

import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

/**
 * Listener the service notifies. Implementations can extend DefaultServiceCallback to leave unused
 * methods empty.
 */
public interface IServiceCallback {

    /**
     * This method will be called when the service binding is over and a
     * connection has been established. The Listener can now access the service,
     * but should make sure to retrieve an up to date copy of the data in the
     * service by calling {@link IServiceCallback#update(int)}, since the
     * service will not call this method!
     */
    void onConnectedToService();

    /**
     * Will be called when service detects that gps is not working or is
     * disabled.
     */
    void onGpsUnavailable();

    /**
     * Callback when the GPS gets reactivated again after it was unavailable.
     */
    void onGpsAvailable();

    /**
     * was the location update from the GPS
     * 
     * @param currentLocation
     */
    void locationUpdated(SyGoLocation currentLocation);

    /*---------------------------------------------------*/

    /* Masks that the server can send to indicate the update */

    public static final int PLAYERS_CHANGED = 2;
    /**
     * Each mask doubles the previous one, so every mask is a distinct bit: 2, 4, 8, 16, 32, 64,
     * 128, 256, and 512 for DISCARD_GAME_STATE. The value 1 is not used. Combine masks with | and
     * test them with &. For example, PLAYERS_CHANGED | SHOP_ITEMS_CHANGED is 18, and 18 &
     * SHOP_ITEMS_CHANGED is non-zero.
     */
    public static final int GAME_CHANGED = PLAYERS_CHANGED << 1;
    public static final int MESSAGES_CHANGED = GAME_CHANGED << 1;
    public static final int SHOP_ITEMS_CHANGED = MESSAGES_CHANGED << 1;
    public static final int OVERLAY_ITEMS_CHANGED = SHOP_ITEMS_CHANGED << 1;
    public static final int COMMAND_ITEMS_CHANGED = OVERLAY_ITEMS_CHANGED << 1;
    public static final int BLIND_STATUS_CHANGED = COMMAND_ITEMS_CHANGED << 1;
    public static final int GAME_STATUS_CHANGED = BLIND_STATUS_CHANGED << 1;
    public static final int DISCARD_GAME_STATE = GAME_STATUS_CHANGED << 1;

    /**
     * Update is called by the service when new data has been loaded
     * 
     * @param changeFlags
     *            indicates what was updated in the service
     */
    void update(int changeFlags);

    /**
     * Notify the activity that the service state has changed, so e.g. a progress bar
     * can be shown
     * 
     * @param newState
     */
    void gameStateChanged(MrXService.ServiceState newState);

    /**
     * Called when the service has completed its shutdown.
     */
    void onServiceShutdownComplete();

    /**
     * @param event
     *            An event passed to the callback
     */
    void sendEvent(int event);

    /*---------------------------------------------------*/
    void onActionsParsed();

    /**
     * Callback that gets called when we can't reach the server
     */
    void onServerConnectionLost();

    /**
     * Callback that gets called when we re-establish the connection
     */
    void onServerConnectionReEstablished();

}
