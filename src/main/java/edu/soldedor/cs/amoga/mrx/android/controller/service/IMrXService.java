/*
 * Declares the operations that UI code calls on the game service: callback registration, login and
 * logout, game start, commands and shop purchases, and read access to game data and location.
 * ServiceHandler gets an instance from the binder when it connects, registers its callback there,
 * unregisters it on unbind and calls cleanUp before stopping the service. Game data comes back as
 * String-keyed maps, with separate String lists from the getChanged methods.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.service;

import edu.soldedor.cs.amoga.mrx.android.controller.communication.ServerCommunicator;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.CommandItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.OverlayItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ShopItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IMrXService {

    /**
     * ServiceHandler calls this right after binding and before it calls onConnectedToService on
     * the same callback.
     */
    public abstract void registerCallback(IServiceCallback callback);

    public abstract void unregisterCallback(IServiceCallback callback);

    public abstract void loginPlayer(String username, String password);

    public abstract void requestUserInfos(String userName);

    public abstract void logoutPlayer();

    public abstract void registerPlayer(String username);

    /**
     * ServiceHandler invokes this before stopService when killing the service, but only while it
     * holds a service reference.
     */
    public abstract void cleanUp();

    public abstract void reconnectToService();

    public abstract void loginTmpPlayer();

    public abstract boolean startGame();

    public abstract void setComm(ServerCommunicator comm);

    public abstract void submitChangedUserData(PlayerConfiguration config);

    public abstract Map<String, PlayerEntity> getPlayers();

    public abstract Map<String, CommandItemEntity> getCommands();

    public abstract Map<String, ShopItemEntity> getShopItems();

    public abstract Map<String, OverlayItemEntity> getOverlays();

    public abstract double getMapOrientation();

    public abstract List<String> getChangedPlayers();

    public abstract List<String> getChangedCommandItems();

    public abstract List<String> getChangedShopItems();

    public abstract List<String> getChangedOverlayItems();

    public abstract void executeCommand(String key);

    public abstract int getRevelationInterval();

    public abstract int getRevelationTimeLeft();

    public abstract void searchForNearPlayers();

    public abstract ArrayList<PlayerEntity> getDiscoveredPlayers();

    public abstract String getStatusMessage();

    public abstract void buyShopItem(String key);

    public abstract PlayerEntity getMe();

    public abstract int getTimeLeft();

    /**
     * Returns a value of the same enum that IServiceCallback.gameStateChanged receives.
     */
    public abstract MrXService.ServiceState getState();

    public abstract boolean isConnectionProblem();

    public abstract void setWarningsShown(boolean showGpsWarning,
	    boolean showConnectionWarning);

    public abstract boolean hasGPSLocation();

    public abstract SyGoLocation getLocation();

    public abstract void retunedFromActivity();

    public abstract SyGoLocation getAnyFidelityLocation();

    public abstract SyGoLocation getHighFidelityLocation();

    /**
     * The parameter names give the duration in seconds and the distance in meters.
     */
    public abstract void makeVisible(int timeSeconds, int distanceMeters);

    public abstract boolean inGame();

}
