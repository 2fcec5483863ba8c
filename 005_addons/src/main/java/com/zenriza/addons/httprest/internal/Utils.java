/*
 * Helpers shared by both visitors for building the MdNode tree: creating a node of a given def
 * type and attaching it to a parent, and adding string attributes whose names are prefixed with
 * the node's def type. It also holds the logger the visitors write their debug traces to.
 */
package com.zenriza.addons.httprest.internal;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdFactoryHelper;

import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

	public static final Logger logger = LoggerFactory.getLogger("com.zenriza.reverse");

	protected final static MdNode createNode(MdNode parent, String type, String name) {
		MdNode node = createNode(parent, type);
		node.setName(name);

		return node;
	}

	/**
	 * A null parent yields a detached node, returned without being added anywhere.
	 */
	protected final static MdNode createNode(MdNode parent, String type) {
		MdNode node = MdFactoryHelper.createMdNode(type);

		if (parent != null) {
			parent.getNode().add(node);
		}

		return node;
	}

	protected final static void setAttributes(MdNode node, Map<String, Object> attributes) {
		if (node != null && attributes != null) {
			for (Entry<String, Object> attribute : attributes.entrySet()) {
				String name = attribute.getKey();
				Object value = attribute.getValue();

				setAttribute(node, name, value);
			}
		}
	}

	protected final static void setAttribute(MdNode node, String name, Object value) {
		// Null values add no attribute at all; other values are stored through String.valueOf, so
		// Boolean.TRUE becomes true.
		if (node != null && value != null) {
			String stringValue = String.valueOf(value);
			Attribute att = MdFactoryHelper.createAttribute(node.getDefType() + "." + name);
			att.setValue(stringValue);
			node.getAttribute().add(att);
		}
	}
}
