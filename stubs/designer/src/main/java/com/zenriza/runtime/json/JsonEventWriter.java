package com.zenriza.runtime.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the host: writes a stream of {@link JSonEvent}s as compact JSON text. Commas are
 * placed from the structure; START_DOCUMENT, END_DOCUMENT and the array item events write nothing.
 * Member names and strings are escaped, unless string escaping is skipped (text that is already
 * escaped, such as what {@link JsonEventReader} reads).
 */
public class JsonEventWriter implements AutoCloseable
{
	private final Writer out;

	/** One entry per open object or array: whether it holds a value already. */
	private final Deque<Boolean> containers = new ArrayDeque<>();

	private boolean afterMember;

	private boolean skipStringEscaping;

	public JsonEventWriter(OutputStream out, String encoding) throws IOException
	{
		this.out = new OutputStreamWriter(out, encoding);
	}

	public void setSkipStringEscaping(boolean skipStringEscaping)
	{
		this.skipStringEscaping = skipStringEscaping;
	}

	public void add(JSonEvent event)
	{
		add(event, !skipStringEscaping);
	}

	/** Writes the event; member names and strings are escaped, or written as they are (already escaped text). */
	public void add(JSonEvent event, boolean escape)
	{
		try
		{
			switch (event.getType())
			{
			case MEMBER:
				separate();
				out.write(quote(event.getName(), escape) + ":");
				afterMember = true;
				break;
			case STRING:
				value(quote(event.getName(), escape));
				break;
			case VALUE:
				value(event.getName());
				break;
			case START_OBJECT:
			case START_ARRAY:
				value(event.getType() == JSonEvent.Type.START_OBJECT ? "{" : "[");
				containers.push(false);
				break;
			case END_OBJECT:
			case END_ARRAY:
				containers.pop();
				out.write(event.getType() == JSonEvent.Type.END_OBJECT ? "}" : "]");
				break;
			default:
				break;
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private void value(String text) throws IOException
	{
		if (!afterMember)
		{
			separate();
		}
		afterMember = false;
		out.write(text);
	}

	private void separate() throws IOException
	{
		if (!containers.isEmpty())
		{
			if (containers.pop())
			{
				out.write(',');
			}
			containers.push(true);
		}
	}

	private static String quote(String text, boolean escape)
	{
		if (!escape)
		{
			return '"' + text + '"';
		}
		StringBuilder b = new StringBuilder("\"");
		for (char c : text.toCharArray())
		{
			if (c == '"' || c == '\\')
			{
				b.append('\\').append(c);
			}
			else if (c < 0x20)
			{
				b.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				b.append(c);
			}
		}
		return b.append('"').toString();
	}

	public void flush() throws IOException
	{
		out.flush();
	}

	@Override
	public void close()
	{
		try
		{
			out.close();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
