package com.drarara.xdi.base.core.auth;

import com.drarara.xdi.designer.core.SSLContextFactory;
import com.drarara.xdi.designer.core.http.ApacheHttpClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * Stand-in for the host: OAuth 2 bearer authentication. The header carries the node's access token;
 * without one, the client credentials and resource owner password flows fetch a token from the
 * token endpoint (form parameters, the client id and secret sent as the credential mode says).
 */
public class OAuth2Authentication extends AuthenticationInfo
{
	static final String CLIENT_CREDENTIALS_GRANT = "Client Credentials Grant";

	static final String PASSWORD_GRANT = "Resource Owner Password Credentials Grant";

	private String accessToken;

	private final String tokenEndpoint;

	private final String clientId;

	private final String clientSecret;

	private final String flowType;

	private final String username;

	private final String password;

	private final String scope;

	private final OAuth2.CredentialMode credentialMode;

	private final String tokenEndpointHttpMethod;

	private final Map<String, String> additionalParameters;

	private final Boolean enableHostnameVerification;

	private final Boolean enableCertificateVerification;

	private final Map<String, String> additionalHeaders;

	private final ApacheHttpClient.ProxyConfig proxy;

	public OAuth2Authentication(String accessToken, String refreshToken, String tokenEndpoint, String clientId, String clientSecret,
			Integer validityDuration, Integer attemptNumber, Integer refreshTimeout, String flowType, String authorizationEndpoint,
			String username, String password, String redirectionEndpoint, String scope, OAuth2.CredentialMode credentialMode,
			String tokenEndpointHttpMethod, Map<String, String> additionalParameters, Boolean enableHostnameVerification,
			Boolean enableCertificateVerification, Map<String, String> additionalHeaders, String proxyHost, Integer proxyPort,
			String proxyUsername, String proxyPassword)
	{
		this.accessToken = accessToken;
		this.tokenEndpoint = tokenEndpoint;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.flowType = flowType;
		this.username = username;
		this.password = password;
		this.scope = scope;
		this.credentialMode = credentialMode == null ? OAuth2.CredentialMode.NONE : credentialMode;
		this.tokenEndpointHttpMethod = tokenEndpointHttpMethod;
		this.additionalParameters = additionalParameters;
		this.enableHostnameVerification = enableHostnameVerification;
		this.enableCertificateVerification = enableCertificateVerification;
		this.additionalHeaders = additionalHeaders;
		this.proxy = proxyHost == null || proxyHost.isEmpty() ? null
				: new ApacheHttpClient.ProxyConfig(proxyHost, proxyPort == null ? 80 : proxyPort, proxyUsername, proxyPassword);
	}

	@Override
	public String getAuthenticationHeaderValue(String challenge) throws Exception
	{
		if (accessToken == null || accessToken.isEmpty())
		{
			accessToken = fetchAccessToken();
		}
		return "Bearer " + accessToken;
	}

	private String fetchAccessToken() throws Exception
	{
		Map<String, String> parameters = new LinkedHashMap<>();
		if (CLIENT_CREDENTIALS_GRANT.equals(flowType))
		{
			parameters.put("grant_type", "client_credentials");
		}
		else if (PASSWORD_GRANT.equals(flowType))
		{
			parameters.put("grant_type", "password");
			parameters.put("username", username);
			parameters.put("password", password);
		}
		else
		{
			throw new IllegalStateException("No access token: run the " + (flowType == null ? "authorization" : flowType) + " flow first");
		}
		if (credentialMode == OAuth2.CredentialMode.PARAMETER_CLIENT_ID || credentialMode == OAuth2.CredentialMode.PARAMETER_CLIENT_ID_AND_SECRET)
		{
			parameters.put("client_id", clientId);
		}
		if (credentialMode == OAuth2.CredentialMode.PARAMETER_CLIENT_ID_AND_SECRET)
		{
			parameters.put("client_secret", clientSecret);
		}
		if (scope != null && !scope.isEmpty())
		{
			parameters.put("scope", scope);
		}
		if (additionalParameters != null)
		{
			parameters.putAll(additionalParameters);
		}
		Map<String, Object> headers = new HashMap<>();
		if (additionalHeaders != null)
		{
			headers.putAll(additionalHeaders);
		}
		if (credentialMode == OAuth2.CredentialMode.AUTH_HEADER_CLIENT_ID_AND_SECRET)
		{
			headers.put("Authorization", new BasicAuthentication(clientId, clientSecret).getAuthenticationHeaderValue(null));
		}
		SSLContextFactory.SSLContextParameters ssl = new SSLContextFactory.SSLContextParameters(null, null, null, null, null, null, null, null,
				!Boolean.FALSE.equals(enableCertificateVerification));
		try (ApacheHttpClient client = ApacheHttpClient.build(proxy, new ApacheHttpClient.SslConfig(SSLContextFactory.createSSLContext(ssl),
				Boolean.FALSE.equals(enableHostnameVerification))))
		{
			String body;
			if ("GET".equalsIgnoreCase(tokenEndpointHttpMethod))
			{
				body = client.get(tokenEndpoint, parameters, headers, null, false, r -> EntityUtils.toString(r.getEntity()));
			}
			else
			{
				body = client.post(tokenEndpoint, parameters, headers, null, false, r -> EntityUtils.toString(r.getEntity()));
			}
			JsonNode token = new ObjectMapper().readTree(body).get("access_token");
			if (token == null)
			{
				throw new IllegalStateException("No access_token in the answer of " + tokenEndpoint + ": " + body);
			}
			return token.asText();
		}
	}
}
