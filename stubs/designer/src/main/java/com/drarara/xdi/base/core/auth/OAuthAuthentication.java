package com.drarara.xdi.base.core.auth;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the host: OAuth 1.0a (RFC 5849) authentication of a call of a method on a URL with
 * the consumer key and secret and the access token and its secret. Each header carries a new
 * nonce and timestamp and is signed with HMAC-SHA1 over the signature base string (method, base
 * URL, sorted query and oauth parameters), or with PLAINTEXT.
 */
public class OAuthAuthentication extends AuthenticationInfo
{
	private static final SecureRandom RANDOM = new SecureRandom();

	private final URL url;

	private final String httpMethod;

	private final String consumerKey;

	private final String consumerSecret;

	private final String signatureMethod;

	private final String token;

	private final String tokenSecret;

	public OAuthAuthentication(URL url, String httpMethod, String consumerKey, String consumerSecret, String signatureMethod, String token,
			String tokenSecret)
	{
		this.url = url;
		this.httpMethod = httpMethod;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.signatureMethod = signatureMethod == null || signatureMethod.isEmpty() ? "HMAC-SHA1" : signatureMethod;
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	@Override
	public String getAuthenticationHeaderValue(String challenge) throws Exception
	{
		Map<String, String> oauth = new LinkedHashMap<>();
		oauth.put("oauth_consumer_key", consumerKey);
		oauth.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()));
		oauth.put("oauth_signature_method", signatureMethod);
		oauth.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
		if (token != null && !token.isEmpty())
		{
			oauth.put("oauth_token", token);
		}
		oauth.put("oauth_version", "1.0");
		oauth.put("oauth_signature", sign(oauth));
		return "OAuth " + oauth.entrySet().stream().map(e -> encode(e.getKey()) + "=\"" + encode(e.getValue()) + "\"").collect(Collectors.joining(", "));
	}

	private String sign(Map<String, String> oauth) throws Exception
	{
		String key = encode(consumerSecret) + "&" + encode(tokenSecret);
		switch (signatureMethod.toUpperCase(Locale.ROOT))
		{
		case "PLAINTEXT":
			return key;
		case "HMAC-SHA1":
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(baseString(oauth).getBytes(StandardCharsets.UTF_8)));
		default:
			throw new IllegalArgumentException("Unsupported OAuth signature method " + signatureMethod);
		}
	}

	/** Method, base URL and normalized parameters, each encoded, joined by '&'. */
	private String baseString(Map<String, String> oauth)
	{
		List<String[]> parameters = new ArrayList<>();
		oauth.forEach((k, v) -> parameters.add(new String[] { encode(k), encode(v) }));
		if (url.getQuery() != null)
		{
			for (String pair : url.getQuery().split("&"))
			{
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				parameters.add(new String[] { encode(URLDecoder.decode(name, StandardCharsets.UTF_8)), encode(URLDecoder.decode(value, StandardCharsets.UTF_8)) });
			}
		}
		parameters.sort(Comparator.<String[], String> comparing(p -> p[0]).thenComparing(p -> p[1]));
		String normalized = parameters.stream().map(p -> p[0] + "=" + p[1]).collect(Collectors.joining("&"));
		int port = url.getPort();
		boolean defaultPort = port == -1 || port == url.getDefaultPort();
		String baseUrl = url.getProtocol().toLowerCase(Locale.ROOT) + "://" + url.getHost().toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port)
				+ url.getPath();
		return httpMethod.toUpperCase(Locale.ROOT) + "&" + encode(baseUrl) + "&" + encode(normalized);
	}

	/** RFC 3986 percent-encoding. */
	private static String encode(String value)
	{
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
