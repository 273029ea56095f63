/*
 * Implements every IServiceCallback method with an empty body, so a subclass overrides only the
 * callbacks it needs and the rest are ignored. The class is abstract, so it has to be subclassed
 * even when nothing is overridden.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.service;

import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

public abstract class DefaultServiceCallback implements IServiceCallback {

    public DefaultServiceCallback() {
	super();
    }

    @Override
    public void onConnectedToService() {
    }

    @Override
    public void onGpsUnavailable() {
    }

    @Override
    public void onGpsAvailable() {
    }

    @Override
    public void locationUpdated(SyGoLocation currentLocation) {
    }

    /**
     * Receives a bitmask of the IServiceCallback change flags; left empty, every update is
     * dropped.
     */
    @Override
    public void update(int changeFlags) {
    }

    @Override
    public void gameStateChanged(MrXService.ServiceState newState) {
    }

    @Override
    public void onServiceShutdownComplete() {
    }

    @Override
    public void sendEvent(int event) {
    }


    @Override
    public void onActionsParsed() {
    }

    @Override
    public void onServerConnectionLost() {
    }

    @Override
    public void onServerConnectionReEstablished() {
    }

}
