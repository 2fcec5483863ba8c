/*
 * Requests an OAuth2 access token from the bean's token endpoint and flattens the JSON reply into
 * a string map wrapped in an AccessTokenResponse. getToken copies the bean's extra headers and
 * builds an HTTP client whose TLS setup follows the bean's two verification flags. When the
 * credential mode puts client id and secret in the auth header, it adds Basic credentials. It then
 * takes the request parameters from getAccessTokenEndpointQueryParam, which is protected so
 * subclasses can extend it, and sends a POST or a GET. Client id and secret always pass through
 * the shared SecretsResolver before they are used.
 */
package com.zenriza.addons.oauth2.wizard;

import com.zenriza.addons.oauth2.wizard.AuthorizationCodeGrantFlow.AccessTokenResponse;
import com.zenriza.runtime.json.JSonEvent;
import com.zenriza.runtime.json.JsonEventReader;
import com.drarara.xdi.base.core.auth.BasicAuthentication;
import com.drarara.xdi.base.core.auth.OAuth2.CredentialMode;
import com.drarara.xdi.designer.core.SSLContextFactory;
import com.drarara.xdi.designer.core.http.ApacheHttpClient;
import com.drarara.xdi.designer.core.http.ApacheHttpClient.SslConfig;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractGrantFlow {

	/**
	 * Holds every setting both methods read; it is not final, so whatever bean is set when
	 * getToken runs is the one used.
	 */
	ResourceOwnerGrantBean bean;
	final SecretsResolver secretsResolver;
	private final Logger logger = LogManager.getLogger(AbstractGrantFlow.class);

	AbstractGrantFlow(ResourceOwnerGrantBean bean) {
		this.bean = bean;
		this.secretsResolver = new SecretsResolver();
	}

	protected Map<String, String> getAccessTokenEndpointQueryParam() throws Exception {
		Map<String, String> params = new HashMap<>();

		// The credential mode decides where client data goes: PARAMETER_CLIENT_ID sends only
		// client_id, PARAMETER_CLIENT_ID_AND_SECRET sends both, and any other mode adds nothing
		// here because getToken handles AUTH_HEADER_CLIENT_ID_AND_SECRET through headers.
		if (bean.credentialMode == CredentialMode.PARAMETER_CLIENT_ID) {
			// client id only
			params.put("client_id", resolveSecrets(bean.clientId)[0]);
		} else if (bean.credentialMode == CredentialMode.PARAMETER_CLIENT_ID_AND_SECRET) {
			// Results come back indexed in the order the values were passed: 0 is the id and 1 is
			// the secret.
			String[] clientIdAndSecrets = resolveSecrets(bean.clientId, bean.clientSecret);
			params.put("client_id", clientIdAndSecrets[0]);
			params.put("client_secret", clientIdAndSecrets[1]);
		}

		// Additional parameters
		if (bean.authParams != null) {
			// These are added after the client fields, so an entry keyed client_id or
			// client_secret replaces the resolved value.
			params.putAll(bean.authParams);
		}

		// scopes
		String scope = String.join(" ", bean.scopes).trim();
		// Scopes are joined with single spaces, so ["read","write"] gives "read write"; an empty
		// list gives no scope parameter. A null scopes list throws in String.join.
		if (!scope.isEmpty()) {
			params.put("scope", scope);
		}

		return params;
	}

	String[] resolveSecrets(String... values) throws Exception {
		return secretsResolver.resolveSecrets(values);
	}

	/**
	 * When certificate verification is enabled, the context comes from SSLContextFactory with
	 * default parameters; otherwise it is a TLS context built around the in-line trust manager. In
	 * both branches SslConfig's second argument is the negated hostname flag.
	 */
	private static SslConfig createSslConfig(boolean enableCertificateVerification, boolean enableHostnameVerification)
			throws Exception {
		SslConfig sslConfig = null;
		if (enableCertificateVerification) {
			SSLContextFactory.SSLContextParameters contextParams = new SSLContextFactory.SSLContextParameters();
			sslConfig = new SslConfig(SSLContextFactory.createSSLContext(contextParams), !enableHostnameVerification);
		} else {
			// certificate verification disabled on purpose: accept any certificate
			X509TrustManager trustMgr = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					// trust
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					// trust
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[] {};
				}
			};

			SSLContext sslContext = null;
			sslContext = SSLContext.getInstance("TLS");
			// Null key managers and a null random source make JSSE use its defaults.
			sslContext.init(null, new TrustManager[] { trustMgr }, null);
			sslConfig = new SslConfig(sslContext, !enableHostnameVerification);
		}
		return sslConfig;
	}

	public AccessTokenResponse getToken() throws Exception {
		// Setup access token request
		String url = bean.tokenURI;
		// The bean's additionalHeaders are copied into a new map, so the puts below never change
		// the bean's map.
		Map<String, Object> headers = new HashMap<>();
		if (bean.additionalHeaders != null) {
			headers.putAll(bean.additionalHeaders);
		}

		// Build client with ssl certificate etc
		ApacheHttpClient httpHelper = ApacheHttpClient
				.build(createSslConfig(bean.enableCertificateVerification, bean.enableHostnameVerification));

		Credentials credentials = null;
		// In this mode the client id and secret are sent twice: once as client credentials and
		// once as an explicit header. The flag passed to post/get is also true only in this mode.
		if (bean.credentialMode == CredentialMode.AUTH_HEADER_CLIENT_ID_AND_SECRET) {
			String[] clientIdAndSecrets = resolveSecrets(bean.clientId, bean.clientSecret);
			// add credentials
			credentials = ApacheHttpClient.createBasicAuthCredentials(clientIdAndSecrets[0],
					clientIdAndSecrets[1].toCharArray());

			// also add basic auth header
			BasicAuthentication basicAuth = new BasicAuthentication(clientIdAndSecrets[0], clientIdAndSecrets[1]);
			// This replaces any additionalHeaders entry keyed exactly "authorization".
			headers.put("authorization", basicAuth.getAuthenticationHeaderValue(null));
		}

		// In AUTH_HEADER mode this map carries only authParams and scope, because the client
		// fields are in the header.
		Map<String, String> queryParam = getAccessTokenEndpointQueryParam();
		// many of extensions => simple parse json
		HttpClientResponseHandler<AccessTokenResponse> responseHandler = r -> {
			// UTF-8 is kept when the content type is missing or unparsable, or when it has no
			// charset. Parse failures are only logged at debug level. For example,
			// "application/json; charset=ISO-8859-1" switches the reader to ISO-8859-1.
			String charsetAsString = StandardCharsets.UTF_8.name();
			try {
				String contentType = r.getEntity().getContentType();
				Charset charset = ContentType.parseLenient(contentType).getCharset();
				if (charset != null) {
					charsetAsString = charset.name();
				}
			} catch (Exception e) {
				// log & quiet
				logger.debug("Cannot parse content type", e);
			}

			// JSON parse
			try (JsonEventReader reader = new JsonEventReader(r.getEntity().getContent(), charsetAsString);) {
				// Each MEMBER name is paired with the next STRING or VALUE event. For example,
				// {"access_token":"abc","expires_in":3600} gives access_token=abc and
				// expires_in=3600, and a repeated name keeps its last value.
				HashMap<String, String> res = new HashMap<>();
				String propName = null;
				while (reader.hasNext()) {
					try {
						JSonEvent ev = reader.readNext();
						switch (ev.getType()) {
						case MEMBER:
							// Read field property name
							propName = ev.getName();
							break;
						case STRING:
						case VALUE:
							// Read field property value
							res.put(propName, ev.getName());
							propName = null;
							break;
						default:
							break;
						}
					} catch (Exception e) {
						// Reader errors are wrapped because the response handler may throw only
						// IOException or HttpException.
						throw new IOException(e);
					}
				}
				return new AccessTokenResponse(res);
			}
		};

		// Only the exact string "POST" posts; null, "post" or anything else sends a GET.
		if ("POST".equals(bean.httpMethod)) {
			headers.put("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());
			return httpHelper.post(url, queryParam, headers, credentials,
					bean.credentialMode == CredentialMode.AUTH_HEADER_CLIENT_ID_AND_SECRET, responseHandler);
		} else {
			return httpHelper.get(url, queryParam, headers, credentials,
					bean.credentialMode == CredentialMode.AUTH_HEADER_CLIENT_ID_AND_SECRET, responseHandler);
		}
	}
}
