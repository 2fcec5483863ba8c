package com.torrimex.httprest.impl;

import com.drarara.xdi.base.core.auth.AuthenticationFactory;
import com.drarara.xdi.designer.core.SSLContextFactory;
import com.drarara.xdi.designer.core.http.ApacheHttpClient;
import com.zenriza.connector.httprest.core.WebServiceExchange;
import com.zenriza.connector.httprest.core.WebServiceInvoker;
import com.zenriza.connector.httprest.core.WebServiceMetaData;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;

/**
 * Stand-in for the host (the product's REST connector): makes the HTTP call of a
 * {@link WebServiceMetaData} with the values of a {@link WebServiceExchange}, through
 * ApacheHttpClient. Path parameters replace their {name} (a WSDL location's (name)) in the resource
 * path, query parameters are added to the URL, header and cookie parameters become headers; an
 * empty value is sent only when the parameter allows it. The security's Authorization header comes
 * from AuthenticationFactory (Basic, OAuth 1.0a, OAuth 2, bearer token); NTLM answers the server's
 * challenges with the node's credentials. The proxy (host, port, username, password), the key and trust stores (filePath,
 * type, password) and the certificate and host name checks set up the connection.
 */
public class WebServiceInvokerImpl implements WebServiceInvoker
{
	/** The engine's context and statistics are not used: the call needs the metadata only. */
	public WebServiceInvokerImpl(WebServiceMetaData metaData, Object context, Object statistics)
	{
	}

	@Override
	public WebServiceExchange.WebServiceResponse handleRequest(WebServiceMetaData md, WebServiceExchange exchange) throws Exception
	{
		String resource = md.resource;
		StringBuilder query = new StringBuilder();
		Map<String, String> headers = new LinkedHashMap<>();
		List<String> cookies = new ArrayList<>();
		for (Map.Entry<String, WebServiceMetaData.Parameter> parameter : md.parameterByKey.entrySet())
		{
			String name = parameter.getKey();
			String value = exchange.params == null ? null : exchange.params.get(name);
			if (name == null || parameter.getValue().location == null || (value == null || value.isEmpty()) && !parameter.getValue().allowEmptyValue)
			{
				continue;
			}
			value = value == null ? "" : value; //$NON-NLS-1$
			switch (parameter.getValue().location)
			{
			case path:
				String encoded = encode(value).replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
				resource = resource.replace("{" + name + "}", encoded).replace("(" + name + ")", encoded); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				break;
			case query:
				query.append(query.length() == 0 ? "" : "&").append(encode(name)).append('=').append(encode(value)); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			case header:
				headers.put(name, value);
				break;
			default:
				cookies.add(name + "=" + value); //$NON-NLS-1$
				break;
			}
		}
		String url = md.baseUrl.endsWith("/") && resource.startsWith("/") ? md.baseUrl + resource.substring(1) : md.baseUrl + resource; //$NON-NLS-1$ //$NON-NLS-2$
		if (query.length() > 0)
		{
			url += (url.contains("?") ? "&" : "?") + query; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		ClassicRequestBuilder request = ClassicRequestBuilder.create(md.verb).setUri(url);
		headers.forEach(request::setHeader);
		if (!cookies.isEmpty())
		{
			request.setHeader("Cookie", String.join("; ", cookies)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String body = exchange.request == null ? null : exchange.request.get(null);
		if (body != null && md.request != null)
		{
			String type = md.request.content == null ? null : md.request.content.contentType;
			ContentType contentType = type == null || type.isEmpty() ? ContentType.TEXT_PLAIN : ContentType.parse(type);
			Charset charset = contentType.getCharset() != null ? contentType.getCharset() : StandardCharsets.UTF_8;
			request.setEntity(new ByteArrayEntity(body.getBytes(charset), contentType));
		}

		Credentials credentials = null;
		Map<String, Object> security = md.securityParams;
		if (security != null && "ntlm".equals(security.get("type"))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			credentials = ApacheHttpClient.createNTAuthCredentials(text(security, "userName"), //$NON-NLS-1$
					Objects.toString(security.get("password"), "").toCharArray(), text(security, "domain")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		else if (security != null && !headers.containsKey("Authorization")) //$NON-NLS-1$
		{
			String authorization = AuthenticationFactory.getAuthHeader(security, md.verb, new URL(url), md.proxyParams);
			if (authorization != null)
			{
				request.setHeader("Authorization", authorization); //$NON-NLS-1$
			}
		}

		Map<String, Object> keyStore = md.keyStoreParams == null ? Map.of() : md.keyStoreParams;
		Map<String, Object> trustStore = md.trustStoreParams == null ? Map.of() : md.trustStoreParams;
		SSLContext ssl = SSLContextFactory.createSSLContext(new SSLContextFactory.SSLContextParameters(null, text(keyStore, "type"), //$NON-NLS-1$
				text(keyStore, "filePath"), chars(keyStore, "password"), text(trustStore, "type"), text(trustStore, "filePath"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				chars(trustStore, "password"), null, md.enableCertificateVerification)); //$NON-NLS-1$
		String proxyHost = md.proxyParams == null ? null : text(md.proxyParams, "host"); //$NON-NLS-1$
		String port = proxyHost == null || proxyHost.isEmpty() ? null : text(md.proxyParams, "port"); //$NON-NLS-1$
		ApacheHttpClient.ProxyConfig proxy = proxyHost == null || proxyHost.isEmpty() ? null : new ApacheHttpClient.ProxyConfig(proxyHost,
				port == null || port.isEmpty() ? 80 : Integer.parseInt(port), text(md.proxyParams, "username"), text(md.proxyParams, "password")); //$NON-NLS-1$ //$NON-NLS-2$
		try (ApacheHttpClient client = ApacheHttpClient.build(proxy, new ApacheHttpClient.SslConfig(ssl, !md.enableHostnameVerification)))
		{
			return client.execute(request.build(), null, credentials, false, response -> {
				WebServiceExchange.WebServiceResponse result = new WebServiceExchange.WebServiceResponse();
				result.respInfos = new WebServiceExchange.ResponseInfos();
				result.respInfos.statusCode = String.valueOf(response.getCode());
				result.respInfos.reasonPhrase = response.getReasonPhrase();
				result.headers = new LinkedHashMap<>();
				result.cookies = new LinkedHashMap<>();
				for (Header header : response.getHeaders())
				{
					result.headers.merge(header.getName(), header.getValue(), (a, b) -> a + ", " + b); //$NON-NLS-1$
					if ("Set-Cookie".equalsIgnoreCase(header.getName()) && header.getValue().contains("=")) //$NON-NLS-1$ //$NON-NLS-2$
					{
						String cookie = header.getValue().split(";", 2)[0]; //$NON-NLS-1$
						result.cookies.put(cookie.substring(0, cookie.indexOf('=')).trim(), cookie.substring(cookie.indexOf('=') + 1).trim());
					}
				}
				byte[] content = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
				ContentType type = response.getEntity() == null ? null : ContentType.parseLenient(response.getEntity().getContentType());
				result.content = content;
				result.rawContent = new String(content, type != null && type.getCharset() != null ? type.getCharset() : StandardCharsets.UTF_8);
				return result;
			});
		}
	}

	private static String text(Map<String, Object> map, String key)
	{
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	private static char[] chars(Map<String, Object> map, String key)
	{
		String value = text(map, key);
		return value == null ? null : value.toCharArray();
	}

	private static String encode(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
