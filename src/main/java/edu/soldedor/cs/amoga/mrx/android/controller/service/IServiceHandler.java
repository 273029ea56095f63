/*
 * Lifecycle operations for the service, which ServiceHandler implements with Android start, bind,
 * unbind and stop calls.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.service;

import android.content.Intent;

public interface IServiceHandler {
    void startService();

    IMrXService getService();

    void startService(Intent extra);

    void bindService();

    void unbindService();

    void killService();

}
