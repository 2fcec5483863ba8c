package com.zenriza.stubs.couchbase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32C;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zenriza.stubs.couchbase.CouchbaseServer.Collection;
import com.zenriza.stubs.couchbase.CouchbaseServer.Document;
import com.zenriza.stubs.couchbase.KvService.Request;
import com.zenriza.stubs.couchbase.KvService.Response;

/**
 * Stand-in for the Couchbase Server's sub-document operations, the subset that the SDK's
 * transactions use: SUBDOC_MULTI_LOOKUP (GET, EXISTS, GET_DOC) and SUBDOC_MULTI_MUTATION
 * (DICT_ADD, DICT_UPSERT, REPLACE, DELETE, SET_DOC) on dotted object paths of the body or of the
 * extended attributes (xattrs), the virtual xattrs $document and $vbucket, the macros
 * ${Mutation.CAS} and ${Mutation.value_crc32c}, and the document flags MKDOC, ADD, ACCESS_DELETED
 * and CREATE_AS_DELETED (a document created as deleted is a tombstone that keeps its xattrs until
 * a full-document write revives it). A mutation applies all its commands or none.
 */
final class SubDocument
{
	static final int MULTI_LOOKUP = 0xd0, MULTI_MUTATION = 0xd1;

	// Commands
	private static final int GET_DOC = 0x00, SET_DOC = 0x01, GET = 0xc5, EXISTS = 0xc6, DICT_ADD = 0xc7, DICT_UPSERT = 0xc8, DELETE = 0xc9,
			REPLACE = 0xca;

	// Path flags and document flags
	private static final int CREATE_PATH = 0x01, XATTR_PATH = 0x04, EXPAND_MACROS = 0x10;
	private static final int MKDOC = 0x01, ADD = 0x02, ACCESS_DELETED = 0x04, CREATE_AS_DELETED = 0x08, KNOWN_DOC_FLAGS = 0x0f;

	// Status codes
	static final int PATH_NOT_FOUND = 0xc0, PATH_MISMATCH = 0xc1, VALUE_CANT_INSERT = 0xc5, DOC_NOT_JSON = 0xc6, PATH_EXISTS = 0xc9,
			MULTI_PATH_FAILURE = 0xcc, SUCCESS_DELETED = 0xcd, UNKNOWN_MACRO = 0xd0, UNKNOWN_VATTR = 0xd1, CANNOT_MODIFY_VATTR = 0xd2,
			MULTI_PATH_FAILURE_DELETED = 0xd3;

	private SubDocument()
	{
	}

	/** Runs a lookup or a mutation on the key's document; the caller holds the collection's lock. */
	static Response run(CouchbaseServer server, Collection collection, String key, Request request)
	{
		// Only the trailing doc-flags byte of the extras is read here, so an expiry sent in the
		// first four bytes is ignored; the server sets that expiry on the document.
		int docFlags = request.extras.length % 2 == 1 ? request.extras[request.extras.length - 1] & 0xff : 0;
		if ((docFlags & ~KNOWN_DOC_FLAGS) != 0)
		{
			return new Response(KvService.INVALID);
		}
		Document live = collection.documents.get(key);
		Document tombstone = collection.tombstones.get(key);
		Document current = live != null ? live : (docFlags & ACCESS_DELETED) != 0 ? tombstone : null;
		if (request.opcode == MULTI_LOOKUP)
		{
			return current == null ? new Response(KvService.NOT_FOUND) : lookup(current, current != live, request.value);
		}
		if ((docFlags & ADD) != 0 && (live != null || tombstone != null))
		{
			return new Response(KvService.EXISTS);
		}
		if (current == null && (request.cas != 0 || (docFlags & (MKDOC | ADD)) == 0))
		{
			return new Response(KvService.NOT_FOUND);
		}
		if (current != null && request.cas != 0 && request.cas != current.cas)
		{
			return new Response(KvService.EXISTS);
		}
		boolean deleted = current == null ? (docFlags & CREATE_AS_DELETED) != 0 : current != live;
		Mutation mutation = new Mutation(current, deleted);
		ByteBuffer commands = ByteBuffer.wrap(request.value);
		for (int index = 0; commands.hasRemaining(); index++)
		{
			int opcode = commands.get() & 0xff;
			int flags = commands.get() & 0xff;
			byte[] path = new byte[commands.getShort() & 0xffff];
			byte[] value = new byte[commands.getInt()];
			commands.get(path).get(value);
			int status = mutation.apply(opcode, flags, new String(path, StandardCharsets.UTF_8), value);
			if (status == KvService.UNKNOWN_COMMAND)
			{
				return new Response(status);
			}
			if (status != KvService.SUCCESS)
			{
				return new Response(deleted ? MULTI_PATH_FAILURE_DELETED : MULTI_PATH_FAILURE).value(new byte[] { (byte) index, 0, (byte) status });
			}
		}
		Response response = new Response(deleted ? SUCCESS_DELETED : KvService.SUCCESS);
		response.cas = server.nextCas();
		Document document = mutation.document(response.cas);
		(deleted ? collection.tombstones : collection.documents).put(key, document);
		(deleted ? collection.documents : collection.tombstones).remove(key);
		return response;
	}

	/** Each command's status, value length and value; the overall status tells whether all succeeded. */
	private static Response lookup(Document document, boolean deleted, byte[] specs)
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ByteBuffer commands = ByteBuffer.wrap(specs);
		boolean failed = false;
		while (commands.hasRemaining())
		{
			int opcode = commands.get() & 0xff;
			int flags = commands.get() & 0xff;
			byte[] rawPath = new byte[commands.getShort() & 0xffff];
			commands.get(rawPath);
			String path = new String(rawPath, StandardCharsets.UTF_8);
			int status = KvService.SUCCESS;
			byte[] value = new byte[0];
			if (opcode == GET_DOC)
			{
				value = document.value;
			}
			else if (opcode != GET && opcode != EXISTS)
			{
				return new Response(KvService.UNKNOWN_COMMAND);
			}
			else
			{
				boolean xattr = (flags & XATTR_PATH) != 0;
				JsonNode node = !xattr ? document.json() : path.startsWith("$") ? virtual(document, deleted) : document.xattrs();
				// A segment such as items[0] is looked up as a plain field name here, whereas the
				// server reads it as an index into an array.
				String[] segments = path.split("\\.", -1);
				if (node == null)
				{
					status = DOC_NOT_JSON;
				}
				else if (xattr && path.startsWith("$") && !node.has(segments[0]))
				{
					status = UNKNOWN_VATTR;
				}
				else
				{
					for (String segment : segments)
					{
						node = node != null && node.isObject() ? node.get(segment) : null;
					}
					status = node == null ? PATH_NOT_FOUND : KvService.SUCCESS;
					value = node != null && opcode == GET ? CouchbaseServer.bytes(node) : value;
				}
			}
			failed |= status != KvService.SUCCESS;
			body.writeBytes(ByteBuffer.allocate(6).putShort((short) status).putInt(value.length).array());
			body.writeBytes(value);
		}
		Response response = new Response(failed ? deleted ? MULTI_PATH_FAILURE_DELETED : MULTI_PATH_FAILURE : deleted ? SUCCESS_DELETED : KvService.SUCCESS);
		response.cas = document.cas;
		return response.value(body.toByteArray());
	}

	/** The virtual xattrs: $document (the document's metadata) and $vbucket (its hybrid logical clock). */
	private static JsonNode virtual(Document document, boolean deleted)
	{
		ObjectNode root = CouchbaseServer.MAPPER.createObjectNode();
		// The stub fills exptime with a fixed 0 and revid with the CAS; the server reports the
		// document's real expiry and its revision sequence number.
		root.putObject("$document").put("CAS", macroCas(document.cas)).put("revid", Long.toString(document.cas)).put("exptime", 0)
				.put("flags", document.flags).put("value_bytes", document.value.length).put("deleted", deleted).put("value_crc32c", crc32c(document.value));
		root.putObject("$vbucket").putObject("HLC").put("now", Long.toString(System.currentTimeMillis() / 1000)).put("mode", "real");
		return root;
	}

	/** ${Mutation.CAS}: the CAS as the server writes it, its eight bytes in little-endian order as hex. */
	static String macroCas(long cas)
	{
		return String.format("0x%016x", Long.reverseBytes(cas));
	}

	static String crc32c(byte[] value)
	{
		CRC32C crc = new CRC32C();
		crc.update(value);
		return String.format("0x%08x", crc.getValue());
	}

	/** The copy of a document that a mutation's commands change; it replaces the stored one when all succeed. */
	private static class Mutation
	{
		private byte[] body;
		private ObjectNode json;
		private final ObjectNode xattrs;
		private final int flags;
		private final List<Object[]> macros = new ArrayList<>();

		Mutation(Document current, boolean deleted)
		{
			body = current != null ? current.value : deleted ? new byte[0] : "{}".getBytes(StandardCharsets.UTF_8);
			xattrs = current != null ? current.xattrs().deepCopy() : CouchbaseServer.MAPPER.createObjectNode();
			flags = current != null ? current.flags : 0;
		}

		int apply(int opcode, int flags, String path, byte[] value)
		{
			if (opcode == SET_DOC)
			{
				body = value;
				json = null;
				return KvService.SUCCESS;
			}
			if (opcode != DICT_ADD && opcode != DICT_UPSERT && opcode != REPLACE && opcode != DELETE)
			{
				return KvService.UNKNOWN_COMMAND;
			}
			boolean xattr = (flags & XATTR_PATH) != 0;
			if (xattr && path.startsWith("$"))
			{
				return CANNOT_MODIFY_VATTR;
			}
			if (!xattr && json == null)
			{
				try
				{
					json = (ObjectNode) CouchbaseServer.MAPPER.readTree(body);
				}
				catch (IOException | ClassCastException e)
				{
					return DOC_NOT_JSON;
				}
			}
			JsonNode fragment = null;
			if (opcode != DELETE)
			{
				try
				{
					fragment = CouchbaseServer.MAPPER.readTree(value);
				}
				catch (IOException e)
				{
					return VALUE_CANT_INSERT;
				}
				if (fragment == null || fragment.isMissingNode())
				{
					return VALUE_CANT_INSERT;
				}
			}
			String[] segments = path.split("\\.", -1);
			ObjectNode parent = xattr ? xattrs : json;
			for (int i = 0; i < segments.length - 1; i++)
			{
				JsonNode child = parent.get(segments[i]);
				// An xattr's own name is created with its first path, as the SDK's client record expects
				if (child == null && ((flags & CREATE_PATH) != 0 || (xattr && i == 0)) && opcode != DELETE && opcode != REPLACE)
				{
					child = parent.putObject(segments[i]);
				}
				if (child == null)
				{
					return PATH_NOT_FOUND;
				}
				if (!child.isObject())
				{
					return PATH_MISMATCH;
				}
				parent = (ObjectNode) child;
			}
			String field = segments[segments.length - 1];
			if (opcode == DICT_ADD && parent.has(field))
			{
				return PATH_EXISTS;
			}
			if ((opcode == REPLACE || opcode == DELETE) && !parent.has(field))
			{
				return PATH_NOT_FOUND;
			}
			if (opcode == DELETE)
			{
				parent.remove(field);
				return KvService.SUCCESS;
			}
			if ((flags & EXPAND_MACROS) != 0 && fragment.isTextual())
			{
				String macro = fragment.asText();
				// ${Mutation.seqno} gets UNKNOWN_MACRO in this stub, while the server expands it
				// to the mutation's sequence number.
				if (!"${Mutation.CAS}".equals(macro) && !"${Mutation.value_crc32c}".equals(macro))
				{
					return UNKNOWN_MACRO;
				}
				macros.add(new Object[] { parent, field, macro });
			}
			parent.set(field, fragment);
			return KvService.SUCCESS;
		}

		/** The changed document with its new CAS, the macros expanded. */
		Document document(long cas)
		{
			if (json != null)
			{
				body = CouchbaseServer.bytes(json);
			}
			for (Object[] macro : macros)
			{
				((ObjectNode) macro[0]).put((String) macro[1], "${Mutation.CAS}".equals(macro[2]) ? macroCas(cas) : crc32c(body));
			}
			boolean isJson;
			try
			{
				isJson = !CouchbaseServer.MAPPER.readTree(body).isMissingNode();
			}
			catch (IOException e)
			{
				isJson = false;
			}
			return new Document(body, flags, isJson ? CouchbaseServer.DATATYPE_JSON : 0, cas, xattrs);
		}
	}
}
