package com.torrimex.tech;

/**
 * Stand-in for the host: an attribute property of a node type: its short code, the def type of
 * the attributes it describes, its kind and whether it holds a list of values (or of entries).
 */
public class Property
{
	private final String code;
	private final String defType;
	private final PropertyType type;
	private final boolean unbounded;

	public Property(String code, String defType, PropertyType type, boolean unbounded)
	{
		this.code = code;
		this.defType = defType;
		this.type = type;
		this.unbounded = unbounded;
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

	public boolean isUnbounded()
	{
		return unbounded;
	}

	public boolean isKeyValue()
	{
		return type == PropertyType.KEY_VALUE;
	}

	/** The name of the attribute in the node's XML (and XPath) form: its short code. */
	public String getXmlName()
	{
		return code;
	}
}
