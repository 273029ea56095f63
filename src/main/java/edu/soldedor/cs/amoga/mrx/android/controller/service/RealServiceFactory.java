/*
 * The default concrete factory that ServiceHandlerFactory installs; it builds a ServiceHandler for
 * the given context and callback.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.service;

import android.content.Context;

public class RealServiceFactory extends ServiceHandlerFactory {

    @Override
    protected IServiceHandler newServiceHandler(Context context,
	    IServiceCallback callback) {
	return new ServiceHandler(context, callback);
    }

}
