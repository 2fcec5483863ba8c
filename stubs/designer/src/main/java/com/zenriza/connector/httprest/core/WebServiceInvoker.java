package com.zenriza.connector.httprest.core;

/**
 * Stand-in for the host (the product's REST connector): makes the call that the metadata and the
 * exchange describe and returns the server's response.
 */
public interface WebServiceInvoker
{
	WebServiceExchange.WebServiceResponse handleRequest(WebServiceMetaData metaData, WebServiceExchange exchange) throws Exception;
}
