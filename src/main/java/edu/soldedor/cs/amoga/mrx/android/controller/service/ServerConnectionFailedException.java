/*
 * A checked exception with either a message or none, passed unchanged to Exception.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.service;

public class ServerConnectionFailedException extends Exception {


    private static final long serialVersionUID = 1L;

    public ServerConnectionFailedException(String message) {
	super(message);
    }

    public ServerConnectionFailedException() {
	super();
    }
}
