package com.drarara.xdi.designer.core.http;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthSchemeFactory;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.StandardAuthScheme;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.auth.BasicSchemeFactory;
import org.apache.hc.client5.http.impl.auth.BearerSchemeFactory;
import org.apache.hc.client5.http.impl.auth.DigestSchemeFactory;
import org.apache.hc.client5.http.impl.auth.NTLMSchemeFactory;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;

/**
 * Stand-in for the host: the Designer's HTTP client helper, over Apache HttpClient 5 (classic).
 */
public class ApacheHttpClient implements AutoCloseable {

	/** The SSL context that HTTPS connections use, and whether the server's certificate may name another host. */
	public static class SslConfig {
		private final SSLContext sslContext;
		private final boolean noHostnameVerification;

		public SslConfig(SSLContext sslContext) {
			this(sslContext, false);
		}

		public SslConfig(SSLContext sslContext, boolean noHostnameVerification) {
			this.sslContext = sslContext;
			this.noHostnameVerification = noHostnameVerification;
		}
	}

	/** The HTTP proxy that calls go through, with its credentials when it wants some. */
	public static class ProxyConfig {
		private final String host;
		private final int port;
		private final String user;
		private final String password;

		public ProxyConfig(String host, int port, String user, String password) {
			this.host = host;
			this.port = port;
			this.user = user;
			this.password = password;
		}
	}

	private final CloseableHttpClient client;
	private final ProxyConfig proxyConfig;

	private ApacheHttpClient(CloseableHttpClient client, ProxyConfig proxyConfig) {
		this.client = client;
		this.proxyConfig = proxyConfig;
	}

	public static ApacheHttpClient build(SslConfig sslConfig) {
		return build(null, sslConfig);
	}

	public static ApacheHttpClient build(ProxyConfig proxyConfig, SslConfig sslConfig) {
		PoolingHttpClientConnectionManagerBuilder cm = PoolingHttpClientConnectionManagerBuilder.create();
		if (sslConfig != null && sslConfig.sslContext != null) {
			cm.setTlsSocketStrategy(sslConfig.noHostnameVerification ? new DefaultClientTlsStrategy(sslConfig.sslContext, NoopHostnameVerifier.INSTANCE)
					: new DefaultClientTlsStrategy(sslConfig.sslContext));
		}
		// NTLM is no longer among the client's default schemes: register and prefer it beside them, for NTLM credentials
		HttpClientBuilder builder = HttpClients.custom().setConnectionManager(cm.build()).setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeFactory>create()
				.register(StandardAuthScheme.BASIC, BasicSchemeFactory.INSTANCE).register(StandardAuthScheme.DIGEST, DigestSchemeFactory.INSTANCE)
				.register(StandardAuthScheme.BEARER, BearerSchemeFactory.INSTANCE).register(StandardAuthScheme.NTLM, NTLMSchemeFactory.INSTANCE).build())
				.setDefaultRequestConfig(RequestConfig.custom().setTargetPreferredAuthSchemes(List.of(StandardAuthScheme.NTLM, StandardAuthScheme.BEARER,
						StandardAuthScheme.DIGEST, StandardAuthScheme.BASIC)).build());
		if (proxyConfig != null) {
			builder.setProxy(new HttpHost(proxyConfig.host, proxyConfig.port));
		}
		return new ApacheHttpClient(builder.build(), proxyConfig);
	}

	public static Credentials createBasicAuthCredentials(String user, char[] password) {
		return new UsernamePasswordCredentials(user, password);
	}

	/** NTLM credentials: the client answers the server's NTLM challenges with them. */
	public static Credentials createNTAuthCredentials(String user, char[] password, String domain) {
		return new NTCredentials(user, password, null, domain);
	}

	public <T> T get(String url, Map<String, ?> query, Map<String, Object> headers, Credentials credentials, boolean preemptive,
			HttpClientResponseHandler<T> handler) throws IOException {
		try {
			URIBuilder uri = new URIBuilder(url);
			if (query != null) {
				query.forEach((k, v) -> uri.addParameter(k, String.valueOf(v)));
			}
			return execute(new HttpGet(uri.build()), headers, credentials, preemptive, handler);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	public <T> T post(String url, String body, Map<String, Object> headers, Credentials credentials, boolean preemptive,
			HttpClientResponseHandler<T> handler) throws IOException {
		HttpPost post = new HttpPost(URI.create(url));
		Object type = headers == null ? null : headers.get("Content-Type");
		post.setEntity(new StringEntity(body, type == null ? ContentType.APPLICATION_JSON : ContentType.parse(type.toString())));
		return execute(post, headers, credentials, preemptive, handler);
	}

	/** Posts the parameters as an HTML form (application/x-www-form-urlencoded, UTF-8). */
	public <T> T post(String url, Map<String, String> parameters, Map<String, Object> headers, Credentials credentials, boolean preemptive,
			HttpClientResponseHandler<T> handler) throws IOException {
		HttpPost post = new HttpPost(URI.create(url));
		List<NameValuePair> form = new ArrayList<>();
		parameters.forEach((k, v) -> form.add(new BasicNameValuePair(k, v)));
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		return execute(post, headers, credentials, preemptive, handler);
	}

	public <T> T execute(ClassicHttpRequest request, Map<String, Object> headers, Credentials credentials, boolean preemptive,
			HttpClientResponseHandler<T> handler) throws IOException {
		if (headers != null) {
			headers.forEach((k, v) -> {
				if (v != null) {
					request.setHeader(k, String.valueOf(v));
				}
			});
		}
		HttpClientContext context = HttpClientContext.create();
		BasicCredentialsProvider provider = new BasicCredentialsProvider();
		if (proxyConfig != null && proxyConfig.user != null && !proxyConfig.user.isEmpty()) {
			provider.setCredentials(new AuthScope(proxyConfig.host, proxyConfig.port), new UsernamePasswordCredentials(proxyConfig.user,
					proxyConfig.password == null ? new char[0] : proxyConfig.password.toCharArray()));
		}
		if (credentials instanceof UsernamePasswordCredentials && preemptive) {
			UsernamePasswordCredentials up = (UsernamePasswordCredentials) credentials;
			String token = up.getUserName() + ":" + new String(up.getUserPassword());
			request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
		} else if (credentials != null) {
			provider.setCredentials(new AuthScope(null, -1), credentials);
		}
		context.setCredentialsProvider(provider);
		return client.execute(request, context, handler);
	}

	@Override
	public void close() throws IOException {
		client.close();
	}
}
