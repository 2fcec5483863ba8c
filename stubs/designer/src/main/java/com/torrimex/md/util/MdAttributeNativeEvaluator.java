package com.torrimex.md.util;

import com.torrimex.md.MdNode;
import com.torrimex.md.impl.custom.MdXPath;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host: evaluates the native evaluation blocks of an attribute value. A block is
 * written {@code {{xpath}}} and is replaced by the value of that XPath expression on the node;
 * text outside blocks, and plain text, is kept as it is.
 */
public final class MdAttributeNativeEvaluator
{
	private static final Pattern BLOCK = Pattern.compile("\\{\\{(.+?)\\}\\}");

	private MdAttributeNativeEvaluator()
	{
	}

	public static String evaluate(String text, MdNode node, Map<String, Object> variables)
	{
		if (text == null || node == null)
		{
			return text;
		}
		Matcher m = BLOCK.matcher(text);
		StringBuilder result = new StringBuilder();
		while (m.find())
		{
			String value = value(m.group(1), node);
			m.appendReplacement(result, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(result);
		return result.toString();
	}

	/** The attribute of that short code (see MdAttributeReader), its blocks evaluated. */
	public static String readAttribute(String shortCode, MdNode node, Map<String, Object> variables) throws MdAttributeReader.UnknownTechPropertyException
	{
		return evaluate(MdAttributeReader.readAttribute(shortCode, node), node, variables);
	}

	/**
	 * The new value, where the text that a block of the old value evaluates to is given back as
	 * that block: a value chosen by the user keeps the blocks of the one it replaces.
	 */
	public static String preserveNatuveEvaluationBlock(MdNode node, String oldValue, String newValue)
	{
		if (oldValue == null || newValue == null)
		{
			return newValue;
		}
		Matcher m = BLOCK.matcher(oldValue);
		String result = newValue;
		while (m.find())
		{
			String value = value(m.group(1), node);
			if (value != null && !value.isEmpty() && result.contains(value))
			{
				result = result.replaceFirst(Pattern.quote(value), Matcher.quoteReplacement(m.group()));
			}
		}
		return result;
	}

	private static String value(String xpath, MdNode node)
	{
		try
		{
			return MdXPath.evaluateString(node, xpath);
		}
		catch (Exception e)
		{
			return null;
		}
	}

}
