package com.torrimex.md.util;

import com.torrimex.md.MdNode;
import com.torrimex.tech.Level;

/**
 * Stand-in for the host: reads a node's attribute by short code. A code that the node's type
 * definition does not declare is refused; a node type without definition is read as it is.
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

	public static String readAttribute(String shortCode, MdNode node) throws UnknownTechPropertyException
	{
		Level level = node.getLevel();
		if (level != null && level.getAttributeByShortCode(shortCode) == null)
		{
			throw new UnknownTechPropertyException("Unknown property " + shortCode + " for " + node.getDefType());
		}
		return node.getAttributeValueByShortCode(shortCode);
	}
}
