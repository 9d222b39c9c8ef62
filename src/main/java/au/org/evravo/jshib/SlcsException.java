/*
 * Unchecked exception wrapping any failure of ShibClient.postData's POST request.
 */
package au.org.evravo.jshib;

public class SlcsException extends RuntimeException {

	private static final long serialVersionUID = -4442239146730376459L;

	public SlcsException(String message, Throwable e) {
		super(message, e);
	}

}
