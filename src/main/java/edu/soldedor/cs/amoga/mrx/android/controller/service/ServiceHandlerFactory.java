package edu.soldedor.cs.amoga.mrx.android.controller.service;

import android.content.Context;

/**
 * Use this Factory to create instances of {@link IServiceHandler}. Per default it will
 * use the concrete Factory {@link RealServiceFactory} which calls the constructor
 * {@link ServiceHandler#ServiceHandler(Context, IServiceCallback)}.
 */
public abstract class ServiceHandlerFactory {

    private static ServiceHandlerFactory concreteFactory = new RealServiceFactory();

    public static IServiceHandler createNewInstance(Context context,
	    IServiceCallback callback) {
	return concreteFactory.newServiceHandler(context, callback);

    }

    protected abstract IServiceHandler newServiceHandler(Context context,
	    IServiceCallback callback);

    /**
     * Affects only handlers created after the call. Handlers created earlier are kept as they are.
     */
    public static void setConcreteFactory(ServiceHandlerFactory factory) {
	concreteFactory = factory;
    }

}
