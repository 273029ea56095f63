package edu.soldedor.cs.amoga.mrx.android.controller.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;

/**
 * Binds one context to MrXService and forwards one callback to it. getService() returns null until
 * onServiceConnected has run.
 */
public class ServiceHandler implements IServiceHandler {

    private Context context;
    private boolean isBound;
    private IMrXService mService;
    private IServiceCallback mCallback;
    private static final String TAG = "MrX " + ServiceHandler.class.getSimpleName();

    private ServiceConnection mConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
	    // This is called when the connection with the service has been
	    // established, giving us the service object we can use to
	    // interact with the service. Because we have bound to a explicit
	    // service that we know is running in our own process, we can
	    // cast its IBinder to a concrete class and directly access it.
	    mService = ((MrXService.LocalBinder) service).getService();
	    // The callback is registered before it is notified, so it already receives service
	    // notifications when onConnectedToService fires.
	    mService.registerCallback(mCallback);
	    mCallback.onConnectedToService();

	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
	    // This is called when the connection with the service has been
	    // unexpectedly disconnected -- that is, its process crashed.
	    // Because it is running in our same process, we should never
	    // see this happen.
	    mService = null;
	    MrXToast.makeMrXText(context, "disconnected", Toast.LENGTH_SHORT).show();
	}
    };

    @Override
    public IMrXService getService() {
	// Null before binding completes and after a disconnect.
	return mService;
    }

    public ServiceHandler(Context context, IServiceCallback callback) {
	super();
	this.context = context;
	this.mCallback = callback;
    }

    /**
     * Starts the service. Invoke the bindService method to then bind the actual service
     * to this activity @see {@link ServiceHandler#bindService()}
     */
    @Override
    public void startService() {
	Intent intend = new Intent(context, MrXService.class);
	context.startService(intend);
    }
    
    @Override
    public void startService(Intent extras) {
	Intent intent = new Intent(context, MrXService.class);
	intent.putExtras(extras);
	context.startService(intent);
    }

    /**
     * Binds the service to current activity. If there is no service instance running,
     * a new one will be created.
     */
    @Override
    public void bindService() {
	Intent intend = new Intent(context, MrXService.class);
	// bindService returns false when binding fails. isBound then stays false and unbindService
	// does nothing.
	isBound = context.bindService(intend, mConnection,
		Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds the service from the current activity. Please refer to the Android docs
     * for implications on the service lifecycle. This is basically when this
     * (activity) is destroyed or paused. Check if it makes sense for you to
     * unbind(pause) or kill the service (activity finishes and never just regains
     * focus)
     */
    @Override
    public void unbindService() {
	// Unbinding a connection that was never bound makes the platform throw
	// IllegalArgumentException, hence this guard.
	if (isBound) {
	    // The service may not have connected yet, or may have been disconnected.
	    if (mService != null) {
		mService.unregisterCallback(mCallback);
	    }
	    // Detach our existing connection.
	    isBound = false;
	    context.unbindService(mConnection);
	    SyGoLog.v(TAG, "Unbinding.");
	}
    }

    /**
     * Kills the service. Tries to gracefully shut down service functionality, then kills
     * the actual service.
     */
    @Override
    public void killService() {
	SyGoLog.i(TAG, "Kill service");
	// cleanUp runs only while a service object is held, but stopService is sent either way.
	if (mService != null)
	    mService.cleanUp();
	context.stopService(new Intent(context, MrXService.class));
    }

}
