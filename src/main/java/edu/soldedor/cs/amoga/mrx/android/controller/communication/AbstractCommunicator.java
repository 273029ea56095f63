package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import edu.soldedor.cs.amoga.mrx.android.controller.service.ServerConnectionFailedException;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.net.URL;
import java.util.Collection;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base for server communicators. Actions are buffered in sendingQueue, and the server's reply is
 * parsed by actionParser, which notifies the registered observers.
 */
public abstract class AbstractCommunicator {
	
	private static final String TAG = "MrX ";
	
	/** 
	 *	Communication via debug mode prints the send and received data to logcat. 
	 */
	protected boolean debug = true;
	/**
	 * Data traffic is send to and received from this server 
	 */
	protected URL serverURL;
	/**
	 * Used to keep track of received and send data.
	 */
	protected ActionQueue sendingQueue;
	/**
	 * Used to process incoming data as XML 
	 */
	protected ActionParser actionParser;
	
	/**
	 * Fair lock, so waiting threads get it in arrival order. While one thread holds it through
	 * blockQueue, enqueueAction from other threads waits. The same thread can still enqueue
	 * because the lock is reentrant.
	 */
	private ReentrantLock blocking = new ReentrantLock(true);

	/**
	 * @return communication via debug mode prints the send and received data to logcat. 
	 * @uml.property  name="debug"
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * <p>communication via debug mode prints the send and received data to logcat.<p/>
	 * <p>Do not use this in production<p/>
	 * @param debug
	 * @uml.property  name="debug"
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	/**
	 * Prints debug information to logcat
	 * 
	 * @param e
	 */
	protected void logException(Exception e) {
		// The tag is the fixed prefix plus the concrete subclass name, so each communicator logs
		// under its own tag.
		SyGoLog.e(TAG + getClass().getSimpleName(), e.getMessage(), e);
	}
	
	/**
	 * 
	 * @param serverURL
	 * @throws ServerConnectionFailedException
	 */
	public abstract void setCommunicationServer(String serverURL) throws ServerConnectionFailedException;
	/**
	 * Downloads the xml feed for actions from the server, parses it and enqueues them.
	 * Needs to be called from background thread (Asynctask or similar)
	 * @throws ServerConnectionFailedException
	 */
	public abstract void talkToServer() throws ServerConnectionFailedException;
	
	/**
	 * 
	 * @return the server URL used to get the XML feed and to push data to.
	 * @uml.property  name="serverURL"
	 */
	public URL getServerURL() {
		return serverURL;
	}
		
	/**
	 * Registers the given object as listener at the internal ActionParser
	 * @see ActionParser
	 * @param observer
	 * 			Observer to add to listener queue.
	 */
	public void addObserver(ActionParserObserver observer) {
		actionParser.addObserver(observer);
	}

	/**
	 * Removes the given observer from the actionParsers listener list.
	 * @see ActionParser
	 * @param observer
	 * 			Observer to remove from listener queue.
	 */
	public void removeObserver(ActionParserObserver observer) {
		actionParser.removeObserver(observer);
	}

	/**
	 * Registers all given observers at the internal ActionParser
	 * @see ActionParser
	 * @param observers
	 * 			Collection of observer to add to listener queue.
	 */
	public void addObservers(Collection<ActionParserObserver> observers) {
		actionParser.addObservers(observers);
	}

	/**
	 * Removes all given observers from the actionParsers listener list.
	 * @see ActionParser
	 * @param observers
	 * 			Collection of observers to remove from listener list.
	 */
	public void removeObservers(Collection<ActionParserObserver> observers) {
		actionParser.removeObservers(observers);
	}
	
	/**
	 * Adds the given action to the internal sendingQueues queue.
	 * @see ActionQueue
	 * @param action
	 * 			Action to transmit to server on next communication
	 */
	public void enqueueAction(Action action) {
		// Blocks here while another thread holds the queue through blockQueue.
		blocking.lock();
		sendingQueue.enqueueAction(action);
		blocking.unlock();
	}
	
	/**
	 * Each call must be matched by one unblockQueue on the same thread. The lock counts holds, and
	 * unlocking from a thread that holds none throws IllegalMonitorStateException.
	 */
	public void blockQueue() {
		blocking.lock();
	}
	
	public void unblockQueue() {
		blocking.unlock();
	}
}
