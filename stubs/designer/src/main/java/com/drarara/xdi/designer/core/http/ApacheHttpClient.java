package com.drarara.xdi.designer.core.http;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.net.URIBuilder;

/**
 * Stand-in for the host: the Designer's HTTP client helper, over Apache HttpClient 5 (classic).
 */
public class ApacheHttpClient implements AutoCloseable {

	/** The SSL context that HTTPS connections use. */
	public static class SslConfig {
		private final SSLContext sslContext;

		public SslConfig(SSLContext sslContext) {
			this.sslContext = sslContext;
		}
	}

	private final CloseableHttpClient client;

	private ApacheHttpClient(CloseableHttpClient client) {
		this.client = client;
	}

	public static ApacheHttpClient build(SslConfig sslConfig) {
		PoolingHttpClientConnectionManagerBuilder cm = PoolingHttpClientConnectionManagerBuilder.create();
		if (sslConfig != null && sslConfig.sslContext != null) {
			cm.setTlsSocketStrategy(new DefaultClientTlsStrategy(sslConfig.sslContext));
		}
		return new ApacheHttpClient(HttpClients.custom().setConnectionManager(cm.build()).build());
	}

	public static Credentials createBasicAuthCredentials(String user, char[] password) {
		return new UsernamePasswordCredentials(user, password);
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

	private <T> T execute(HttpUriRequestBase request, Map<String, Object> headers, Credentials credentials, boolean preemptive,
			HttpClientResponseHandler<T> handler) throws IOException {
		if (headers != null) {
			headers.forEach((k, v) -> request.setHeader(k, String.valueOf(v)));
		}
		HttpClientContext context = HttpClientContext.create();
		if (credentials instanceof UsernamePasswordCredentials) {
			UsernamePasswordCredentials up = (UsernamePasswordCredentials) credentials;
			if (preemptive) {
				String token = up.getUserName() + ":" + new String(up.getUserPassword());
				request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
			} else {
				BasicCredentialsProvider provider = new BasicCredentialsProvider();
				provider.setCredentials(new AuthScope(null, -1), up);
				context.setCredentialsProvider(provider);
			}
		}
		return client.execute(request, context, handler);
	}

	@Override
	public void close() throws IOException {
		client.close();
	}
}
