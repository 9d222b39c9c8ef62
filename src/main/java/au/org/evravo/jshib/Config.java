/*
 * Holds process-wide TLS settings: key store path and password, trust store path and password, and
 * a blind-trust flag. They are read once from the classpath resource jshib.properties. getInstance
 * creates the single instance on its first call and loads the file into it. Later calls return
 * that same object, so setter changes are seen by every caller. ShibClient reads these values when
 * its class loads, so setter calls made after that do not change the socket factory it built.
 */
package au.org.evravo.jshib;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {

	private static Config me = null;

	public static final String BLIND_TRUST = "ssl.bindtrust";
    public static final String KEYSTORE_PATH_PROP = "keystore.path";
    public static final String KEYSTORE_PASS_PROP = "keystore.password";
    public static final String TRUSTSTORE_PATH_PROP = "truststore.path";
    public static final String TRUSTSTORE_PASS_PROP = "truststore.password";      

	private String keystorePath;
	private char[] keystorePassword;
	private String truststorePath;
	private char[] truststorePassword;
	private boolean blindtrust;

	private Properties properties;

	private Config() {
	}

	public static Config getInstance() {
		if (me == null) {
			me = new Config();
			me.loadPropertiesFile("jshib.properties");
		}
		return me;
	}

	/**
	 * The name is resolved from the classpath root through the class loader. An IOException while
	 * loading becomes an unchecked RuntimeException, and errors on close are ignored.
	 */
	private void loadPropertiesFile(String resource) {
		InputStream in = getClass().getClassLoader().getResourceAsStream(
				resource);

		properties = new Properties();
		try {
			properties.load(in);
		} catch (IOException e) {
			throw new RuntimeException("Can't load properties file: "
					+ e.getMessage(), e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

		keystorePath = properties.getProperty(KEYSTORE_PATH_PROP);
		// Passwords are converted only when the key is present, so a missing key leaves the field
		// null rather than an empty array.
		if ( properties.getProperty(KEYSTORE_PASS_PROP) != null ) {
			keystorePassword = properties.getProperty(KEYSTORE_PASS_PROP).toCharArray();
		}

		truststorePath = properties.getProperty(TRUSTSTORE_PATH_PROP);
		if ( properties.getProperty(TRUSTSTORE_PASS_PROP) != null ) {
			truststorePassword = properties.getProperty(TRUSTSTORE_PASS_PROP).toCharArray();
		}
		
        try {
            // parseBoolean gives true only for "true" in any letter case; a missing key yields
            // null and therefore false.
            blindtrust = Boolean.parseBoolean(properties.getProperty(BLIND_TRUST));
        } catch (Exception e ) {
        }
        
	}

	public String getKeystorePath() {
		return keystorePath;
	}

	public void setKeystorePath(String keystorePath) {
		this.keystorePath = keystorePath;
	}

	/**
	 * Returns the stored array itself, so a caller that clears it also clears the configured
	 * password.
	 */
	public char[] getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(char[] keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public String getTruststorePath() {
		return truststorePath;
	}

	public void setTruststorePath(String truststorePath) {
		this.truststorePath = truststorePath;
	}

	public char[] getTruststorePassword() {
		return truststorePassword;
	}

	public void setTruststorePassword(char[] truststorePassword) {
		this.truststorePassword = truststorePassword;
	}


	public boolean isBlindtrust() {
		return blindtrust;
	}


	public void setBlindtrust(boolean blindtrust) {
		this.blindtrust = blindtrust;
	}
	
}
