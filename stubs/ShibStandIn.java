/*
 * A plain stand-in, not a Shibboleth federation: a service provider with its discovery page, two
 * IdPs (a login form and HTTP Basic auth), a listed IdP that is out of service (404) and an
 * SLCS-style endpoint, for trying and testing the library. Run from the project root:
 *   java stubs/ShibStandIn.java HTTP_PORT HTTPS_PORT USER:PASSWORD...
 * It listens on 127.0.0.1 (port 0 takes a free one, printed at start). The https port uses the
 * stores in stubs/ and wants a client certificate.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class ShibStandIn implements HttpHandler {

	private static final String[][] IDPS = { { "urn:standin:form", "Form Login IdP" },
			{ "urn:standin:basic", "Basic Auth IdP" }, { "urn:standin:offline", "Offline IdP" } };

	private final Map<String, String> users = new LinkedHashMap<String, String>();

	public static void main(String[] args) throws Exception {
		ShibStandIn standIn = new ShibStandIn();
		for (int i = 2; i < args.length; i++) {
			String[] user = args[i].split(":", 2);
			standIn.users.put(user[0], user[1]);
		}
		char[] password = "changeit".toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load("stubs/server.p12", password), password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load("stubs/trust.p12", password));
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context) {
			public void configure(HttpsParameters params) {
				SSLParameters ssl = context.getDefaultSSLParameters();
				ssl.setWantClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", standIn);
			server.start();
		}
		System.out.println("ShibStandIn up on http " + http.getAddress().getPort() + " and https "
				+ https.getAddress().getPort());
	}

	private static KeyStore load(String path, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		FileInputStream in = new FileInputStream(path);
		store.load(in, password);
		in.close();
		return store;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
		params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		if (path.equals("/login")) {
			String select = params.containsKey("select") ? params.get("select") : "user_idp";
			StringBuilder page = new StringBuilder("<h1>Where are you from?</h1><form action=\"/wayf\">"
					+ "<select name=\"" + select + "\"><option value=\"\"></option><option value=\"-\">-</option>");
			for (String[] idp : IDPS) {
				page.append("<option value=\"" + idp[0] + "\">" + idp[1] + "</option>");
			}
			send(ex, 200, "text/html", page + "</select><input type=\"submit\" value=\"Select\"></form>");
		} else if (path.equals("/wayf") && (params.containsKey("origin") || params.containsKey("user_idp"))) {
			String idp = params.containsKey("origin") ? params.get("origin") : params.get("user_idp");
			// Unlike a real discovery service, which sends the user on to the chosen IdP's own
			// sign-on address, this redirects within the same server by the last colon segment of
			// the id. urn:standin:offline thus gives /idp/offline, which has no handler and
			// answers 404.
			ex.getResponseHeaders().set("Location", "/idp/" + idp.substring(idp.lastIndexOf(':') + 1));
			send(ex, 302, "text/plain", "");
		} else if (path.equals("/idp/form")) {
			String user = params.get("j_username");
			if (params.containsKey("login") && users.containsKey(user) && users.get(user).equals(params.get("j_password"))) {
				sendSaml(ex, user, IDPS[0][0]);
			} else {
				send(ex, 200, "text/html", "<h1>Log in</h1><form method=\"post\" action=\"/idp/form\">"
						+ "<input name=\"j_username\"><input type=\"password\" name=\"j_password\">"
						+ "<input type=\"submit\" name=\"cancel\" value=\"Cancel\">"
						+ "<input type=\"submit\" name=\"login\" value=\"Login\"></form>");
			}
		} else if (path.equals("/idp/basic")) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String[] user = auth == null || !auth.startsWith("Basic ") ? new String[] { "" }
					: new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			if (user.length == 2 && user[1].equals(users.get(user[0]))) {
				sendSaml(ex, user[0], IDPS[1][0]);
			} else {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"StandIn\"");
				send(ex, 401, "text/html", "<h1>Unauthorized</h1>");
			}
		} else if (path.equals("/Shibboleth.sso/SAML/POST") && params.containsKey("SAMLResponse")) {
			// The SAMLResponse here is only Base64 of "user idp" and is never verified. A real
			// Shibboleth service provider takes a signed SAML assertion and answers with a session
			// cookie and a redirect to the requested page. This one returns the protected page
			// directly.
			String[] assertion = new String(Base64.getDecoder().decode(params.get("SAMLResponse")),
					StandardCharsets.UTF_8).split(" ", 2);
			send(ex, 200, "text/html", "<h1>Protected page</h1><p>Signed in as " + assertion[0] + " through " + assertion[1] + "</p>");
		} else if (path.equals("/slcs") && ex.getRequestMethod().equals("POST")) {
			StringBuilder answer = new StringBuilder();
			for (Map.Entry<String, String> pair : params.entrySet()) {
				answer.append(pair.getKey() + "=" + pair.getValue() + "\n");
			}
			if (ex instanceof HttpsExchange) {
				try {
					answer.append("client=" + ((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName() + "\n");
				} catch (IOException noCertificate) {
				}
			}
			send(ex, 200, "text/plain", answer.toString());
		} else {
			send(ex, 404, "text/html", "<h1>Not found</h1>");
		}
	}

	private void sendSaml(HttpExchange ex, String user, String idp) throws IOException {
		String saml = Base64.getEncoder().encodeToString((user + " " + idp).getBytes(StandardCharsets.UTF_8));
		send(ex, 200, "text/html", "<form method=\"post\" action=\"/Shibboleth.sso/SAML/POST\">"
				+ "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + saml + "\">"
				+ "<input type=\"submit\" value=\"Continue\"></form>");
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
		}
		return params;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

}
