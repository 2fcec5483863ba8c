/*
 * Reads a JSON stream event by event with a JSON-P parser and hands each event to a subclass hook,
 * which builds and stores the documents. The hooks share the parser, the cluster handles, the
 * output stream and the depth counter kept here. integrate() brackets everything the hooks write
 * in '[' and ']', calls finalizeIntegration() once the input is exhausted, and returns the
 * statistics map that the subclass fills. The parser is closed when integrate() ends, whether it
 * succeeded or failed.
 */
package com.torrimex.couchbase.integration;

import com.couchbase.client.java.AsyncCluster;
import com.couchbase.client.java.Cluster;
import com.torrimex.couchbase.common.CouchbaseUtil;

import jakarta.json.Json;
import jakarta.json.stream.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class CouchbaseIntegrator implements Closeable {

	public static final char OBJECT_OPEN = '{';
	public static final char OBJECT_CLOSE = '}';
	public static final char ARRAY_OPEN = '[';
	public static final char ARRAY_CLOSE = ']';
	
	public static final String FALSE = "false";
	public static final String TRUE = "true";

	// Depth level of the objects holding the data of one document
	public static final int COUCHBASE_NEW_DATA_LEVEL = 1;

	/**
	 * Key prefixes for output rows: the node name passed through CouchbaseUtil.enquote, followed
	 * by ':', turned into bytes with the platform default charset.
	 */
	protected static final byte[] ID_KEY = new StringBuilder(CouchbaseUtil.enquote(CouchbaseUtil.ID_NODE_NAME)).append(':').toString().getBytes();
	protected static final byte[] INDEX_KEY = new StringBuilder(CouchbaseUtil.enquote(CouchbaseUtil.INDEX_NODE_NAME)).append(':').toString().getBytes();
	protected static final byte[] SCORE_KEY = new StringBuilder(CouchbaseUtil.enquote(CouchbaseUtil.SCORE_NODE_NAME)).append(':').toString().getBytes();
	protected static final byte[] CONTENT_KEY = new StringBuilder(CouchbaseUtil.enquote(CouchbaseUtil.CONTENT_NODE_NAME)).append(':').toString().getBytes();

    protected JsonParser jsonParser = null;
	protected Cluster cluster = null;
	protected AsyncCluster asyncCluster = null;
	protected OutputStream outputStream = null;
	
	protected Map<String, Number>  statistics = new HashMap<>();
	
	/**
	 * Nesting depth, raised before startObject() and lowered before endObject(), so a top-level
	 * object inside the outer array is seen at 1 when it opens and at 0 when it closes.
	 */
	protected int depthLevel = 0;
	
//**********************************************************************
//Constructors
//**********************************************************************
	public CouchbaseIntegrator(InputStream inputStream, Cluster cluster, OutputStream outputStream) {
		this.jsonParser = Json.createParser(inputStream);
		this.cluster = cluster;
		this.asyncCluster = (cluster != null) ? cluster.async() : null;
		this.outputStream = outputStream;
		
		// Called from the constructor, so a subclass override runs before that subclass's field
		// initializers and constructor body.
		initializeStatistics();
	}
	
//**********************************************************************
//Abstract methods
//**********************************************************************
	public abstract void initializeStatistics();
	public abstract void updateStatistics();
	
	protected abstract void startObject();
	public abstract void endObject() throws Exception;
	
	protected abstract void keyName(String key);
	protected abstract void valueFalse();
	protected abstract void valueTrue();
	protected abstract void valueNumber(Number valueNumber);
	protected abstract void valueString(String valueString);
	
	protected abstract void endArray();
	protected abstract void startArray();
	
	protected abstract void valueNull();
	protected abstract void finalizeIntegration() throws Exception;

	public Map<String, Number> integrate() throws Exception {
		try {
			// '[' is written before any hook runs, and ']' only after finalizeIntegration()
			// returns, so a failure leaves the output array without its closing bracket.
			outputStream.write(ARRAY_OPEN);
			
			while (jsonParser.hasNext()) {
				JsonParser.Event event = jsonParser.next();
				
				switch(event) {
					case START_ARRAY:
						startArray();
						break;
						
					case START_OBJECT:
						depthLevel++;
						startObject();
						break;
						
					case KEY_NAME:
						String key = jsonParser.getString();
						keyName(key);
						break;
						
					case VALUE_STRING:
						String valueString = jsonParser.getString();
						valueString(valueString);
						break;
						
					case VALUE_NUMBER:
						// Integral numbers come back as Long through getLong(), e.g. 12 gives 12L,
						// while others such as 0.05 stay BigDecimal so their exact digits are
						// kept.
						Number valueNumber = jsonParser.isIntegralNumber() ? Long.valueOf(jsonParser.getLong()) : jsonParser.getBigDecimal();
						valueNumber(valueNumber);
						break;
						
					case VALUE_TRUE:
						valueTrue();
						break;
						
					case VALUE_FALSE:
						valueFalse();
						break;
						
					case VALUE_NULL:
						valueNull();
						break;
						
					case END_OBJECT:
						depthLevel--;
						endObject();
						break;
						
					case END_ARRAY:
						endArray();
						break;
						
					default:
						break;
				}
			}
			
			finalizeIntegration();
			outputStream.write(ARRAY_CLOSE);
		}
		catch (Exception e) {
			// Any failure, checked or not, is rethrown wrapped, with the original as its cause.
			throw new Exception(e);
		}
		finally {
			// Runs on success and on failure; close() here closes only the parser, not the output
			// stream or the cluster.
			close();
		}
		return statistics;
	}
	
	@Override
	public void close() throws IOException {
		if (jsonParser != null) {
			jsonParser.close();
		}
	}
}
