/*
 * Holds the settings and exchange state of an OAuth 1.0 flow: consumer credentials, the
 * request-token, authorization and access-token endpoints, and the tokens parsed from server
 * responses. The inner step classes are non-static so they can read the outer consumer key, the
 * signature method and the other steps' fields when building their oauth_* header parameters, each
 * time with a fresh nonce and timestamp. The response parsers replace the stored response object
 * and fail unless both a token and a secret were found.
 */
package com.zenriza.addons.oauth1.wizard;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Oauth1Bean {
	private final Logger logger = LogManager.getLogger(getClass());

	/**
	 * Name-value pair used for extra endpoint parameters and for generated header parameters; the
	 * no-argument form starts as name "parameter" with an empty value.
	 */
	public static class ParameterBean {
		public ParameterBean() {

		}

		public ParameterBean(String name, String value) {
			super();
			this.name = name;
			this.value = value;
		}

		String name = "parameter"; //$NON-NLS-1$
		String value = ""; //$NON-NLS-1$
	}

	public class RequestTokenBean {
		String url = ""; //$NON-NLS-1$
		String httpMethod = ""; //$NON-NLS-1$
		List<ParameterBean> additionalParams = new ArrayList<ParameterBean>();
		List<ParameterBean> oAuthParams = new ArrayList<ParameterBean>();

		/**
		 * Rebuilds the list on every call, so each call gets a new nonce and timestamp.
		 * oauth_callback is added only when a callback URL is set, and no signature is added here.
		 */
		void generateAuthorizationHeaderParameters() {
			oAuthParams = new ArrayList<ParameterBean>();
			oAuthParams.add(new ParameterBean("oauth_consumer_key", consumerKey)); //$NON-NLS-1$
			oAuthParams.add(new ParameterBean("oauth_nonce", generateNonce())); //$NON-NLS-1$
			oAuthParams.add(new ParameterBean("oauth_timestamp", generateTimestamp())); //$NON-NLS-1$
			oAuthParams.add(new ParameterBean("oauth_signature_method", signatureMethod)); //$NON-NLS-1$
			oAuthParams.add(new ParameterBean("oauth_version", "1.0")); //$NON-NLS-1$
			if (authorizationBean.callBackURL != null)
				oAuthParams.add(new ParameterBean("oauth_callback", authorizationBean.callBackURL)); //$NON-NLS-1$

		}

		/**
		 * Empty until generateAuthorizationHeaderParameters has run.
		 */
		public Collection<? extends ParameterBean> getAutorizationHeaderParameters() {
			return oAuthParams;

		}

	}

	public class AuthorizationBean {
		String url = ""; //$NON-NLS-1$
		String callBackURL = null;
		List<ParameterBean> additionalParams = new ArrayList<ParameterBean>();
	}

	public class AccessTokenBean {
		String url = ""; //$NON-NLS-1$
		String httpMethod = ""; //$NON-NLS-1$
		String oauth_verifier;
		List<ParameterBean> oAuthParams = new ArrayList<ParameterBean>();

		/**
		 * Reads the verifier and the request token, so setTokenRequestResponse and the verifier
		 * must be set first; otherwise those two entries carry null values.
		 */
		void generateAuthorizationHeaderParameters() {
			oAuthParams = new ArrayList<ParameterBean>();
			oAuthParams.add(new ParameterBean("oauth_consumer_key", consumerKey)); //$NON-NLS-1$
			oAuthParams.add(new ParameterBean("oauth_nonce", generateNonce())); //$NON-NLS-1$
			oAuthParams.add(new ParameterBean("oauth_timestamp", generateTimestamp())); //$NON-NLS-1$
			oAuthParams.add(new ParameterBean("oauth_signature_method", signatureMethod)); //$NON-NLS-1$
			oAuthParams.add(new ParameterBean("oauth_version", "1.0")); //$NON-NLS-1$
			oAuthParams.add(new ParameterBean("oauth_verifier", oauth_verifier)); //$NON-NLS-1$
			oAuthParams.add(new ParameterBean("oauth_token", requestTokenResponse.oauthToken)); //$NON-NLS-1$

		}

		public Collection<? extends ParameterBean> getAutorizationHeaderParameters() {
			return oAuthParams;

		}

	}

	public class RequestTokenResponse {
		String oauthToken;
		String oauthTokenSecret;
	}

	public class AccessTokenResponse {
		String oauthToken;
		String oauthTokenSecret;
		String response;

		public void dump() {
			logger.debug(response);
		}
	}

	/**
	 * Null when built with the no-argument constructor, until the linker fills them from the node.
	 */
	String consumerKey;
	String consumerSecret;
	String signatureMethod;
	RequestTokenBean requestTokenBean = new RequestTokenBean();
	AuthorizationBean authorizationBean = new AuthorizationBean();
	AccessTokenBean accessTokenBean = new AccessTokenBean();
	RequestTokenResponse requestTokenResponse = new RequestTokenResponse();
	AccessTokenResponse accessTokenResponse = new AccessTokenResponse();

	public Oauth1Bean(String consumerKey, String consumerSecret, String signatureMethod) {
		super();
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.signatureMethod = signatureMethod;
	}

	public Oauth1Bean() {
		super();
	}

	/**
	 * Seconds since the epoch: a time of 12345678 ms becomes "12345".
	 */
	private String generateTimestamp() {
		Date date = new Date();
		return "" + (date.getTime() / 1000); //$NON-NLS-1$
	}

	/**
	 * Builds a 32-character nonce drawn only from the 52 ASCII letters, with one random index per
	 * character.
	 */
	private String generateNonce() {
		Random random = new SecureRandom();
		random.setSeed(System.currentTimeMillis());
		StringBuilder nonceBuilder = new StringBuilder(""); //$NON-NLS-1$
		String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"; //$NON-NLS-1$
		int baseLength = base.length();
		int position;

		for (int i = 0; i < 32; i++) {
			position = random.nextInt(baseLength);
			nonceBuilder.append(base.charAt(position));
		}
		return nonceBuilder.toString();
	}

	public void setTokenRequestResponse(String response) throws Exception {
		// A fresh object drops the token and secret of any earlier response.
		requestTokenResponse = new RequestTokenResponse();
		// split on each "&" which delimits the key values
		String[] pairs = response.split("\\&"); //$NON-NLS-1$
		for (String pair : pairs) {
			// split each pair on "="; a pair without a value is skipped
			String[] keyValue = pair.split("="); //$NON-NLS-1$
			if (keyValue.length < 2)
				continue;
			// keep the token and its secret
			if (keyValue[0].equals("oauth_token")) //$NON-NLS-1$
				this.requestTokenResponse.oauthToken = keyValue[1];
			else if (keyValue[0].equals("oauth_token_secret")) //$NON-NLS-1$
				this.requestTokenResponse.oauthTokenSecret = keyValue[1];
		}
		// Both token and secret must be present with a value.
		if (this.requestTokenResponse.oauthToken == null || this.requestTokenResponse.oauthTokenSecret == null) {
			throw new Exception("Missing OAauth token response in the server response {" + response + "}"); //$NON-NLS-1$
		}
	}

	public void setTokenAccessResponse(String response) throws Exception {
		accessTokenResponse = new AccessTokenResponse();
		// The raw response is kept so that dump can log it at debug level.
		accessTokenResponse.response = response;
		// split on each "&" which delimits the key values
		String[] pairs = response.split("\\&"); //$NON-NLS-1$
		for (String pair : pairs) {
			// split each pair on "="; a pair without a value is skipped
			String[] keyValue = pair.split("="); //$NON-NLS-1$
			if (keyValue.length < 2)
				continue;
			// keep the token and its secret
			if (keyValue[0].equals("oauth_token")) //$NON-NLS-1$
				accessTokenResponse.oauthToken = keyValue[1];
			else if (keyValue[0].equals("oauth_token_secret")) //$NON-NLS-1$
				accessTokenResponse.oauthTokenSecret = keyValue[1];
		}
		// The check runs after the fields are assigned, so on failure the new object may hold one
		// of the two values. BeanMdLinker persists the token and secret found here.
		if (this.accessTokenResponse.oauthToken == null || this.accessTokenResponse.oauthTokenSecret == null) {
			throw new Exception("Missing OAauth token response in the server response {" + response + "}"); //$NON-NLS-1$
		}
	}

}
