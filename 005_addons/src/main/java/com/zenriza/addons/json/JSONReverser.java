package com.zenriza.addons.json;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdFactoryHelper;

/**
 * Builds a detached JSON node tree from JSON data: a root object, array or value named "root";
 * object members become children named by their key; the elements of an array are merged into one
 * child named "item"; value nodes carry their type (string, number or boolean). The root's
 * substitute container is the parent node; the caller attaches the result.
 */
public class JSONReverser {

	private static final String PREFIX = "com.torrimex.json."; //$NON-NLS-1$
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private MdNode parentNode;

	public void setParentNode(MdNode parentNode) {
		this.parentNode = parentNode;
	}

	public MdNode reverse(InputStream in, String charset) throws Exception {
		JsonNode json = MAPPER.readTree(new InputStreamReader(in, charset));
		MdNode root = create(json, "root", "root"); //$NON-NLS-1$ //$NON-NLS-2$
		root.setSubstituteContainer(parentNode);
		return root;
	}

	/** Adds what the JSON data holds to a JSON node of the matching kind (object, array or value). */
	public void reverse(MdNode node, InputStream in, String charset) throws Exception {
		merge(node, MAPPER.readTree(new InputStreamReader(in, charset)));
	}

	private MdNode create(JsonNode json, String name, String prefix) {
		String kind = json.isObject() ? "Object" : json.isArray() ? "Array" : "Value"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		MdNode node = MdFactoryHelper.createMdNode(PREFIX + (prefix == null ? kind.toLowerCase() : prefix + kind));
		node.setName(name);
		merge(node, json);
		return node;
	}

	/** Adds what the JSON value holds to the node; a node keeps the kind and value type it got first. */
	private void merge(MdNode node, JsonNode json) {
		if (json.isObject() && node.getDefType().toLowerCase().endsWith("object")) { //$NON-NLS-1$
			Iterator<Map.Entry<String, JsonNode>> fields = json.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				mergeChild(node, field.getKey(), field.getValue());
			}
		} else if (json.isArray() && node.getDefType().toLowerCase().endsWith("array")) { //$NON-NLS-1$
			for (JsonNode element : json) {
				mergeChild(node, "item", element); //$NON-NLS-1$
			}
		} else if (json.isValueNode() && !json.isNull() && node.getAttributeValueByShortCode("type") == null) { //$NON-NLS-1$
			node.setAttribute("type", json.isNumber() ? "number" : json.isBoolean() ? "boolean" : "string", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	private void mergeChild(MdNode parent, String name, JsonNode json) {
		for (MdNode child : parent.getNode()) {
			if (name.equals(child.getName())) {
				merge(child, json);
				return;
			}
		}
		MdNode child = create(json, name, null);
		child.setPosition(BigInteger.valueOf(parent.getNode().size() + 1));
		parent.getNode().add(child);
	}
}
