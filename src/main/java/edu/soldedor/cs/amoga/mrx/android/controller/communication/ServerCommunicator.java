/*
 * A lazily created singleton that exchanges queued actions with the game server over a new URL
 * connection on each call. Construction reads the persisted communication server, puts the device
 * id in place of "%@", builds the sending queue and parser, and runs a reset exchange. Each
 * talkToServer writes the merged queue as XML and then feeds the reply, gunzipped when the header
 * says gzip, to the ActionParser. The parser hands parsed actions to the redirect and
 * resource-path observers and to this instance. Round-trip timing lives in static fields, and
 * abortTransmission can close whichever writer or input stream is currently open.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.actionobservers.RedirectActionObserver;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.actionobservers.ResourcePathChangedObserver;
import edu.soldedor.cs.amoga.mrx.android.controller.service.ServerConnectionFailedException;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.actions.ResetAction;
import edu.soldedor.cs.amoga.mrx.android.model.actions.SecureDataAction;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * this class takes a url string and sends all the actions to the url
 * hence send them to the server, it also receives data from the server
 * (by the format of the actions from the server) and queues the received
 * actions
 */
public class ServerCommunicator extends AbstractCommunicator implements ActionParserObserver{
	private static final String mName = "MrX " + ServerCommunicator
			.class.getSimpleName();
	private static ServerCommunicator instance = null;
	/**
	 * Timeouts are in milliseconds: 5000 for connecting and 15000 for each read of the reply.
	 */
	private static final int SERVER_CONNECTION_TIMEOUT = 5000;
	private static final int SERVER_RESPONSE_TIMEOUT = 15000;
	
	/**
	 * Size, in characters, of the BufferedReader that wraps the reply stream.
	 */
	private static int bufferSize = 8192;
	
	/**
	 * One shared array, registered with the parser in the constructor together with this instance.
	 */
	private static final ActionParserObserver[] observers = {new RedirectActionObserver(),
		new ResourcePathChangedObserver()};
	
	/**
	 * Static, so the timing of the last exchange is readable without an instance; started is set
	 * in talkToServer, ended and rtt in setReceiveComplete.
	 */
	private static long rtt = 0, started = 0, ended = 0;
	
	private ServerCommunicator() throws ServerConnectionFailedException{
		try {
			String serverString = PersistedData.getInstance().getServerSettings().
				getCommunicationServer();
			
			// Every "%@" becomes the device id, so "x/%@/y" turns into "x/<id>/y".
			serverString = serverString.replace("%@", Utils.getDeviceId(MrXApplication.getInstance()));
			
			serverURL = new URL(serverString);
			
			sendingQueue = new ActionQueue();
			actionParser = new ActionParser(sendingQueue);
			// The reset exchange runs before the observers are added, so its reply is parsed with
			// no observer registered.
			resetCommunication();
			actionParser.addObservers(Arrays.asList(observers));
			actionParser.addObserver(this);
			
		} catch (ParserConfigurationException e) {
			logException(e);
		} catch (SAXException e) {
			logException(e);
		} catch (MalformedURLException e){
			logException(e);
		}
	}
	
	/**
	 * If the reset exchange in the constructor throws, instance stays null and the next call tries
	 * again.
	 */
	public static synchronized ServerCommunicator getInstance() throws ServerConnectionFailedException{
		if(instance == null){
			instance = new ServerCommunicator();
		}
		
		return instance;
	}
	
	/**
	 * Never creates an instance; returns null before the first getInstance or after
	 * destroyCommunicator.
	 */
	public static ServerCommunicator getInstanceWhenPresent(){
		return instance;
	}
	
	/**
	 * Does nothing when serverURL is null; every failure reaches the caller as a
	 * ServerConnectionFailedException with the original exception as its cause.
	 */
	@Override
	public synchronized void talkToServer() throws ServerConnectionFailedException{
		try {
			if (serverURL != null) {
				if(debug) {
					SyGoLog.v(mName, "Trying to talk to server: " + this.serverURL.toString());
				}
				
				URLConnection serverConnection = this.serverURL.openConnection();
				
				serverConnection.setDoInput(true);
				serverConnection.setDoOutput(true);
				serverConnection.setUseCaches(false);
				serverConnection.setDefaultUseCaches(false);
				serverConnection.setConnectTimeout(SERVER_CONNECTION_TIMEOUT);
				serverConnection.setReadTimeout(SERVER_RESPONSE_TIMEOUT);
				serverConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				
				// rtt stays 0 until setCommunicationComplete computes it from this new start time.
				rtt = 0;
				started = System.currentTimeMillis();
				
				// A pending cancel uses up exactly one exchange: the flag is cleared and nothing
				// is sent, so the next call runs normally.
				if(isCanceled){
					isCanceled = false;
				}else{
					// The request body must be written before the input stream is requested, so
					// sending has to come first.
					sendData(serverConnection);
					receiveData(serverConnection);
				}
			}
		} catch (SocketException e) {
			SyGoLog.e(mName, "Server " + this.serverURL.toString() + " was not not responding for "
					+ SERVER_CONNECTION_TIMEOUT + "ms.");
			ServerConnectionFailedException exception = new ServerConnectionFailedException();
			exception.initCause(e);
			
			throw exception;
		} catch (SocketTimeoutException e) {
			SyGoLog.e(mName, "Server " + this.serverURL.toString() + " was not not responding for "
					+ SERVER_CONNECTION_TIMEOUT + "ms.");
			ServerConnectionFailedException exception = new ServerConnectionFailedException();
			exception.initCause(e);
			
			throw exception;
		} catch (FileNotFoundException e) {
			SyGoLog.e(mName, "Path " + this.serverURL.toString() + " was not not found on server",
					e);
			ServerConnectionFailedException exception = new ServerConnectionFailedException();
			exception.initCause(e);
			throw exception;
		} catch(Exception e){
			logException(e);
			
			ServerConnectionFailedException exception = new ServerConnectionFailedException();
			exception.initCause(e);
			
			throw exception;
		}
	}

	/**
	 * Kept in a field so abortTransmission can close it while a parse is running.
	 */
	private InputStream currentInputStream;
	private void receiveData(URLConnection serverConnection) throws IOException, ServerConnectionFailedException{
		
		if(serverConnection.getInputStream() == null){
			SyGoLog.w(mName, "Was not able to obtain inputStream from socket");
			throw new ServerConnectionFailedException(
					"Was not able to obtain inputStream from socket");
		}else{
			// The Content-Encoding header is compared without regard to case; any other value or
			// no header reads the stream as is.
			if (serverConnection.getHeaderField("Content-Encoding") != null &&
					serverConnection.getHeaderField("Content-Encoding").equalsIgnoreCase("gzip")) {
					currentInputStream = new DebugInputStream(new GZIPInputStream(
							serverConnection.getInputStream()), mName);
			} else {
				currentInputStream = new DebugInputStream(serverConnection.getInputStream(), mName);
			}
		}
		
		BufferedReader receivedReader = new BufferedReader(new InputStreamReader(currentInputStream),
				bufferSize);
		
		InputSource receivedSource = new InputSource(receivedReader);
		receivedSource.setEncoding("utf-8");
		
		if (actionParser != null && receivedSource != null) {
		    try {
		        // SAX errors and null pointers from the parser are swallowed here, so talkToServer
		        // still returns normally; the finally block closes the stream and clears the field
		        // either way.
		        actionParser.parse(receivedSource);
		    } catch (SAXException e) {
		    	// TODO handle this, better report to server?
		        e.printStackTrace();
		    } catch (NullPointerException e){
		    	SyGoLog.e(mName, "actionParser crashed due to null pointer exception");
		    }finally{
		    	//close and free resources
		    	currentInputStream.close();
		    	
		    	currentInputStream = null;
		    }
		}
	}

	/**
	 * Kept in a field so abortTransmission can close it mid-write.
	 */
	private OutputStreamWriter currentWriter;
	
	private void sendData(URLConnection serverConnection) throws IOException{
		if(debug){
			SyGoLog.i(mName, "Sending: " + sendingQueue.getMergedActions().toString());
		}
		
		currentWriter = new OutputStreamWriter(serverConnection.getOutputStream());
		
		// The XML carries the last received sequence number together with the merged actions.
		String xml = ActionQueueCompiler.xmlRepresentation(sendingQueue.getMergedActions(),
				sendingQueue.getLastReceivedSequenceNumber());
		
		if(debug){
			SyGoLog.v(mName, "Sending XML: " + xml);
		}
		
		currentWriter.write(xml);
		
		// Flush before close, then clear the field so abortTransmission does not touch a finished
		// writer.
		currentWriter.flush();
		currentWriter.close();
		currentWriter = null;
	}

	/**
	 * The queue is emptied and a ResetAction goes out alone. A SecureDataAction is then queued for
	 * the next exchange, but only if talkToServer did not throw. The queue is blocked for the
	 * whole sequence and unblocked in finally on every path.
	 */
	public synchronized void resetCommunication() throws ServerConnectionFailedException{
		try{
			blockQueue();
			sendingQueue.resetQueue();

			enqueueAction(new ResetAction());
			
			talkToServer();
			
			// immediately queue a secure data action
			enqueueAction(new SecureDataAction());
		}finally{
			unblockQueue();
		}
		
	}
	
	@Override
	public synchronized void setCommunicationServer(String server)
	throws ServerConnectionFailedException{
		// The new URL replaces the old one before the reset runs, so a failed reset still leaves
		// it in place; a malformed URL keeps the old one.
		try {
			serverURL = new URL(server.replace("%@", Utils.getDeviceId(MrXApplication.getInstance())));
			resetCommunication();
		} catch (MalformedURLException e) {
			ServerConnectionFailedException exception = new ServerConnectionFailedException();
			exception.initCause(e);
			
			throw exception;
		}
	}

	/**
	 * The three callbacks below are empty, so registering this instance with the parser has no
	 * effect.
	 */
	@Override
	public void actionProcessingStarted() {
		
	}

	@Override
	public void parsedAction(Action action) {
		
	}

	@Override
	public void actionProcessingDone() {
		
	}
	
	private void setReceiveComplete(){
		ended = System.currentTimeMillis();
		// For example, started 1000 and ended 1350 give an rtt of 350 ms.
		rtt = ended - started;
		
		if(debug){
			SyGoLog.i(mName,"rtt: " + rtt + "ms");
		}
	}
	
	/**
	 * this is for testing purpose will be called 
	 * by test cases only not in production
	 * @param action the action to process
	 */
	public void receiveActionForTesting(Action action){
		// Runs one action through the parser's observers, bracketed by started and done as in a
		// real parse.
		actionParser.actionProcessingStarted();
		actionParser.processActionByObservers(action);
		actionParser.actionProcessingDone();
	}
	
	/**
	 * Returns 0 until the first talkToServer.
	 */
	public static long getTimeCommunicationStarted(){
		return started;
	}
	
	public static long getLastRtt(){
		return rtt;
	}
	
	/**
	 * marks that all data was loaded from server;
	 * afterwards information about rtt is available by calling
	 * {@link #getTimeCommunicationStarted()} and {@link #getLastRtt()}
	 */
	public void setCommunicationComplete(){
		setReceiveComplete();
	}
	
	/**
	 * Set by abortTransmission and consumed by the next talkToServer.
	 */
	private boolean isCanceled = false;
	
	/**
	 * Not synchronized, so it does not wait for the monitor that talkToServer holds; errors while
	 * closing are ignored.
	 */
	public static void abortTransmission() {
		ServerCommunicator sc = getInstanceWhenPresent();
		if(sc != null) {
			sc.isCanceled = true;
			if(sc.currentWriter != null) {
				try {
					sc.currentWriter.close();
				} catch (IOException e) {}
			}
			if(sc.currentInputStream != null) {
				try {
					sc.currentInputStream.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * After this call, getInstance builds a fresh communicator, which runs a new reset exchange.
	 */
	public static void destroyCommunicator() {
		abortTransmission();	
		instance = null;
	}
}
