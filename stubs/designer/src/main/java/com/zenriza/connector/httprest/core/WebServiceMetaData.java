package com.zenriza.connector.httprest.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the host (the product's REST connector): what one HTTP call is made of. The base
 * URL and the resource path (with {name} placeholders for path parameters), the verb, where each
 * parameter goes, the request body's content type, the security, proxy, key store and trust store
 * settings (as properties of their nodes: the security's "type" names its scheme), and the
 * certificate and host name checks. {@link #init()} makes it ready for the invoker.
 */
public class WebServiceMetaData
{
	/** Where a parameter's value is sent. */
	public enum ParameterLocation
	{
		path, query, header, cookie
	}

	/** How a content is handed over: AUTO gives the bytes as the server sent them, and their text. */
	public enum ContentType
	{
		AUTO
	}

	public static class Parameter
	{
		public ParameterLocation location;

		/** Whether the parameter is sent with an empty value, or left out. */
		public boolean allowEmptyValue;
	}

	public static class ContentMetadata
	{
		public ContentType mediaType;

		/** The Content-Type of the content. */
		public String contentType;
	}

	public static class RequestBody
	{
		public ContentMetadata content;
	}

	public static class WebServiceResponseMetaData
	{
		public ContentMetadata content;
	}

	public String baseUrl;

	public String verb;

	public String resource;

	/** The parameters by name. */
	public Map<String, Parameter> parameterByKey;

	public Boolean enableCertificateVerification;

	public Boolean enableHostnameVerification;

	public Map<String, Object> securityParams;

	public Map<String, Object> proxyParams;

	/** filePath, type and password of the key store; empty for none. */
	public Map<String, Object> keyStoreParams;

	/** filePath, type and password of the trust store; empty for none. */
	public Map<String, Object> trustStoreParams;

	public RequestBody request;

	public WebServiceResponseMetaData defaultResponse;

	/** Fills what is not set with its default: no parameters, GET, empty paths, checks on. */
	public void init()
	{
		verb = verb == null || verb.isEmpty() ? "GET" : verb.toUpperCase(Locale.ROOT); //$NON-NLS-1$
		baseUrl = baseUrl == null ? "" : baseUrl; //$NON-NLS-1$
		resource = resource == null ? "" : resource; //$NON-NLS-1$
		parameterByKey = parameterByKey == null ? new HashMap<>() : parameterByKey;
		enableCertificateVerification = !Boolean.FALSE.equals(enableCertificateVerification);
		enableHostnameVerification = !Boolean.FALSE.equals(enableHostnameVerification);
	}
}
