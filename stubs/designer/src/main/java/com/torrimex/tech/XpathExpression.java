package com.torrimex.tech;

/** Stand-in for the host: a named XPath expression of a node type. */
public class XpathExpression
{
	private final String expression;

	public XpathExpression(String expression)
	{
		this.expression = expression;
	}

	public String getExpression()
	{
		return expression;
	}
}
