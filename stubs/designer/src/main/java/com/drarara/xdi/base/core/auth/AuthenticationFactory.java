package com.drarara.xdi.base.core.auth;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host: the Authorization header of a call from the properties of a security node
 * (its attributes by short code, and "type", the node's XPath name): Basic, OAuth 1.0a, OAuth 2 and
 * bearer token. NTLM gives no header: its credentials go through the HTTP client.
 */
public final class AuthenticationFactory
{
	private AuthenticationFactory()
	{
	}

	public static String getAuthHeader(Map<String, ?> securityParams, String httpMethod, URL url, Map<String, ?> proxyParams) throws Exception
	{
		Map<String, String> params = strings(securityParams);
		AuthenticationInfo info;
		switch (String.valueOf(params.get("type")))
		{
		case "basic":
		case "basicauth":
			info = new BasicAuthentication(params.get("userName"), params.get("password"));
			break;
		case "oauth":
			info = new OAuthAuthentication(url, httpMethod, params.get("consumerKey"), params.get("consumerSecret"), params.get("signatureMethod"),
					params.get("token"), params.get("tokenSecret"));
			break;
		case "oauth2":
			Map<String, String> proxy = strings(proxyParams);
			// Without a policy, the client id (and secret) go as parameters when their flags say so.
			String policy = params.get("sendClientCredentialsPolicy");
			OAuth2.CredentialMode mode = policy != null ? OAuth2.CredentialMode.fromLabel(policy)
					: !"true".equalsIgnoreCase(params.get("useClientId4TokenGeneration")) ? OAuth2.CredentialMode.NONE
							: "true".equalsIgnoreCase(params.get("useClientSecret4TokenGeneration")) ? OAuth2.CredentialMode.PARAMETER_CLIENT_ID_AND_SECRET
									: OAuth2.CredentialMode.PARAMETER_CLIENT_ID;
			info = new OAuth2Authentication(params.get("accessToken"), params.get("refreshToken"), params.get("tokenEndpoint"), params.get("clientId"),
					params.get("clientSecret"), null, null, null, params.get("flowType"), params.get("authorizationEndpoint"), params.get("username"),
					params.get("password"), params.get("redirectionEndpoint"), params.get("scope"), mode, params.get("tokenEndpointHttpMethod"), null,
					check(params.get("enableHostnameVerification")), check(params.get("enableCertificateVerification")), null, proxy.get("host"),
					proxy.get("port") == null ? null : Integer.valueOf(proxy.get("port")), proxy.get("username"), proxy.get("password"));
			break;
		case "bearerToken":
			return "Bearer " + params.get("bearerToken");
		default:
			return null;
		}
		return info.getAuthenticationHeaderValue(null);
	}

	/** A check is on unless its attribute is set to another text than "true", as Md2AuthenticationFactory reads it. */
	private static boolean check(String value)
	{
		return value == null || value.isEmpty() || Boolean.parseBoolean(value);
	}

	private static Map<String, String> strings(Map<String, ?> map)
	{
		Map<String, String> strings = new HashMap<>();
		if (map != null)
		{
			map.forEach((k, v) -> strings.put(k, v == null ? null : String.valueOf(v)));
		}
		return strings;
	}
}
