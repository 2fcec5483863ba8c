package com.zenriza.runtime.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the host: a parsed JSON value (over Jackson's tree model).
 */
public class JsonNode {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final com.fasterxml.jackson.databind.JsonNode node;

	private JsonNode(com.fasterxml.jackson.databind.JsonNode node) {
		this.node = node;
	}

	public static JsonNode parse(InputStream in, String charset) throws IOException {
		return new JsonNode(MAPPER.readTree(new InputStreamReader(in, charset)));
	}

	public boolean isObject() {
		return node.isObject();
	}

	/** The member names of an object, in document order; empty for other values. */
	public List<String> keys() {
		List<String> keys = new ArrayList<>();
		node.fieldNames().forEachRemaining(keys::add);
		return keys;
	}

	/** The member of an object, or null when absent. */
	public JsonNode get(String key) {
		com.fasterxml.jackson.databind.JsonNode child = node.get(key);
		return child == null ? null : new JsonNode(child);
	}
}
