/*
 * Builds one TLS socket factory in the constructor, and every createSocket call delegates to it.
 * The key managers come from an optional key store whose single password opens both the store and
 * its keys. The trust managers are either an accept-everything manager, when Config's blind-trust
 * flag is on, or come from an optional trust store opened with Config's password. Any setup
 * failure is rethrown from the constructor as RuntimeException.
 */
package au.org.evravo.jshib.ssl;

import au.org.evravo.jshib.Config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Opens https sockets with the given key store (a client certificate for servers that ask for
 * one) and trust store. When Config's blind-trust flag is set, any server certificate is trusted.
 * What is not set falls back to the JVM's defaults.
 */
public class SSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private SSLSocketFactory factory;

	public SSLProtocolSocketFactory(String keystorePath, char[] keystorePassword,
			String truststorePath) {
		KeyManager[] keyManagers = null;
		TrustManager[] trustManagers = null;
		try {
			if (keystorePath != null) {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
						.getDefaultAlgorithm());
				kmf.init(loadKeyStore(keystorePath, keystorePassword), keystorePassword);
				keyManagers = kmf.getKeyManagers();
			}
			// Blind trust is checked first, so while it is on the truststore path is ignored.
			if (Config.getInstance().isBlindtrust()) {
				// None of these checks ever throws, so any server chain, including a self-signed
				// or expired one, passes.
				trustManagers = new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} };
			} else if (truststorePath != null) {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
						.getDefaultAlgorithm());
				tmf.init(loadKeyStore(truststorePath, Config.getInstance()
						.getTruststorePassword()));
				trustManagers = tmf.getTrustManagers();
			}
			SSLContext context = SSLContext.getInstance("TLS");
			// A null array leaves that role to the JVM default, and the null SecureRandom picks
			// the default source.
			context.init(keyManagers, trustManagers, null);
			factory = context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Can't set up SSL: " + e.getMessage(), e);
		}
	}

	private KeyStore loadKeyStore(String path, char[] password) {
		try {
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			// Closing in finally keeps the file handle from leaking when a wrong password or
			// corrupt file makes load throw; that exception still reaches the catch below, which
			// adds the path.
			InputStream in = new FileInputStream(path);
			try {
				store.load(in, password);
			} finally {
				in.close();
			}
			return store;
		} catch (Exception e) {
			throw new RuntimeException("Can't load key store " + path + ": " + e.getMessage(), e);
		}
	}

	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return factory.createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		// A zero timeout, from missing params or an unset value, takes the plain connect path.
		// Otherwise the socket is created unconnected so that connect can be bounded: 5000 gives
		// up with SocketTimeoutException after five seconds.
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		Socket socket = factory.createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	/**
	 * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
	 * socket also closes the one beneath it.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		return factory.createSocket(socket, host, port, autoClose);
	}

}
