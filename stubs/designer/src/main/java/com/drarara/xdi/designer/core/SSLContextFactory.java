package com.drarara.xdi.designer.core;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the host: builds an SSL context from optional key store and trust store files; with
 * certificate validation off, every server certificate is accepted.
 */
public class SSLContextFactory {

	public static class SSLContextParameters {
		final String protocol;
		final String keyStoreType;
		final String keyStorePath;
		final char[] keyStorePassword;
		final String trustStoreType;
		final String trustStorePath;
		final char[] trustStorePassword;
		final char[] keyPassword;
		final boolean enableCertificateValidation;

		/** Default context: no stores, certificates validated against the JDK's trust store. */
		public SSLContextParameters() {
			this(null, null, null, null, null, null, null, null, true);
		}

		public SSLContextParameters(String protocol, String keyStoreType, String keyStorePath, char[] keyStorePassword,
				String trustStoreType, String trustStorePath, char[] trustStorePassword, char[] keyPassword,
				boolean enableCertificateValidation) {
			this.protocol = protocol;
			this.keyStoreType = keyStoreType;
			this.keyStorePath = keyStorePath;
			this.keyStorePassword = keyStorePassword;
			this.trustStoreType = trustStoreType;
			this.trustStorePath = trustStorePath;
			this.trustStorePassword = trustStorePassword;
			this.keyPassword = keyPassword;
			this.enableCertificateValidation = enableCertificateValidation;
		}
	}

	public static SSLContext createSSLContext(SSLContextParameters p) throws Exception {
		KeyManager[] keyManagers = null;
		if (p.keyStorePath != null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(load(p.keyStorePath, p.keyStoreType, p.keyStorePassword), p.keyPassword != null ? p.keyPassword : p.keyStorePassword);
			keyManagers = kmf.getKeyManagers();
		}
		TrustManager[] trustManagers = null;
		if (!p.enableCertificateValidation) {
			trustManagers = new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} };
		} else if (p.trustStorePath != null) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load(p.trustStorePath, p.trustStoreType, p.trustStorePassword));
			trustManagers = tmf.getTrustManagers();
		}
		SSLContext context = SSLContext.getInstance(p.protocol != null ? p.protocol : "TLS");
		context.init(keyManagers, trustManagers, null);
		return context;
	}

	private static KeyStore load(String path, String type, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance(type != null && !type.isEmpty() ? type : KeyStore.getDefaultType());
		try (InputStream in = Files.newInputStream(Path.of(path))) {
			store.load(in, password);
		}
		return store;
	}
}
