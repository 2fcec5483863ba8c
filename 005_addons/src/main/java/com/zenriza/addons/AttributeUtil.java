package com.zenriza.addons;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdFactoryHelper;
import com.torrimex.tech.Level;
import com.torrimex.tech.Property;
import com.torrimex.tech.PropertyType;
import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;

import java.util.List;
import java.util.Map;

/**
 * Writes a value into an attribute of a node that a wizard builds (a copy, or a child of it, that
 * is merged into the original node afterwards). A String sets the value, a List the values and a
 * Map the key/value entries; what the attribute held before is replaced. A code that the type
 * definition of the target (else of the original node) declares PASSWORD is stored protected.
 */
public final class AttributeUtil {

	private AttributeUtil() {
	}

	public static void setAttribute(String shortCode, String value, MdNode target, MdNode original) {
		if (value != null && !value.isEmpty() && isPassword(shortCode, target, original)) {
			try {
				SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
				semaphoreManager.getIsSemaphore("Incorrect Semaphore"); //$NON-NLS-1$
				value = semaphoreManager.setSemaphore(true, value);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		attribute(shortCode, target).setValue(value);
	}

	public static void setAttribute(String shortCode, List<String> values, MdNode target, MdNode original) {
		Attribute attribute = attribute(shortCode, target);
		attribute.getValues().clear();
		if (values != null) {
			attribute.getValues().addAll(values);
		}
	}

	public static void setAttribute(String shortCode, Map<String, String> entries, MdNode target, MdNode original) {
		Attribute attribute = attribute(shortCode, target);
		attribute.getValueEntry().clear();
		if (entries != null) {
			attribute.getValueEntry().putAll(entries);
		}
	}

	private static Property property(String shortCode, MdNode node) {
		Level level = node == null ? null : node.getLevel();
		return level == null ? null : level.getAttributeByShortCode(shortCode);
	}

	private static boolean isPassword(String shortCode, MdNode target, MdNode original) {
		Property property = property(shortCode, target) != null ? property(shortCode, target) : property(shortCode, original);
		return property != null && property.getType() == PropertyType.PASSWORD;
	}

	private static Attribute attribute(String shortCode, MdNode target) {
		Attribute attribute = target.getAttributeByShortCode(shortCode);
		if (attribute == null) {
			Property property = property(shortCode, target);
			attribute = MdFactoryHelper.createAttribute(property != null ? property.getDefType() : target.getDefType() + "." + shortCode); //$NON-NLS-1$
			target.getAttribute().add(attribute);
		}
		return attribute;
	}
}
