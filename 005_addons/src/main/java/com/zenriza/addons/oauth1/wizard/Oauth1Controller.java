/*
 * Runs the three-legged OAuth 1.0a exchange against the endpoints and secrets held in the shared
 * Oauth1Bean, and writes each token response back into that bean. getRequestToken() clears earlier
 * tokens, signs the oauth_* and additional parameters, and posts them. getAuthorizationURL() then
 * builds the user redirect from the returned token. getAccessToken() signs again using the request
 * token secret. Every request goes through sendHttp(), which follows 301/302 redirects itself.
 * Constructing an instance switches the JVM-wide default HTTPS socket factory, and dispose()
 * switches it back.
 */
package com.zenriza.addons.oauth1.wizard;

import com.zenriza.addons.httprest.Messages;
import com.zenriza.addons.oauth1.wizard.Oauth1Bean.AccessTokenBean;
import com.zenriza.addons.oauth1.wizard.Oauth1Bean.ParameterBean;
import com.zenriza.addons.oauth1.wizard.Oauth1Bean.RequestTokenBean;
import com.drarara.xdi.designer.core.SSLContextFactory;
import com.drarara.xdi.designer.core.SSLContextFactory.SSLContextParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;

/**
 * Controller class of the Oauth1 feature: it will perform the 3 steps of Oauth1 authentication as three public methods: getRequestToken(), getAccessToken() and getAuthorizationURL().
 * Each call to getRequestToken() resets the state (i.e. request and access token are reset).
 *
 */
public class Oauth1Controller {

	private final org.apache.logging.log4j.Logger logger = LogManager.getLogger(getClass());

	/**
	 * Built once in the static initializer below and shared by every instance; it stays null if
	 * building the SSL context throws.
	 */
	private static SSLSocketFactory sslSocketFactory = null;

	/**
	 * Holds the JVM default that was in place when this instance was constructed, so that
	 * dispose() can put it back.
	 */
	private SSLSocketFactory defaultSslSocketFactory = null;

	Oauth1Bean bean;

	public Oauth1Controller(Oauth1Bean bean) {
		this.bean = bean;
		// This is read before the switch below, because setDefaultSSLSocketFactory changes the
		// factory for every HttpsURLConnection opened afterwards anywhere in the process, not just
		// this controller's connections.
		defaultSslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
	}

	static {
		// Runs once when the class is loaded; a failure is only logged through java.util.logging,
		// not thrown.
		try {
			SSLContextParameters contextParams = new SSLContextParameters();
			SSLContext sslContext = SSLContextFactory.createSSLContext(contextParams);
			sslSocketFactory = sslContext.getSocketFactory();
		} catch (Exception e) {
			Logger.getLogger(Oauth1Controller.class.getName()).log(Level.SEVERE, "Unable to create SSL Context from the provided configuration.", e);
		}
	}

	/**
	 * Call this once the OAuth exchange is over; until then every HTTPS connection in the JVM uses
	 * the factory set in the constructor.
	 */
	public void dispose() {
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultSslSocketFactory);
	}

	/**
	 * Orders by name, and by value when names are equal, so repeated names such as a=2 and a=1
	 * sort as a=1, a=2. Both name and value must be non-null.
	 */
	private class ParameterComparator implements Comparator<ParameterBean> {
		@Override
		public int compare(ParameterBean parameterBean, ParameterBean parameterBean2) {
			if (parameterBean.name.equals(parameterBean2.name)) {
				return parameterBean.value.compareTo(parameterBean2.value);
			} else {
				return parameterBean.name.compareTo(parameterBean2.name);
			}
		}
	}

	private String computeBaseSignature(String url, String httpMethod, List<ParameterBean> parameters) throws Exception {
		StringBuilder b = new StringBuilder();
		b.append(URLEncoder.encode(httpMethod, "UTF-8"));
		b.append("&");
		b.append(URLEncoder.encode(url, "UTF-8"));
		StringBuilder pB = new StringBuilder();
		// Each name=value pair is encoded once as a component and then again as a whole, so "="
		// becomes %3D and the pairs are joined with the already-encoded "%26".
		for (ParameterBean p : parameters) {
			if (pB.length() > 0) {
				pB.append("%26");
			} else {
				// Only the first parameter adds the raw "&" that separates the URL from the
				// parameter block.
				b.append("&");
			}
			// A space is percent-encoded (%20, then %2520), not form-encoded as '+'
			pB.append(URLEncoder.encode(URLEncoder.encode(p.name, "UTF-8").replace("+", "%20") + "=" + URLEncoder.encode(p.value, "UTF-8").replace("+", "%20"), "UTF-8"));
		}
		return b.toString() + pB.toString();
	}

	/**
	 * Any previous request token, verifier and access token are cleared first, so
	 * hasRequestToken() reports true only after this call succeeds.
	 */
	public void getRequestToken() throws Throwable {
		resetState();
		RequestTokenBean requestB = bean.requestTokenBean;

		try {
			List<ParameterBean> parameters = new ArrayList<ParameterBean>();
			/**
			 * Start by generating Oauth parameters to be sent into authorization
			 * header - Need them for signing
			 */
			requestB.generateAuthorizationHeaderParameters();
			// The oauth_* header parameters and requestB.additionalParams, which are sent with the
			// request, are all signed.
			parameters.addAll(requestB.getAutorizationHeaderParameters());
			// The additional parameters are signed and are also sent by sendHttp, so the server
			// sees exactly the set that was signed.
			parameters.addAll(requestB.additionalParams);
			/**
			 * Oauth1 require sorting of parameters - primarily by parameter name
			 */
			Collections.sort(parameters, new ParameterComparator());
			String signatureBaseString = computeBaseSignature(requestB.url, requestB.httpMethod, parameters);

			// No token exists yet, so the token secret is empty and the HMAC key becomes
			// "encodedConsumerSecret&".
			String signedSignature = sign(signatureBaseString, "");

			HashMap<String, String> headers = new HashMap<>();
			String header = null;
			// The header carries the oauth_* parameters only; the additional ones travel in the
			// query string or the body.
			for (ParameterBean p : requestB.getAutorizationHeaderParameters()) {
				// Produces a quoted header such as: OAuth oauth_consumer_key="k", oauth_nonce="n",
				// oauth_signature="s".
				if (header == null) {
					header = "OAuth ";
					header += p.name + "=\"" + p.value + "\"";
				} else {
					header += ", " + p.name + "=\"" + p.value + "\"";
				}
			}
			// The signature is appended last, after the oauth_* parameters, because it is computed
			// from the signed set and must not be part of it.
			header += ", oauth_signature=\"" + signedSignature + "\"";

			headers.put("Authorization", header);

			String response = sendHttp(requestB.url, requestB.additionalParams, requestB.httpMethod, headers);
			// The raw response body is stored as-is; splitting it into token fields is left to the
			// bean.
			bean.setTokenRequestResponse(response);
		} catch (Throwable t) {
			throw t;
		}
	}

	/**
	 * tokenSecret is "" for the request-token step and the request token secret for the
	 * access-token step. The returned value is already URL-encoded, ready to be placed in the
	 * header.
	 */
	private String sign(String signatureBase, String tokenSecret) throws Exception {

		String base = replaceSpecialCharacters(signatureBase);
		if (bean.signatureMethod.equalsIgnoreCase("HMAC-SHA1")) {
			// Key example: consumer secret "c s" and token secret "t" give "c+s&t", since
			// URLEncoder turns spaces into '+'.
			String signKey = URLEncoder.encode(bean.consumerSecret, "UTF-8") + "&" + URLEncoder.encode(tokenSecret, "UTF-8");
			SecretKeySpec keySpec = new SecretKeySpec(signKey.getBytes(), "HmacSHA1");
			byte[] result = null;
			try {
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(keySpec);
				result = mac.doFinal(base.getBytes());
			} catch (Exception e) {
				throw new Exception("Unable to sign the signature with HmacSHA1", e);
			}

			String signature = new String(Base64.getEncoder().encode(result), "UTF-8");
			// The Base64 output can contain '+', '/' and '='. These are encoded to %2B, %2F and
			// %3D so they can go straight into the header.
			return URLEncoder.encode(signature, "UTF-8");

		} else if (bean.signatureMethod.equalsIgnoreCase("PLAINTEXT")) {
			// PLAINTEXT sends the key itself as the signature, encoded once per part and then once
			// more as a whole, so the '&' becomes %26.
			return URLEncoder.encode(URLEncoder.encode(bean.consumerSecret, "UTF-8") + "&" + URLEncoder.encode(tokenSecret, "UTF-8"), "UTF-8");
		} else {
			throw new Exception("Only signing with HMAC-SHA1, RSA-SHA1 or PLAINTEXT supported");
		}
	}

	/**
	 * String.replace treats both arguments literally, not as regular expressions, so each call
	 * rewrites exactly the text given, in this order.
	 */
	private static String replaceSpecialCharacters(String s) {
		s = s.replace("\\+", "%2520");
		s = s.replace("\\%2B", "%252B");
		s = s.replace("\\%2C", "%252C");
		s = s.replace("\\%21", "%2521");

		return s;
	}

	/**
	 * Signs only the oauth_* header parameters; the additional parameters of the access-token bean
	 * are neither signed nor sent.
	 */
	public void getAccessToken() throws Exception {
		AccessTokenBean requestB = bean.accessTokenBean;
		List<ParameterBean> parameters = new ArrayList<ParameterBean>();
		requestB.generateAuthorizationHeaderParameters();
		parameters.addAll(requestB.getAutorizationHeaderParameters());
		Collections.sort(parameters, new ParameterComparator());
		String signatureBaseString = computeBaseSignature(requestB.url, requestB.httpMethod, parameters);

		// This depends on the request-token step having filled bean.requestTokenResponse; if that
		// field is null, this line throws NullPointerException.
		String signedSignature = sign(signatureBaseString, bean.requestTokenResponse.oauthTokenSecret);

		HashMap<String, String> headers = new HashMap<>();
		String header = null;
		// This header is built without quotes, and the oauth_* parameters are joined by "," with
		// no space, e.g. OAuth a=1,b=2, oauth_signature=s.
		for (ParameterBean p : requestB.getAutorizationHeaderParameters()) {
			if (header == null) {
				header = "OAuth ";
				header += p.name + "=" + p.value;
			} else {
				header += "," + p.name + "=" + p.value;
			}
		}
		header += ", oauth_signature=" + signedSignature;

		headers.put("Authorization", header);

		// The empty list means a GET carries no query string and any other method sends no body.
		String response = sendHttp(requestB.url, Collections.EMPTY_LIST, requestB.httpMethod, headers);
		bean.setTokenAccessResponse(response);
	}

	/**
	 * Form-encodes in list order. For example, [a=1, b="x y"] gives "a=1&b=x+y", and an empty list
	 * gives "". An encoding failure is rethrown naming the parameter.
	 */
	private String generateParametersString(List<ParameterBean> parameters) throws Exception {
		StringBuilder b = new StringBuilder();
		boolean hasParam = false;
		for (ParameterBean p : parameters) {
			if (hasParam) {
				b.append("&");
			} else {
				hasParam = true;
			}
			try {
				b.append(URLEncoder.encode(p.name, "UTF-8"));
				b.append("=");
				b.append(URLEncoder.encode(p.value, "UTF-8"));
			} catch (Exception ex) {
				throw new Exception("Failed to encode parameter " + p.name, ex);
			}
		}
		return b.toString();
	}

	/**
	 * For GET, trailing slashes are removed and the parameters are appended as a query string.
	 * Other methods send them as a form-encoded body. Returns the body only for 200;
	 * any other status throws with the error body in the message.
	 */
	private String sendHttp(String baseUrl, List<ParameterBean> parameters, String httpMethod, HashMap<String, String> headers) throws Exception {
		String _url = baseUrl;
		boolean isGET = false;
		String parameterString = generateParametersString(parameters);

		if (httpMethod.equals("GET")) {
			isGET = true;
			// remove final /
			while (_url.endsWith("/")) {
				_url = _url.substring(0, _url.length() - 1);
			}
			StringBuilder b = new StringBuilder(_url);
			if (parameterString != null && !parameterString.isEmpty()) {
				b.append("?");
				b.append(parameterString);
			}
			_url = b.toString();
		}

		URL url = null;
		try {
			url = new URL(_url);
		} catch (MalformedURLException e) {
			throw new Exception("Unvalid URL " + _url, e);
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			throw new Exception("Unable to open connection at " + _url, e);
		}
		connection.setDoOutput(true);
		// Redirects are handled below instead, so that the same method, parameters and headers are
		// sent to the new location.
		connection.setInstanceFollowRedirects(false);

		try {
			connection.setRequestMethod(httpMethod);
		} catch (ProtocolException e) {
			throw e;
		}

		for (String s : headers.keySet()) {
			connection.setRequestProperty(s, headers.get(s));
		}

		OutputStreamWriter writer = null;

		// Now get the response
		BufferedReader reader = null;
		try {
			// Only non-GET requests with at least one parameter write a form body; a POST with no
			// parameters sends no body and no Content-Type.
			if (!isGET && !parameterString.isEmpty()) {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
				writer.write(parameterString);
				writer.flush();
			}
			int responseCode = connection.getResponseCode();
			StringBuilder response = new StringBuilder();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				try {
					reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					String line = null;
					// Lines are appended without their line breaks, so a multi-line body comes
					// back as one line.
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
				} catch (Exception ex) {
					throw new Exception("Unable to read response", ex);
				}
			} else if ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP) || (responseCode == HttpURLConnection.HTTP_MOVED_PERM)) {
				// Recurses on the Location header and resends the same parameters and headers,
				// including the Authorization header signed for the first URL.
				return sendHttp(connection.getHeaderField("Location"), parameters, httpMethod, headers);
			} else {
				try {
					reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
					String line = null;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
				} catch (Exception ex) {
					throw new Exception("Unable to read response", ex);
				}
				// For any status other than 200, 301 or 302, the error body is read first so that
				// its text appears in the exception message.
				throw new Exception("Http error " + responseCode + " : " + response.toString());
			}
			return response.toString();
		} finally {
			// Close reader and writer if needed
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					logger.warn("Unable to close writer", e);
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.warn("Unable to close reader", e);
				}
			}
		}
	}

	public boolean hasRequestToken() {
		// Only the token field counts; resetState() nulls it but keeps the response object itself.
		if ((bean.requestTokenResponse != null) && (bean.requestTokenResponse.oauthToken != null)) {
			return true;
		}
		return false;
	}

	public boolean hasAccessToken() {
		if ((bean.accessTokenResponse != null) && (bean.accessTokenResponse.oauthToken != null)) {
			return true;
		}
		return false;
	}

	public boolean hasAuthorization() {
		// The verifier is not set anywhere in this class; it must be stored in accessTokenBean
		// before this returns true.
		if ((bean.accessTokenBean != null) && (bean.accessTokenBean.oauth_verifier != null)) {
			return true;
		}
		return false;
	}

	boolean automaticCallback = true;

	/**
	 * Reset the controller's state (tokens, verifier)
	 */
	void resetState() {
		// Only the token and verifier fields are nulled; the response objects, including
		// oauthTokenSecret, stay in place.
		if (bean.requestTokenResponse != null)
			bean.requestTokenResponse.oauthToken = null;
		if (bean.accessTokenBean != null)
			bean.accessTokenBean.oauth_verifier = null;
		if (bean.accessTokenResponse != null)
			bean.accessTokenResponse.oauthToken = null;

	}

	/**
	 * @return The URL where user will be redirected to be authentified and authorize our application to access its resources
	 * @throws Exception If resulting URL is unvalid
	 */
	public URL getAuthorizationURL() throws Exception {
		// Checks run in this order: the authorization section, then its URL, then a request token,
		// each failing with its own message.
		if (bean.authorizationBean == null) {
			throw new Exception(Messages.Oauth1Controller_0);
		}

		if (bean.authorizationBean.url == null) {
			throw new Exception(Messages.Oauth1Controller_64);
		}

		if (bean.requestTokenResponse == null || bean.requestTokenResponse.oauthToken == null) {
			throw new Exception(Messages.Oauth1Controller_65);
		}

		String s = bean.authorizationBean.url + "?oauth_token=" + bean.requestTokenResponse.oauthToken;
		if (bean.authorizationBean.callBackURL != null) {
			s += "&oauth_callback=" + URLEncoder.encode(bean.authorizationBean.callBackURL, "UTF-8");
		}
		if (!bean.authorizationBean.additionalParams.isEmpty()) {
			s += "&" + generateParametersString(bean.authorizationBean.additionalParams);
		}
		return new URL(s);

	}
}
