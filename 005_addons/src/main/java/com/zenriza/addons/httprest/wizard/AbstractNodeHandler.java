/*
 * Gives node handlers a shared helper that evaluates a named attribute code on a model node.
 */
package com.zenriza.addons.httprest.wizard;

import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdAttributeNativeEvaluator;
import com.torrimex.md.util.MdAttributeReader;

import org.apache.logging.log4j.LogManager;

public abstract class AbstractNodeHandler implements NodeHandlerI {

	protected static String readAttribute(String code, MdNode node) {
		String evaluatedValue = null;
		try {
			evaluatedValue = MdAttributeNativeEvaluator.readAttribute(code, node, null);
		} catch (MdAttributeReader.UnknownTechPropertyException e) {
			LogManager.getLogger().error("Error while reading attribute", e);
		}
		// Stays null when the attribute property is unknown, so callers must be ready for null.
		return evaluatedValue;
	}

}
