package se.mitarix.sms.service;

/**
 * The service sent content of a type the application cannot show, such as an MMS format.
 */
public class TypeNotSupportedException extends ApplicationException {

	private static final long serialVersionUID = 1L;

	public TypeNotSupportedException(Throwable cause) {
		super(cause);
	}
}
