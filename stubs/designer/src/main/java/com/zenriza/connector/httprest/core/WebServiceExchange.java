package com.zenriza.connector.httprest.core;

import java.util.Map;

/**
 * Stand-in for the host (the product's REST connector): the values of one call (parameter values
 * by name, the request body under the null key) and, in {@link WebServiceResponse}, what the
 * server answered.
 */
public class WebServiceExchange
{
	public Map<String, String> params;

	public Map<String, String> request;

	/** The status line of a response. */
	public static class ResponseInfos
	{
		public String statusCode;

		public String reasonPhrase;
	}

	public static class WebServiceResponse
	{
		public ResponseInfos respInfos;

		/** The header values by name as the server sent it; repeated headers joined with ", ". */
		public Map<String, Object> headers;

		/** The cookies that the server set, values by name. */
		public Map<String, Object> cookies;

		/** The content as the response metadata asks for it (AUTO: its bytes). */
		public Object content;

		/** The content as text, in the charset of its Content-Type (else UTF-8). */
		public String rawContent;
	}
}
