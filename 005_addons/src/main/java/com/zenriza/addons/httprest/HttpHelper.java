package com.zenriza.addons.httprest;

import com.drarara.xdi.base.core.auth.AuthenticationInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Opens HTTP(S) connections that follow redirects and answer proxy and server authentication
 * challenges by reconnecting.
 */
public class HttpHelper {

	public static final String NET_PLUGIN_ID = "org.eclipse.core.net"; //$NON-NLS-1$
	public static final String PT_AUTHENTICATOR = "authenticator"; //$NON-NLS-1$

	public static void configureHttps(HttpsURLConnection urlConnection) throws Exception {
		// Resets the connection to the JVM-wide default socket factory and hostname verifier.
		urlConnection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());

		urlConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
	}

	// Recursively follows HTTP 301, 302 and 303 redirects and retries with proxy authentication and http authentication.
	public HttpURLConnection connect(URL url, AuthenticationInfo authorizationInfo, AuthenticationInfo proxyAuthorizationInfo, Map<String, String> headers, String httpMethod, byte[] rawData)
			throws Exception {

		// The retries below add their authorization headers to this map
		if (headers == null) {
			headers = new HashMap<String, String>();
		}

		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		// Use the platform's certificate and host name checks for https connections
		if (urlConnection instanceof HttpsURLConnection) {
			configureHttps(((HttpsURLConnection) urlConnection));
		}

		// HttpURLConnection rejects "PATCH" as a request method, so PATCH is sent as POST and the
		// real method travels in the override header.
		if ("PATCH".equals(httpMethod)) //$NON-NLS-1$
		{
			urlConnection.setRequestProperty("X-HTTP-Method-Override", httpMethod); //$NON-NLS-1$
			urlConnection.setRequestMethod("POST"); //$NON-NLS-1$
		} else {
			urlConnection.setRequestMethod(httpMethod);
		}

		if (headers != null) {
			for (String k : headers.keySet()) {
				urlConnection.setRequestProperty(k, headers.get(k));
			}
		}

		// Manually sets the Authorization header, except for NTLM Authentication which uses an Authenticator
		if ((headers == null || headers.get("Authorization") == null) && authorizationInfo != null) { //$NON-NLS-1$
			if (authorizationInfo instanceof NtlmAuthentication) {
				try {
					// Looked up by reflection so this class still loads where the connection type
					// has no setAuthenticator; a missing method becomes an IOException.
					Method setAuthMethod = urlConnection.getClass().getMethod("setAuthenticator", Authenticator.class); //$NON-NLS-1$
					setAuthMethod.invoke(urlConnection, ((NtlmAuthentication) authorizationInfo).getAuthenticator());
				} catch (NoSuchMethodException e) {
					throw new IOException(Messages.HttpHelper_1, e);
				}
			} else {
				try {
					// A null challenge asks for a preemptive header, sent before any 401.
					String authenticationHeader = authorizationInfo.getAuthenticationHeaderValue(null);
					urlConnection.setRequestProperty("Authorization", authenticationHeader); //$NON-NLS-1$
				} catch (Exception e) {
					// Ignored: the connection goes on without the header
				}
			}
		}

		// Manually sets the Proxy-Authorization header.
		if ((headers == null || headers.get("Proxy-Authorization") == null) && proxyAuthorizationInfo != null) { //$NON-NLS-1$
			try {
				String authenticationHeader = proxyAuthorizationInfo.getAuthenticationHeaderValue(null);
				urlConnection.setRequestProperty("Proxy-Authorization", authenticationHeader); //$NON-NLS-1$
			} catch (Exception e) {
				// Ignored: the connection goes on without the header
			}
		}

		// Enable output if there is data to write
		if (rawData != null && (rawData.length > 0 || (headers != null && (headers.containsKey("Content-Type") || headers.containsKey("Content-type"))))) { //$NON-NLS-1$ //$NON-NLS-2$
			// setDoOutput must be called before connect(). A Content-Type header alone enables
			// output, so an empty body is still written, for example a POST with zero bytes.
			urlConnection.setDoOutput(true);
		}

		// Establish connection
		urlConnection.connect();

		// Write data if any
		if (rawData != null && (rawData.length > 0 || (headers != null && (headers.containsKey("Content-Type") || headers.containsKey("Content-type"))))) { //$NON-NLS-1$ //$NON-NLS-2$
			try (OutputStream os = urlConnection.getOutputStream()) {
				os.write(rawData);
			} catch (IOException e) {
				// The connection is dropped before rethrowing so a failed write leaves no open
				// socket.
				urlConnection.disconnect();
				throw e;
			}
		}

		// Analyze result code
		int responseCode = urlConnection.getResponseCode();
		switch (responseCode) {
			case HttpURLConnection.HTTP_OK: {
				return urlConnection;
			}
			case HttpURLConnection.HTTP_SEE_OTHER:
			case HttpURLConnection.HTTP_MOVED_TEMP:
			case HttpURLConnection.HTTP_MOVED_PERM: {
				String newUrl = urlConnection.getHeaderField("Location"); //$NON-NLS-1$
				urlConnection.disconnect();
				// The redirect repeats the same method, body and headers map, including any
				// Authorization already added by an earlier retry.
				return connect(new URL(newUrl), authorizationInfo, proxyAuthorizationInfo, headers, httpMethod, rawData);
			}
			case HttpURLConnection.HTTP_PROXY_AUTH: {
				if (proxyAuthorizationInfo != null) {
					String s = urlConnection.getHeaderField("Proxy-Authenticate"); //$NON-NLS-1$
					urlConnection.disconnect();
					if (s != null) {
						String authenticationHeader = proxyAuthorizationInfo.getAuthenticationHeaderValue(s);
						headers.put("Proxy-Authorization", authenticationHeader); //$NON-NLS-1$
						// The proxy info is passed as null so a second 407 is not answered again,
						// which ends the recursion. The header now in the map also stops the
						// preemptive Proxy-Authorization step from running on the retry.
						return connect(url, authorizationInfo, null, headers, httpMethod, rawData);
					}
				}
				break;
			}
			case HttpURLConnection.HTTP_UNAUTHORIZED: {
				if (authorizationInfo != null) {
					String s = urlConnection.getHeaderField("WWW-Authenticate"); //$NON-NLS-1$
					urlConnection.disconnect();
					String authenticationHeader = authorizationInfo.getAuthenticationHeaderValue(s);
					headers.put("Authorization", authenticationHeader); //$NON-NLS-1$
					// The same rule applies to 401: the server info is dropped after one answer.
					return connect(url, null, proxyAuthorizationInfo, headers, httpMethod, rawData);
				}
			}
		}

		// Fallback for other response codes: any challenge header present is answered once, then
		// the info is cleared so the retry cannot loop.
		boolean attemptAuthentication = false;

		if (proxyAuthorizationInfo != null) {
			// Try to get "Proxy-Authenticate"
			String s = urlConnection.getHeaderField("Proxy-Authenticate"); //$NON-NLS-1$
			if (s != null) {
				String authenticationHeader = proxyAuthorizationInfo.getAuthenticationHeaderValue(s);
				headers.put("Proxy-Authorization", authenticationHeader); //$NON-NLS-1$
				proxyAuthorizationInfo = null;
				attemptAuthentication = true;
			}
		}

		if (authorizationInfo != null) {
			// Try to get "WWW-Authenticate"
			String s = urlConnection.getHeaderField("WWW-Authenticate"); //$NON-NLS-1$
			if (s != null) {
				String authenticationHeader = authorizationInfo.getAuthenticationHeaderValue(s);
				headers.put("Authorization", authenticationHeader); //$NON-NLS-1$
				authorizationInfo = null;
				attemptAuthentication = true;
			}
		}

		if (attemptAuthentication) {
			urlConnection.disconnect();
			return connect(url, authorizationInfo, proxyAuthorizationInfo, headers, httpMethod, rawData);
		} else {
			// No challenge was answered, so the connection comes back with its error code and
			// callers must check getResponseCode themselves.
			return urlConnection;
		}
	}

	/**
	 * Sets the default Authenticator back to the one contributed to the Eclipse net plugin.
	 */
	public static void restoreHttpAuthenticator() {
		IExtension[] extensions = RegistryFactory.getRegistry().getExtensionPoint(NET_PLUGIN_ID, PT_AUTHENTICATOR).getExtensions();

		// Only the first extension and its first configuration element are used. With none, the
		// default Authenticator is left as it is.
		if (extensions.length != 0) {
			IExtension extension = extensions[0];
			IConfigurationElement[] configs = extension.getConfigurationElements();
			if (configs.length != 0) {
				try {
					IConfigurationElement config = configs[0];
					Authenticator authenticator = (Authenticator) config.createExecutableExtension("class"); //$NON-NLS-1$
					Authenticator.setDefault(authenticator);
				} catch (CoreException e) {
					// Something went wrong, but we can do nothing about it.
				}
			}
		}
	}

}
