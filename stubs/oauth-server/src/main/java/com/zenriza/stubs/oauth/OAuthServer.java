/*
 * Keeps tokens, verifiers and codes in concurrent maps for the life of the process, so none of
 * them expires; each request's query and form parameters are merged before it is dispatched on its
 * path.
 */
package com.zenriza.stubs.oauth;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for an OAuth provider: a small HTTP server on 127.0.0.1 with one registered client (key
 * and secret) and one user (name and password), who has already granted the client its access, so
 * that the authorization pages redirect at once.
 * <ul>
 * <li>OAuth 1.0a (RFC 5849): /oauth1/request_token, /oauth1/authorize (redirects to the callback,
 * or to /oauth1/verifier when there is none, with oauth_token and oauth_verifier) and
 * /oauth1/access_token; the Authorization header's HMAC-SHA1 or PLAINTEXT signature is checked.</li>
 * <li>OAuth 2 (RFC 6749): /oauth2/authorize (response_type code or token: redirects to redirect_uri
 * with the code, or the token in the fragment, and the state) and /oauth2/token (grant types
 * authorization_code, password and client_credentials; the client authenticates with the Basic
 * header or client_id and client_secret parameters). Tokens answer as JSON.</li>
 * </ul>
 */
public class OAuthServer {

	private final String clientKey;
	private final String clientSecret;
	private final String user;
	private final String password;
	private final HttpServer server;
	/** OAuth 1 token to its secret, and request token to its callback and verifier. */
	private final Map<String, String> tokenSecrets = new ConcurrentHashMap<>();
	private final Map<String, String> callbacks = new ConcurrentHashMap<>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<>();
	/** OAuth 2 authorization code to the redirect URI it was given for. */
	private final Map<String, String> codes = new ConcurrentHashMap<>();

	public OAuthServer(int port, String clientKey, String clientSecret, String user, String password) throws IOException {
		this.clientKey = clientKey;
		this.clientSecret = clientSecret;
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 5) {
			System.err.println("usage: OAuthServer <port> <client key> <client secret> <user> <password>");
			System.exit(2);
		}
		OAuthServer oauth = new OAuthServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
		oauth.start();
		System.out.println("OAuth provider stand-in listening on http://127.0.0.1:" + oauth.getPort());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> params = decode(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			switch (ex.getRequestURI().getPath()) {
			case "/oauth1/request_token":
				Map<String, String> oauth = checkSignature(ex, params, "");
				String token = newToken(oauth.getOrDefault("oauth_callback", "oob"));
				send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + tokenSecrets.get(token)
						+ "&oauth_callback_confirmed=true");
				break;
			case "/oauth1/authorize":
				String requestToken = params.get("oauth_token");
				if (requestToken == null || !callbacks.containsKey(requestToken)) {
					throw new Refused(400, "unknown request token");
				}
				String callback = params.getOrDefault("oauth_callback", callbacks.get(requestToken));
				String verifier = random();
				verifiers.put(requestToken, verifier);
				redirect(ex, ("oob".equals(callback) ? "/oauth1/verifier" : callback) + (callback.contains("?") ? "&" : "?") + "oauth_token="
						+ requestToken + "&oauth_verifier=" + verifier);
				break;
			case "/oauth1/verifier":
				send(ex, 200, "text/html", "<html><body><p>Verifier: " + params.get("oauth_verifier") + "</p></body></html>");
				break;
			case "/oauth1/access_token":
				oauth = parseHeader(ex);
				String secret = tokenSecrets.get(String.valueOf(oauth.get("oauth_token")));
				if (secret == null || !verifiers.containsKey(oauth.get("oauth_token"))) {
					throw new Refused(401, "unknown request token");
				}
				checkSignature(ex, params, secret);
				if (!verifiers.remove(oauth.get("oauth_token")).equals(oauth.get("oauth_verifier"))) {
					throw new Refused(401, "wrong verifier");
				}
				token = newToken(null);
				send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + tokenSecrets.get(token));
				break;
			case "/oauth2/authorize":
				authorize(ex, params);
				break;
			case "/oauth2/token":
				send(ex, 200, "application/json", token(ex, params));
				break;
			default:
				throw new Refused(404, "no such endpoint");
			}
		} catch (Refused e) {
			send(ex, e.status, "application/json", "{\"error\": \"" + e.getMessage() + "\"}");
		} catch (Exception e) {
			send(ex, 500, "application/json", "{\"error\": \"" + e + "\"}");
		} finally {
			ex.close();
		}
	}

	private static class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** The OAuth 1 header's parameters, percent-decoded (quotes around the values are optional). */
	private static Map<String, String> parseHeader(HttpExchange ex) throws Refused {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth ")) {
			throw new Refused(401, "no OAuth authorization");
		}
		Map<String, String> oauth = new LinkedHashMap<>();
		for (String pair : header.substring(6).split(",")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				String value = pair.substring(equals + 1).trim().replaceAll("^\"|\"$", "");
				oauth.put(pair.substring(0, equals).trim(), URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8));
			}
		}
		return oauth;
	}

	/** Checks the consumer key and the signature of the request with the token secret. */
	private Map<String, String> checkSignature(HttpExchange ex, Map<String, String> params, String tokenSecret) throws Exception {
		Map<String, String> oauth = parseHeader(ex);
		if (!clientKey.equals(oauth.get("oauth_consumer_key"))) {
			throw new Refused(401, "unknown consumer key");
		}
		String key = encode(clientSecret) + "&" + encode(tokenSecret);
		String expected;
		if ("PLAINTEXT".equals(oauth.get("oauth_signature_method"))) {
			expected = key;
		} else if ("HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
			List<String> pairs = new ArrayList<>();
			oauth.forEach((k, v) -> {
				if (!"oauth_signature".equals(k) && !"realm".equals(k)) {
					pairs.add(encode(k) + "=" + encode(v));
				}
			});
			params.forEach((k, v) -> pairs.add(encode(k) + "=" + encode(v)));
			pairs.sort(null);
			String base = ex.getRequestMethod() + "&" + encode("http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath())
					+ "&" + encode(String.join("&", pairs));
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		} else {
			throw new Refused(400, "unsupported signature method");
		}
		if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), String.valueOf(oauth.get("oauth_signature")).getBytes(StandardCharsets.UTF_8))) {
			throw new Refused(401, "invalid signature");
		}
		return oauth;
	}

	/** A new OAuth 1 token with its secret; a request token keeps its callback. */
	private String newToken(String callback) {
		String token = random();
		tokenSecrets.put(token, random());
		if (callback != null) {
			callbacks.put(token, callback);
		}
		return token;
	}

	private void authorize(HttpExchange ex, Map<String, String> params) throws IOException, Refused {
		String redirect = params.get("redirect_uri");
		if (redirect == null || redirect.isEmpty()) {
			throw new Refused(400, "invalid_request");
		}
		Map<String, String> answer = new LinkedHashMap<>();
		boolean implicit = "token".equals(params.get("response_type"));
		// An unknown client_id still redirects to the given redirect_uri with an error, where RFC
		// 6749 says the server must not redirect automatically when the client identifier is
		// invalid.
		if (!clientKey.equals(params.get("client_id"))) {
			answer.put("error", "unauthorized_client");
		} else if (implicit) {
			answer.put("access_token", random());
			answer.put("token_type", "bearer");
			answer.put("expires_in", "3600");
		} else if ("code".equals(params.get("response_type"))) {
			String code = random();
			// Codes have no expiry and are bound to no client, where RFC 6749 recommends a
			// lifetime of at most ten minutes and ties a code to the client it was issued to.
			codes.put(code, redirect);
			answer.put("code", code);
		} else {
			answer.put("error", "unsupported_response_type");
		}
		if (params.containsKey("state")) {
			answer.put("state", params.get("state"));
		}
		String encoded = answer.entrySet().stream().map(e -> e.getKey() + "=" + encode(e.getValue())).collect(Collectors.joining("&"));
		redirect(ex, redirect + (implicit ? "#" : redirect.contains("?") ? "&" : "?") + encoded);
	}

	/** The token response of a grant, as JSON. */
	private String token(HttpExchange ex, Map<String, String> params) throws Refused {
		String id = params.get("client_id");
		String secret = params.get("client_secret");
		String basic = ex.getRequestHeaders().getFirst("Authorization");
		if (basic != null && basic.startsWith("Basic ")) {
			String[] idAndSecret = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			id = idAndSecret[0];
			secret = idAndSecret.length > 1 ? idAndSecret[1] : null;
		}
		if ((id != null && !clientKey.equals(id)) || (secret != null && !clientSecret.equals(secret))) {
			throw new Refused(401, "invalid_client");
		}
		boolean authenticated = id != null && secret != null;
		String grant = String.valueOf(params.get("grant_type"));
		switch (grant) {
		case "authorization_code":
			String redirect = codes.remove(String.valueOf(params.get("code")));
			// A code is exchanged only by an authenticated client, unlike RFC 6749, which also
			// lets a public client send just its client_id.
			if (!authenticated || redirect == null || !redirect.equals(params.get("redirect_uri"))) {
				throw new Refused(400, "invalid_grant");
			}
			break;
		case "password":
			if (!user.equals(params.get("username")) || !password.equals(params.get("password"))) {
				throw new Refused(400, "invalid_grant");
			}
			break;
		case "client_credentials":
			if (!authenticated) {
				throw new Refused(401, "invalid_client");
			}
			break;
		default:
			throw new Refused(400, "unsupported_grant_type");
		}
		// Access tokens are random and never stored, and a refresh_token is handed out although a
		// refresh_token grant is refused as unsupported_grant_type; the scope is echoed back as
		// requested.
		return "{\"access_token\": \"" + random() + "\", \"token_type\": \"bearer\", \"expires_in\": 3600"
				+ ("client_credentials".equals(grant) ? "" : ", \"refresh_token\": \"" + random() + "\"")
				+ (params.containsKey("scope") ? ", \"scope\": \"" + params.get("scope") + "\"" : "") + "}";
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static Map<String, String> decode(String query) {
		Map<String, String> params = new LinkedHashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
						equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** RFC 3986 percent-encoding. */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().add("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}
}
