/*
 * Unchecked exception ShibClient throws when the identity provider rejects the given username or
 * password.
 */
package au.org.evravo.jshib;

public class ShibAuthException extends RuntimeException {

	private static final long serialVersionUID = -4442239146730376459L;

	public ShibAuthException(String message) {
		super(message);
	}

	public ShibAuthException(String message, Throwable e) {
		super(message, e);
	}

}
