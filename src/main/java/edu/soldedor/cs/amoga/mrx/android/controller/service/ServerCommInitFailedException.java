/*
 * A checked exception that can carry a message, a cause, or both. Each of its four constructors
 * passes its arguments straight to the matching Exception constructor.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.service;

public class ServerCommInitFailedException extends Exception {


    private static final long serialVersionUID = 1L;

    public ServerCommInitFailedException(String message) {
	super(message);
    }

    public ServerCommInitFailedException() {
	super();
    }

    /**
     * @param message
     * @param cause
     */
    public ServerCommInitFailedException(String message, Throwable cause) {
	super(message, cause);
    }

    /**
     * @param cause
     */
    public ServerCommInitFailedException(Throwable cause) {
	super(cause);
    }
}
