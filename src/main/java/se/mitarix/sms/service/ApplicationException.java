package se.mitarix.sms.service;

/**
 * An error inside the application: a malformed answer, a missing algorithm or encoding.
 */
public class ApplicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationException(Throwable cause) {
		super(cause);
	}
}
