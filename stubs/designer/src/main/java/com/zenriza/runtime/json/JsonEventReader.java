package com.zenriza.runtime.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the host: reads JSON text as a stream of {@link JSonEvent}s, from START_DOCUMENT to
 * END_DOCUMENT. Strings and member names are given as they are written between their quotes (escape
 * sequences kept), numbers, true, false and null as VALUE events with their literal.
 */
public class JsonEventReader implements AutoCloseable
{
	private final Reader in;

	/** One entry per open container: true for an object. */
	private final Deque<Boolean> containers = new ArrayDeque<>();

	private boolean keyNext;

	private boolean started;

	private boolean ended;

	private int peeked = -2;

	public JsonEventReader(Reader in)
	{
		this.in = in;
	}

	/** Reads the stream's JSON text in that charset. */
	public JsonEventReader(InputStream in, String charset)
	{
		this(new InputStreamReader(in, Charset.forName(charset)));
	}

	public boolean hasNext()
	{
		return !ended;
	}

	public JSonEvent readNext() throws IOException
	{
		if (!started)
		{
			started = true;
			return JSonEvent.createStartDocument();
		}
		int c = read();
		while (c != -1 && (Character.isWhitespace(c) || c == ',' || c == ':'))
		{
			c = read();
		}
		switch (c)
		{
		case -1:
			if (ended || !containers.isEmpty())
			{
				throw new IOException("Unexpected end of JSON text");
			}
			ended = true;
			return JSonEvent.createEndDocument();
		case '{':
		case '[':
			containers.push(c == '{');
			keyNext = c == '{';
			return new JSonEvent(c == '{' ? JSonEvent.Type.START_OBJECT : JSonEvent.Type.START_ARRAY, null);
		case '}':
		case ']':
			if (containers.isEmpty() || containers.pop() != (c == '}'))
			{
				throw new IOException("Unbalanced " + (char) c + " in JSON text");
			}
			return completed(new JSonEvent(c == '}' ? JSonEvent.Type.END_OBJECT : JSonEvent.Type.END_ARRAY, null));
		case '"':
			String text = string();
			if (keyNext)
			{
				keyNext = false;
				return JSonEvent.createMember(text);
			}
			return completed(JSonEvent.createString(text));
		default:
			StringBuilder literal = new StringBuilder().append((char) c);
			for (c = peek(); c != -1 && !Character.isWhitespace(c) && ",:]}".indexOf(c) < 0; c = peek())
			{
				literal.append((char) read());
			}
			return completed(new JSonEvent(JSonEvent.Type.VALUE, literal.toString()));
		}
	}

	/** After a value, the next string in an object is a member name. */
	private JSonEvent completed(JSonEvent event)
	{
		keyNext = !containers.isEmpty() && containers.peek();
		return event;
	}

	private String string() throws IOException
	{
		StringBuilder b = new StringBuilder();
		for (int c = read(); c != '"'; c = read())
		{
			if (c == -1)
			{
				throw new IOException("Unterminated string in JSON text");
			}
			b.append((char) c);
			if (c == '\\')
			{
				b.append((char) read());
			}
		}
		return b.toString();
	}

	private int peek() throws IOException
	{
		if (peeked == -2)
		{
			peeked = in.read();
		}
		return peeked;
	}

	private int read() throws IOException
	{
		int c = peek();
		peeked = -2;
		return c;
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
