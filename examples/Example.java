import au.org.evravo.jshib.IdP;
import au.org.evravo.jshib.ShibClient;

import java.util.List;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Lists a service's IdPs, signs in through one of them, prints the protected page's text, then
 * posts two pairs to a URL and prints the answer. The https settings come from the first
 * jshib.properties on the classpath.
 */
public class Example {

	/**
	 * Exactly five arguments are needed, since all of args[0] to args[4] are read below.
	 */
	public static void main(String[] args) {
		if (args.length != 5) {
			System.out.println("Usage: Example PROTECTED_URL USER PASSWORD IDP_NUMBER POST_URL");
			return;
		}
		try {
			ShibClient client = new ShibClient();
			List<IdP> idps = client.getAvailableIdPs(args[0]);
			for (int i = 0; i < idps.size(); i++) {
				System.out.println(i + ": " + idps.get(i).getName() + " (" + idps.get(i).getProviderId() + ")");
			}
			// IDP_NUMBER is an index into the list printed above, so 0 picks the first one. A
			// number outside the list throws and is reported at the catch below.
			IdP idp = idps.get(Integer.parseInt(args[3]));
			System.out.println(client.accessPage(args[0], args[1], args[2].toCharArray(), idp)
					.getWebResponse().getContentAsString());
			System.out.println(client.postData(args[4], new NameValuePair[] {
					new NameValuePair("user", args[1]), new NameValuePair("idp", idp.getProviderId()) }));
		} catch (Exception e) {
			// Every failure ends as this one line, and main still returns normally.
			System.out.println(e.getClass().getName() + ": " + e.getMessage());
		}
	}

}
