package au.org.evravo.jshib;

/**
 * An identity provider offered on a service's discovery page: the name shown to a user and the
 * provider id that the page's select sends.
 */
public class IdP {

	private String name;

	private String providerId;

	/**
	 * Neither value is checked, so either may be null.
	 */
	public IdP(String name, String providerId) {
		this.name = name;
		this.providerId = providerId;
	}

	public String getName() {
		return name;
	}

	public String getProviderId() {
		return providerId;
	}

}
