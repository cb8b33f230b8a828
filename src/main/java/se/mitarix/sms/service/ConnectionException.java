package se.mitarix.sms.service;

/**
 * An error while talking to the service: the request could not be sent or its answer not read.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(Throwable cause) {
		super(cause);
	}
}
