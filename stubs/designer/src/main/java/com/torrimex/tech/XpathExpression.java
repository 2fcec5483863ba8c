package com.torrimex.tech;

/** Stand-in for the host: a named XPath expression of a node type. */
public class XpathExpression
{
	private final String name;
	private final String expression;

	public XpathExpression(String name, String expression)
	{
		this.name = name;
		this.expression = expression;
	}

	public String getName()
	{
		return name;
	}

	public String getExpression()
	{
		return expression;
	}
}
