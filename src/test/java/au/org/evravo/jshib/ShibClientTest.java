package au.org.evravo.jshib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.commons.httpclient.NameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each job of ShibClient against stubs/ShibStandIn.java, started here with the user
 * alice:secret. The test jshib.properties points at the stand-in's client key store and trust store.
 */
public class ShibClientTest {

	private static Process standIn;

	private static String http;

	private static String https;

	/**
	 * Rebuilt for every test, since JUnit 4 makes a new instance per test method.
	 */
	private ShibClient client = new ShibClient();

	@BeforeClass
	public static void startStandIn() throws IOException {
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/ShibStandIn.java", "0", "0", "alice:secret").redirectError(
				ProcessBuilder.Redirect.INHERIT).start();
		// The line reads like "ShibStandIn up on http 40123 and https 40124", so splitting on
		// spaces puts the http port at index 4 and the https port at 7. readLine blocks until the
		// servers are listening.
		String[] words = new BufferedReader(new InputStreamReader(standIn.getInputStream()))
				.readLine().split(" ");
		http = "http://127.0.0.1:" + words[4];
		https = "https://127.0.0.1:" + words[7];
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
	}

	@Test
	public void listsTheIdPsOfEitherSelectWithoutPlaceholders() {
		for (String url : new String[] { http + "/login", http + "/login?select=origin" }) {
			List<IdP> idps = client.getAvailableIdPs(url);
			assertEquals(3, idps.size());
			assertEquals("Form Login IdP", idps.get(0).getName());
			assertEquals("urn:standin:form", idps.get(0).getProviderId());
			assertEquals("Basic Auth IdP", idps.get(1).getName());
			assertEquals("urn:standin:basic", idps.get(1).getProviderId());
		}
	}

	@Test
	public void signsInThroughEachIdPAndRefusesAWrongPassword() {
		for (int idp = 0; idp < 2; idp++) {
			assertTrue(signIn(http, idp, "secret").contains("Signed in as alice through urn:standin:"));
			try {
				signIn(http, idp, "wrong");
				fail("IdP " + idp + " took a wrong password");
			} catch (ShibAuthException expected) {
			}
		}
		try {
			signIn(http, 2, "secret");
			fail("signed in through an IdP that is out of service");
		} catch (ShibbolethException expected) {
			assertTrue(expected.getMessage().contains("404"));
		}
	}

	@Test
	public void postsDataAndWrapsAFailure() {
		assertEquals("user=alice\ndn=CN=alice\n", client.postData(http + "/slcs", new NameValuePair[] {
				new NameValuePair("user", "alice"), new NameValuePair("dn", "CN=alice") }));
		try {
			// Nothing listens on port 1, so the connection failure must come back as
			// SlcsException.
			client.postData("http://127.0.0.1:1/slcs", new NameValuePair[0]);
			fail("posted to a closed port");
		} catch (SlcsException expected) {
		}
	}

	@Test
	public void usesTheConfiguredStoresOverHttps() {
		assertTrue(signIn(https, 0, "secret").contains("Signed in as alice"));
		assertTrue(client.postData(https + "/slcs", new NameValuePair[] {
				new NameValuePair("user", "alice") }).contains("client=CN=jshib client"));
	}

	private String signIn(String base, int idp, String password) {
		return client.accessPage(base + "/login", "alice", password.toCharArray(),
				client.getAvailableIdPs(base + "/login").get(idp)).getWebResponse()
				.getContentAsString();
	}

}
