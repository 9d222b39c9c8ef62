/*
 * Unchecked exception wrapping network and form-submission failures in ShibClient's login steps.
 */
package au.org.evravo.jshib;

public class ShibbolethException extends RuntimeException {

	private static final long serialVersionUID = -4442239146730376459L;

	public ShibbolethException(String message, Throwable e) {
		super(message, e);
	}

}
