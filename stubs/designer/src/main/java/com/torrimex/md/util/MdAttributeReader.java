package com.torrimex.md.util;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.tech.Level;
import com.torrimex.tech.Property;
import com.torrimex.tech.PropertyType;
import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host: reads a node's attribute by short code. A code that the node's type
 * definition does not declare is refused; a node type without definition is read as it is.
 * PASSWORD values are returned revealed.
 */
public final class MdAttributeReader
{
	/** The node's type definition has no property with that short code. */
	public static class UnknownTechPropertyException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public UnknownTechPropertyException(String message)
		{
			super(message);
		}
	}

	private MdAttributeReader()
	{
	}

	private static Property property(String shortCode, MdNode node) throws UnknownTechPropertyException
	{
		Level level = node.getLevel();
		Property property = level == null ? null : level.getAttributeByShortCode(shortCode);
		if (level != null && property == null)
		{
			throw new UnknownTechPropertyException("Unknown property " + shortCode + " for " + node.getDefType());
		}
		return property;
	}

	/** The value of an attribute of that property: revealed when the property is a PASSWORD. */
	public static String reveal(Property property, String value)
	{
		if (value == null || property == null || property.getType() != PropertyType.PASSWORD)
		{
			return value;
		}
		try
		{
			return new SemaphoreManagerI().getStringAsciiInfo(value);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String readAttribute(String shortCode, MdNode node) throws UnknownTechPropertyException
	{
		return reveal(property(shortCode, node), node.getAttributeValueByShortCode(shortCode));
	}

	public static String readAttribute(String shortCode, MdNode node, String defaultValue) throws UnknownTechPropertyException
	{
		String value = readAttribute(shortCode, node);
		return value == null ? defaultValue : value;
	}

	public static boolean readAttribute(String shortCode, MdNode node, boolean defaultValue) throws UnknownTechPropertyException
	{
		String value = readAttribute(shortCode, node);
		return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}

	public static List<String> readAttributeList(String shortCode, MdNode node) throws UnknownTechPropertyException
	{
		property(shortCode, node);
		Attribute a = node.getAttributeByShortCode(shortCode);
		return a == null ? new ArrayList<>() : new ArrayList<>(a.getValues());
	}

	public static MdNode readAttributeRef(String shortCode, MdNode node) throws UnknownTechPropertyException
	{
		property(shortCode, node);
		Attribute a = node.getAttributeByShortCode(shortCode);
		return a != null && a.getRef() instanceof MdNode ? (MdNode) a.getRef() : null;
	}

	public static Map<String, String> readAttributeMap(String shortCode, MdNode node) throws UnknownTechPropertyException
	{
		property(shortCode, node);
		Attribute a = node.getAttributeByShortCode(shortCode);
		return a == null ? new LinkedHashMap<>() : new LinkedHashMap<>(a.getValueEntry());
	}
}
