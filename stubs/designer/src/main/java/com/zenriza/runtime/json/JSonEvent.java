package com.zenriza.runtime.json;

/**
 * Stand-in for the host: one event of a JSON stream, as {@link JsonEventReader} reads them and
 * {@link JsonEventWriter} writes them. Its name is the member name of a MEMBER, the text of a
 * STRING (without quotes, as written in the JSON text) and the literal of a VALUE (number, true,
 * false, null).
 */
public class JSonEvent
{
	public enum Type
	{
		START_DOCUMENT, END_DOCUMENT, START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, START_ITEM_ARRAY, END_ITEM_ARRAY, MEMBER,
		STRING, VALUE
	}

	private final Type type;

	private final String name;

	public JSonEvent(Type type, String name)
	{
		this.type = type;
		this.name = name;
	}

	public Type getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public static JSonEvent createStartDocument()
	{
		return new JSonEvent(Type.START_DOCUMENT, null);
	}

	public static JSonEvent createEndDocument()
	{
		return new JSonEvent(Type.END_DOCUMENT, null);
	}

	public static JSonEvent createStartObject()
	{
		return new JSonEvent(Type.START_OBJECT, null);
	}

	public static JSonEvent createEndObject()
	{
		return new JSonEvent(Type.END_OBJECT, null);
	}

	public static JSonEvent createStartArray()
	{
		return new JSonEvent(Type.START_ARRAY, null);
	}

	public static JSonEvent createEndArray()
	{
		return new JSonEvent(Type.END_ARRAY, null);
	}

	/** A number, boolean or null literal; the kind that the caller gives is told by the literal itself. */
	public static JSonEvent createValue(String literal, int kind)
	{
		return new JSonEvent(Type.VALUE, literal);
	}

	public static JSonEvent createMember(String name)
	{
		return new JSonEvent(Type.MEMBER, name);
	}

	public static JSonEvent createString(String value)
	{
		return new JSonEvent(Type.STRING, value);
	}

	@Override
	public String toString()
	{
		return type + (name == null ? "" : " " + name);
	}
}
