package com.torrimex.tech;

/**
 * Stand-in for the host: an attribute property of a node type: its short code, the def type of
 * the attributes it describes, its XML name and its kind.
 */
public class Property
{
	private final String code;
	private final String defType;
	private final String xmlName;
	private final PropertyType type;
	private final boolean unbounded;
	private final String label;

	public Property(String code, String defType, String xmlName, PropertyType type, boolean unbounded, String label)
	{
		this.code = code;
		this.defType = defType;
		this.xmlName = xmlName;
		this.type = type;
		this.unbounded = unbounded;
		this.label = label;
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

	public String getXmlName()
	{
		return xmlName;
	}

	public PropertyType getType()
	{
		return type;
	}

	public boolean isUnbounded()
	{
		return unbounded;
	}

	public String getLabel()
	{
		return label;
	}
}
