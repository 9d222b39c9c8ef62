/*
 * Logs a user in to a Shibboleth-protected service by driving HtmlUnit through the IdP selection
 * page, the home IdP's login form and the SAML response hand-off. accessPage picks the IdP, fills
 * any login form, then posts the SAML form onward and returns the service's page. getAvailableIdPs
 * reads the same selection list to offer choices. postData sends form fields with commons
 * HttpClient over the https protocol registered at class load.
 */
package au.org.evravo.jshib;

import au.org.evravo.jshib.ssl.SSLProtocolSocketFactory;

import com.gargoylesoftware.htmlunit.DefaultCredentialsProvider;
import com.gargoylesoftware.htmlunit.ElementNotFoundException;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlButtonInput;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlImageInput;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlOption;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlPasswordInput;
import com.gargoylesoftware.htmlunit.html.HtmlSelect;
import com.gargoylesoftware.htmlunit.html.HtmlSubmitInput;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class ShibClient {

	private static final String SAML_RESPONSE_FIELD = "SAMLResponse";

	private static final String DEFAULT_PASSWORD_FIELD = "j_password";

	private static final String DEFAULT_USERNAME_FIELD = "j_username";

	// Registers the configured key/trust stores for all https connections
	static {
		// Running on class load makes Config read jshib.properties, so the factory uses whatever
		// values were loaded at that moment.
		ProtocolSocketFactory psf = new SSLProtocolSocketFactory(Config
				.getInstance().getKeystorePath(), Config.getInstance()
				.getKeystorePassword(), Config.getInstance()
				.getTruststorePath());
		Protocol protocol = new Protocol("https", psf, HttpsURL.DEFAULT_PORT);
		Protocol.registerProtocol("https", protocol);
	}

	public Page accessPage(String url, String username, char[] password,
			IdP idp) {
		// A new WebClient per call means cookies are not shared between calls. The credentials
		// provider answers HTTP authentication challenges with the same username and password.
		WebClient client = new WebClient();
		DefaultCredentialsProvider cp = new DefaultCredentialsProvider();
		cp.addCredentials(username, new String(password));
		client.setCredentialsProvider(cp);
		client.setJavaScriptEnabled(false);

		HtmlPage page = null;
		try {
			page = client.getPage(url);

		} catch (FailingHttpStatusCodeException e) {
			throw new ShibbolethException(
					"SLCS server returned error code: " + e.getMessage(), e);
		} catch (MalformedURLException e) {
			throw new ShibbolethException("The URL for SLCS server is invalid: "
					+ e.getMessage(), e);
		} catch (IOException e) {
			throw new ShibbolethException(
					"Error communicating with SLCS server: " + e.getMessage(), e);
		}

		HtmlForm form = page.getForms().get(0);

		// The IdP choice is a select named user_idp, else origin, in the page's first form.
		HtmlSelect select = getSelectByName(form, "user_idp");

		if (select == null) {
			select = getSelectByName(form, "origin");
		}

		select.setSelectedAttribute(idp.getProviderId(), true);

		HtmlPage idpPage = null;
		try {
			idpPage = (HtmlPage) form.submit(null);
		} catch (IOException e) {
			throw new ShibbolethException("Error selecting home IdP: "
					+ e.getMessage(), e);
		} catch (FailingHttpStatusCodeException e) {
			// A 401 means HTTP authentication turned down the provider's credentials, so it is
			// reported as an authentication failure, not a transport error.
			if ( e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED ) {
				throw new ShibAuthException("Wrong username/password", e);
			}
			throw new ShibbolethException("Error selecting home IdP: "
					+ e.getMessage(), e);
		}
		
		HtmlForm authForm = getAuthForm(idpPage);

		HtmlPage samlPage = null;
		Page spPage = null;
		// If the IdP page has no login form, it is itself used as the page whose first form is
		// posted to the service.
		if (authForm != null) {
			fillAuthForm(authForm, username, password);
			HtmlInput submitButton = getSubmitButton(authForm);

			try {
				samlPage = (HtmlPage) authForm.submit(submitButton);
			} catch (IOException e) {
				throw new ShibbolethException("Error authenticating with home IdP: "
						+ e.getMessage(), e);
			}

			HtmlForm f = samlPage.getForms().get(0);
			// After login the first form must carry a SAMLResponse input; any other page is
			// reported as rejected credentials.
			if ( getInputByName(f, SAML_RESPONSE_FIELD) == null ) {
				throw new ShibAuthException("Wrong username/password");
			}
			
		} else {
			samlPage = idpPage;
		}

		try {
			// Submitting without a button forwards the SAML response; the result is a plain Page,
			// which may be non-HTML.
			spPage = samlPage.getForms().get(0).submit(null);
		} catch (IOException e) {
			throw new ShibbolethException("Error submitting SAMLResponse: "
					+ e.getMessage(), e);
		}

		return spPage;

	}

	public List<IdP> getAvailableIdPs(String url) {

		WebClient client = new WebClient();

		HtmlPage page = null;
		try {
			page = client.getPage(url);
		} catch (FailingHttpStatusCodeException e) {
			throw new ShibbolethException(
					"SLCS server returned error code: " + e.getMessage(), e);
		} catch (MalformedURLException e) {
			throw new ShibbolethException("The URL for SLCS server is invalid: "
					+ e.getMessage(), e);
		} catch (IOException e) {
			throw new ShibbolethException(
					"Error communicating with SLCS server: " + e.getMessage(), e);
		}

		HtmlForm form = page.getForms().get(0);

		HtmlSelect select = getSelectByName(form, "user_idp");

		if (select == null) {
			select = getSelectByName(form, "origin");
		}

		List<IdP> idps = new ArrayList<IdP>();
		// Options whose value is blank after trimming, or exactly "-", are skipped; every other
		// option becomes an IdP from its text and value.
		for (HtmlOption option : select.getOptions()) {
			if ( option.getValueAttribute().trim().equals("") || "-".equals(option.getValueAttribute()) ) {
				continue;
			}
			idps.add(new IdP(option.getText(), option.getValueAttribute()));
		}

		return idps;

	}
	
	/**
	 * Posts the pairs as a form body and returns the response body whatever the status code. Any
	 * exception is wrapped in SlcsException, and the connection is released in every case.
	 */
	public String postData(String uri, NameValuePair[] data) {

		HttpClient client = new HttpClient();
		PostMethod postmethod = new PostMethod(uri);
		postmethod.setRequestBody(data);

		postmethod.setDoAuthentication(true);
		
		try {

			client.executeMethod(postmethod);

				return postmethod.getResponseBodyAsString();


		} catch (Exception he) {
			throw new SlcsException("Error submitting SLCS response: "
					+ he.getMessage(), he);
		} finally {

			postmethod.releaseConnection();

		}

	}
	
	/**
	 * Returns the first form, in page order, that has both j_username and j_password inputs. A
	 * form also matches if a password input is one of its direct children (getChildElements, not
	 * all descendants). Returns null if no form matches.
	 */
	private HtmlForm getAuthForm(HtmlPage idpPage) {

		for (HtmlForm form : idpPage.getForms()) {
			if ( getInputByName(form, DEFAULT_USERNAME_FIELD) != null && 
					getInputByName(form, DEFAULT_PASSWORD_FIELD) != null ) {
				return form;
			}
			
			for (HtmlElement child : form.getChildElements()) {
				if (child instanceof HtmlPasswordInput) {
					return form;
				}
			}
		}

		return null;

	}

	private void fillAuthForm(HtmlForm authForm, String username,
			char[] password) {

		if ( getInputByName(authForm, DEFAULT_USERNAME_FIELD) != null &&
				getInputByName(authForm, DEFAULT_PASSWORD_FIELD) != null ) {
			
			authForm.getInputByName(DEFAULT_USERNAME_FIELD).setValueAttribute(username);
			authForm.getInputByName(DEFAULT_PASSWORD_FIELD).setValueAttribute(new String(password));
			
		} else {
			// Without the standard names, the first two inputs in document order get the username
			// and password. A text field followed by a password field fills correctly; the form
			// must have at least two inputs.
			List<HtmlInput> inputs = getFormInputs(authForm);
			
			inputs.get(0).setValueAttribute(username);
			inputs.get(1).setValueAttribute(new String(password));
		}

	}

	private List<HtmlInput> getFormInputs(HtmlForm form) {

		List<HtmlInput> inputs = new ArrayList<HtmlInput>();

		for (HtmlElement child : form.getAllHtmlChildElements()) {
			if (child instanceof HtmlInput) {
				inputs.add((HtmlInput) child);
			}
		}

		return inputs;

	}

	/**
	 * Prefers a submit, button or image input whose lower-cased value is login, sign in or
	 * sign-in, so "Sign In" matches. Otherwise it takes the first submit input, then image, then
	 * button. It returns null if none exists.
	 */
	public HtmlInput getSubmitButton(HtmlForm form) {

		for (HtmlElement child : form.getAllHtmlChildElements()) {
			if (child instanceof HtmlInput) {
				if (child instanceof HtmlSubmitInput
						|| child instanceof HtmlButtonInput
						|| child instanceof HtmlImageInput) {
					String value = child.getAttribute("value");

					if (value == null) {
						continue;
					}
					value = value.toLowerCase();
					if (value.equals("login") || value.equals("sign in")
							|| value.equals("sign-in")) {
						return (HtmlInput) child;
					}

				}
			}
		}

		for (HtmlElement child : form.getAllHtmlChildElements()) {
			if (child instanceof HtmlSubmitInput) {
				return (HtmlInput) child;
			}
		}
		for (HtmlElement child : form.getAllHtmlChildElements()) {
			if (child instanceof HtmlImageInput) {
				return (HtmlInput) child;
			}
		}
		for (HtmlElement child : form.getAllHtmlChildElements()) {
			if (child instanceof HtmlButtonInput) {
				return (HtmlInput) child;
			}
		}

		return null;
	}

	/**
	 * Turns ElementNotFoundException into null so callers can try a fallback name or test for
	 * presence.
	 */
	private HtmlSelect getSelectByName(HtmlForm form, String name) {
		try {
			return form.getSelectByName(name);
		} catch (ElementNotFoundException enfe) {
			return null;
		}
	}

	private HtmlInput getInputByName(HtmlForm form, String name) {
		try {
			return form.getInputByName(name);
		} catch (ElementNotFoundException enfe) {
			return null;
		}
	}

}
