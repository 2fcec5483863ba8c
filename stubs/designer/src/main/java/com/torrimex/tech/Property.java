package com.torrimex.tech;

/**
 * Stand-in for the host: an attribute property of a node type: its short code, the def type of
 * the attributes it describes and its kind.
 */
public class Property
{
	private final String code;
	private final String defType;
	private final PropertyType type;

	public Property(String code, String defType, PropertyType type)
	{
		this.code = code;
		this.defType = defType;
		this.type = type;
	}

	/** The short code. */
	public String getCode()
	{
		return code;
	}

	/** The def type of the attributes of this property. */
	public String getDefType()
	{
		return defType;
	}

	public PropertyType getType()
	{
		return type;
	}

	/** The name of the attribute in the node's XML (and XPath) form: its short code. */
	public String getXmlName()
	{
		return code;
	}
}
