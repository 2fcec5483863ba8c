/*
 * Maps an authentication metadata node to an AuthenticationInfo by testing the node's definition
 * type against pairs of ids, one under the wsdl prefix and one under the security prefix, for
 * OAuth 1, OAuth 2, basic and NTLM. Each branch reads its attributes from the node with
 * MdAttributeReader and passes them to the matching constructor. The request URL and HTTP method
 * reach only the OAuth 1 and basic objects, and the proxy node only the OAuth 2 object. No state
 * is kept between calls, and a null node or an unmatched type yields null.
 */
package com.zenriza.addons.httprest;

import com.drarara.xdi.base.core.auth.AuthenticationInfo;
import com.drarara.xdi.base.core.auth.BasicOrDigestAuthentication;
import com.drarara.xdi.base.core.auth.OAuth2;
import com.drarara.xdi.base.core.auth.OAuth2Authentication;
import com.drarara.xdi.base.core.auth.OAuthAuthentication;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdAttributeReader;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * {@link Md2AuthenticationFactory} is responsible for all mapper related to
 * authentications
 */
public class Md2AuthenticationFactory {

	/**
	 * get authentication info from Md node
	 * 
	 * @param authenticationNode
	 *            authenticationNode
	 * @param httpUri
	 *            http url
	 * @param httpMethod
	 *            http method
	 * @param proxyNode
	 *            proxy
	 * @return authentication info, or null if the node type is not supported
	 * @throws Exception
	 *             of error
	 */
	public static AuthenticationInfo getAuthenticationInfo(final MdNode authenticationNode, final URL httpUri,
			final String httpMethod, final MdNode proxyNode) throws Exception {
		// A missing node is treated like an unsupported type, so callers get null in both cases
		// and must check for it.
		if (authenticationNode == null) {
			return null;
		}
		final String defType = authenticationNode.getDefType();
		// The constant is the receiver of equals, so a node whose definition type is null matches
		// no branch and falls through to the final null return instead of throwing.
		if ("com.torrimex.wsdl.oauth".equals(defType) || "com.torrimex.security.oauth".equals(defType)) {
			final String consumerKey = MdAttributeReader.readAttribute("consumerKey", authenticationNode);
			final String consumerSecret = MdAttributeReader.readAttribute("consumerSecret", authenticationNode);
			final String signatureMethod = MdAttributeReader.readAttribute("signatureMethod", authenticationNode);
			final String token = MdAttributeReader.readAttribute("token", authenticationNode);
			final String tokenSecret = MdAttributeReader.readAttribute("tokenSecret", authenticationNode);
			// The request URL and method are passed on unchanged; after them the order is consumer
			// key and secret, signature method, then token and token secret.
			return new OAuthAuthentication(httpUri, httpMethod, consumerKey, consumerSecret, signatureMethod, token,
					tokenSecret);
		} else if ("com.torrimex.wsdl.oauth2".equals(defType) || "com.torrimex.security.oauth2".equals(defType)) {
			final String clientId = MdAttributeReader.readAttribute("clientId", authenticationNode);
			final String clientSecret = MdAttributeReader.readAttribute("clientSecret", authenticationNode);

			final String accessToken = MdAttributeReader.readAttribute("accessToken", authenticationNode);
			final String refreshToken = MdAttributeReader.readAttribute("refreshToken", authenticationNode);

			final String tokenEndpoint = MdAttributeReader.readAttribute("tokenEndpoint", authenticationNode);

			// Integer.valueOf throws NumberFormatException both for null and for text that is not
			// a decimal int, so an absent or malformed expiresIn, e.g. "3600s", leaves the
			// duration null rather than aborting the whole mapping, while "3600" yields 3600.
			Integer validityDuration = null;
			try {
				validityDuration = Integer
						.valueOf(MdAttributeReader.readAttribute("expiresIn", authenticationNode));
			} catch (final NumberFormatException e) {
			}

			// Same tolerant parsing as expiresIn: a bad or absent numberOfAttempts leaves null.
			Integer attemptNumber = null;
			try {
				attemptNumber = Integer
						.valueOf(MdAttributeReader.readAttribute("numberOfAttempts", authenticationNode));
			} catch (final NumberFormatException e) {
			}

			// The connectionTimeout attribute feeds the refreshTimeout argument, parsed with the
			// same null-on-failure rule.
			Integer refreshTimeout = null;
			try {
				refreshTimeout = Integer
						.valueOf(MdAttributeReader.readAttribute("connectionTimeout", authenticationNode));
			} catch (final NumberFormatException e) {
			}

			final String flowType = MdAttributeReader.readAttribute("flowType", authenticationNode);
			// for Authorization Code
			final String authorizationEndpoint = MdAttributeReader.readAttribute("authorizationEndpoint",
					authenticationNode);
			// for Resource Owner Password Credentials Grant
			final String username = MdAttributeReader.readAttribute("username", authenticationNode);
			final String password = MdAttributeReader.readAttribute("password", authenticationNode);
			// for Authorization Code
			final String redirectionEndpoint = MdAttributeReader.readAttribute("redirectionEndpoint",
					authenticationNode);

			// scope
			String scope = null;
			// Scope items are joined with single spaces in list order, e.g. [read, write] becomes
			// "read write"; a null or empty list leaves scope null, never an empty string.
			final List<String> scopes = MdAttributeReader.readAttributeList("scope", authenticationNode);
			if (scopes != null) {
				for (final String scopeItem : scopes) {
					if (scope == null) {
						scope = scopeItem;
					} else {
						scope = scope + " " + scopeItem;
					}
				}
			}

			// Both flags default to false when the attribute is absent, and they are only
			// consulted when no explicit credential policy is given below.
			final boolean sendClientId = MdAttributeReader.readAttribute("useClientId4TokenGeneration",
					authenticationNode, false);
			final boolean sendClientSecret = MdAttributeReader.readAttribute("useClientSecret4TokenGeneration",
					authenticationNode, false);

			final String clientCredentialPolicy = MdAttributeReader.readAttribute("sendClientCredentialsPolicy",
					authenticationNode, (String) null);
			OAuth2.CredentialMode credentialPolicy = OAuth2.CredentialMode.NONE;
			// An explicit sendClientCredentialsPolicy label wins over the two flags. Without it,
			// id and secret both true give PARAMETER_CLIENT_ID_AND_SECRET, and id alone gives
			// PARAMETER_CLIENT_ID. Secret alone or neither keeps NONE, since the secret flag is
			// only read inside the id check.
			if (clientCredentialPolicy == null) {
				// compute the credential mode
				if (sendClientId) {
					if (sendClientSecret) {
						credentialPolicy = OAuth2.CredentialMode.PARAMETER_CLIENT_ID_AND_SECRET;
					} else {
						credentialPolicy = OAuth2.CredentialMode.PARAMETER_CLIENT_ID;
					}
				}
			} else {
				// explicit policy value
				credentialPolicy = OAuth2.CredentialMode.fromLabel(clientCredentialPolicy);
			}

			final String tokenEndpointHttpMethod = MdAttributeReader.readAttribute("tokenEndpointHttpMethod",
					authenticationNode);

			final Map<String, String> additionalParameters = MdAttributeReader
					.readAttributeMap("authorizationParameter", authenticationNode);

			final Map<String, String> additionalHeaders = MdAttributeReader
					.readAttributeMap("additionalHttpHeaders", authenticationNode);

			// Certificate verification stays on unless a non-empty value is set; Boolean.valueOf
			// yields true only for "true" in any letter case, so any other text such as "yes" or
			// "1" turns verification off.
			Boolean enableCertificateVerif = true;
			final String enableCertificateVerification = MdAttributeReader
					.readAttribute("enableCertificateVerification", authenticationNode);
			if (enableCertificateVerification != null && !enableCertificateVerification.isEmpty()) {
				enableCertificateVerif = Boolean.valueOf(enableCertificateVerification);
			}

			// Hostname verification follows the same default-true, non-empty-override rule as
			// certificate verification.
			Boolean enableHostnameVerif = true;
			final String enableHostnameVerification = MdAttributeReader.readAttribute("enableHostnameVerification",
					authenticationNode);
			if (enableHostnameVerification != null && !enableHostnameVerification.isEmpty()) {
				enableHostnameVerif = Boolean.valueOf(enableHostnameVerification);
			}

			String proxyHost = null;
			Integer proxyPort = null;
			String proxyUsername = null;
			String proxyPassword = null;
			// Unlike the OAuth 2 numeric fields, the proxy port is parsed without a catch, so a
			// proxy node with a missing or non-numeric port makes this method throw
			// NumberFormatException. Without a proxy node all four values stay null.
			if (proxyNode != null) {
				proxyHost = MdAttributeReader.readAttribute("host", proxyNode);
				proxyPort = Integer.valueOf(MdAttributeReader.readAttribute("port", proxyNode));
				proxyUsername = MdAttributeReader.readAttribute("username", proxyNode);
				proxyPassword = MdAttributeReader.readAttribute("password", proxyNode);
			}

			// The constructor takes hostname verification before certificate verification, the
			// reverse of the order they are read above, so keep the two Boolean arguments in these
			// positions when editing the call.
			return new OAuth2Authentication(accessToken, refreshToken, tokenEndpoint, clientId, clientSecret,
					validityDuration, attemptNumber, refreshTimeout, flowType, authorizationEndpoint, username,
					password, redirectionEndpoint, scope, credentialPolicy, tokenEndpointHttpMethod,
					additionalParameters, enableHostnameVerif, enableCertificateVerif, additionalHeaders, proxyHost,
					proxyPort, proxyUsername, proxyPassword);

		} else if ("com.torrimex.wsdl.basicauth".equals(defType) || "com.torrimex.security.basic".equals(defType)) {
			// The basic branch reads the login from the key "userName", while the OAuth 2 password
			// grant reads "username"; the two keys differ in case and are not interchangeable.
			final String login = MdAttributeReader.readAttribute("userName", authenticationNode);
			final String pwd = MdAttributeReader.readAttribute("password", authenticationNode);
			return new BasicOrDigestAuthentication(login, pwd, httpMethod, httpUri);
		} else if ("com.torrimex.wsdl.ntlm".equals(defType) || "com.torrimex.security.ntlm".equals(defType)) {
			final String username = MdAttributeReader.readAttribute("userName", authenticationNode);
			final String password = MdAttributeReader.readAttribute("password", authenticationNode);
			final String domain = MdAttributeReader.readAttribute("domain", authenticationNode);
			// NTLM credentials take a domain but, unlike basic authentication, neither the request
			// URL nor the HTTP method.
			return new NtlmAuthentication(username, password, domain);
		}
		// Any other definition type is unsupported and produces null, as documented on the method.
		return null;
	}
}
