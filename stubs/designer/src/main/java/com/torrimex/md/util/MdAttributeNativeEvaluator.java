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
			String value = value(m.group(1), node, variables);
			m.appendReplacement(result, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(result);
		return result.toString();
	}

	private static String value(String xpath, MdNode node, Map<String, Object> variables)
	{
		try
		{
			return MdXPath.evaluateString(node, xpath, variables);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String readAttribute(String shortCode, MdNode node, Map<String, Object> variables)
			throws MdAttributeReader.UnknownTechPropertyException
	{
		return evaluate(MdAttributeReader.readAttribute(shortCode, node), node, variables);
	}

	/**
	 * Puts the blocks of the old text back into a new text: where the new text holds the value of
	 * one of the old text's blocks, that value is replaced by the block.
	 */
	public static String preserveNatuveEvaluationBlock(MdNode node, String oldText, String newText)
	{
		if (oldText == null || newText == null)
		{
			return newText;
		}
		String result = newText;
		Matcher m = BLOCK.matcher(oldText);
		while (m.find())
		{
			String value = value(m.group(1), node, null);
			if (value != null && !value.isEmpty() && result.contains(value))
			{
				result = result.replaceFirst(Pattern.quote(value), Matcher.quoteReplacement(m.group()));
			}
		}
		return result;
	}
}
