/*
 * Serves the data-service binary protocol from memory with less than Couchbase Server does: one
 * user and password held by the server object, no expiry, locks or durability, and only the
 * opcodes dispatched below.
 */
package com.zenriza.stubs.couchbase;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zenriza.stubs.couchbase.CouchbaseServer.Bucket;
import com.zenriza.stubs.couchbase.CouchbaseServer.Collection;
import com.zenriza.stubs.couchbase.CouchbaseServer.Document;

/**
 * Stand-in for the Couchbase Server's data service: the memcached binary protocol on a socket, one
 * thread per connection, requests answered in order. It negotiates features (HELLO), serves its
 * error map, authenticates with SASL PLAIN and SCRAM-SHA1/256/512, selects a bucket, returns the
 * cluster configuration, resolves collection ids and keeps documents with GET, SET (upsert), ADD
 * (insert), REPLACE and DELETE, and sub-document lookups and mutations ({@link SubDocument}). Every
 * opcode goes through {@link Connection#dispatch}.
 */
class KvService
{
	// Opcodes
	static final int GET = 0x00, SET = 0x01, ADD = 0x02, REPLACE = 0x03, DELETE = 0x04, NOOP = 0x0a, HELLO = 0x1f;
	static final int SASL_LIST_MECHS = 0x20, SASL_AUTH = 0x21, SASL_STEP = 0x22, SELECT_BUCKET = 0x89;
	static final int GET_CLUSTER_CONFIG = 0xb5, GET_COLLECTION_ID = 0xbb, GET_ERROR_MAP = 0xfe;

	// Status codes, with the name, description and attributes the error map gives them
	static final int SUCCESS = 0x00, NOT_FOUND = 0x01, EXISTS = 0x02, INVALID = 0x04, NO_BUCKET = 0x08, AUTH_ERROR = 0x20,
			AUTH_CONTINUE = 0x21, ACCESS_ERROR = 0x24, UNKNOWN_COMMAND = 0x81, UNKNOWN_COLLECTION = 0x88, UNKNOWN_SCOPE = 0x8c;
	private static final Object[][] STATUSES = {
			{ SUCCESS, "SUCCESS", "Success", new String[] { "success" } },
			{ NOT_FOUND, "KEY_ENOENT", "Not found", new String[] { "item-only" } },
			{ EXISTS, "KEY_EEXISTS", "Key exists or CAS mismatch", new String[] { "item-only" } },
			{ INVALID, "EINVAL", "Invalid request", new String[] { "invalid-input" } },
			{ NO_BUCKET, "NO_BUCKET", "No bucket selected", new String[] { "conn-state-invalidated" } },
			{ AUTH_ERROR, "AUTH_ERROR", "Authentication failed", new String[] { "auth" } },
			{ AUTH_CONTINUE, "AUTH_CONTINUE", "Continue authentication", new String[] { "auth", "special-handling" } },
			{ ACCESS_ERROR, "EACCESS", "No access", new String[] { "auth" } },
			{ UNKNOWN_COMMAND, "UNKNOWN_COMMAND", "Unknown command", new String[] { "support" } },
			{ UNKNOWN_COLLECTION, "UNKNOWN_COLLECTION", "Unknown collection", new String[] { "fetch-config" } },
			{ UNKNOWN_SCOPE, "UNKNOWN_SCOPE", "Unknown scope", new String[] { "fetch-config" } },
			{ SubDocument.PATH_NOT_FOUND, "SUBDOC_PATH_ENOENT", "Subdoc: path not found", new String[] { "subdoc", "item-only" } },
			{ SubDocument.PATH_MISMATCH, "SUBDOC_PATH_MISMATCH", "Subdoc: path mismatch", new String[] { "subdoc", "item-only" } },
			{ SubDocument.VALUE_CANT_INSERT, "SUBDOC_VALUE_CANTINSERT", "Subdoc: value is not JSON", new String[] { "subdoc", "invalid-input" } },
			{ SubDocument.DOC_NOT_JSON, "SUBDOC_DOC_NOT_JSON", "Subdoc: document is not JSON", new String[] { "subdoc", "item-only" } },
			{ SubDocument.PATH_EXISTS, "SUBDOC_PATH_EEXISTS", "Subdoc: path exists", new String[] { "subdoc", "item-only" } },
			{ SubDocument.MULTI_PATH_FAILURE, "SUBDOC_MULTI_PATH_FAILURE", "Subdoc: a path failed", new String[] { "subdoc", "item-only" } },
			{ SubDocument.SUCCESS_DELETED, "SUBDOC_SUCCESS_DELETED", "Subdoc: success on a deleted document", new String[] { "success", "subdoc" } },
			{ SubDocument.UNKNOWN_MACRO, "SUBDOC_XATTR_UNKNOWN_MACRO", "Subdoc: unknown macro", new String[] { "subdoc", "invalid-input" } },
			{ SubDocument.UNKNOWN_VATTR, "SUBDOC_XATTR_UNKNOWN_VATTR", "Subdoc: unknown virtual xattr", new String[] { "subdoc", "invalid-input" } },
			{ SubDocument.CANNOT_MODIFY_VATTR, "SUBDOC_XATTR_CANT_MODIFY_VATTR", "Subdoc: virtual xattrs are read-only", new String[] { "subdoc", "invalid-input" } },
			{ SubDocument.MULTI_PATH_FAILURE_DELETED, "SUBDOC_MULTI_PATH_FAILURE_DELETED", "Subdoc: a path failed on a deleted document", new String[] { "subdoc", "item-only" } } };

	/** HELLO features served: XATTR, XERROR, SELECT_BUCKET, JSON, ALT_REQUEST (flexible framing), COLLECTIONS, VATTR, CREATE_AS_DELETED. */
	private static final int[] FEATURES = { 0x06, 0x07, 0x08, 0x0b, 0x10, 0x12, 0x15, 0x17 };

	private static final String MECHANISMS = "SCRAM-SHA512 SCRAM-SHA256 SCRAM-SHA1 PLAIN";

	private static final int SCRAM_ITERATIONS = 4096;

	private final CouchbaseServer server;

	private final ServerSocket socket;

	KvService(CouchbaseServer server, ServerSocket socket)
	{
		this.server = server;
		this.socket = socket;
	}

	int getPort()
	{
		return socket.getLocalPort();
	}

	void start()
	{
		Thread acceptor = new Thread(() -> {
			while (!socket.isClosed())
			{
				try
				{
					Socket client = socket.accept();
					client.setTcpNoDelay(true);
					Thread connection = new Thread(new Connection(client)::run, "kv-" + client.getPort());
					connection.setDaemon(true);
					connection.start();
				}
				catch (IOException e)
				{
					// closed
				}
			}
		}, "kv-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	void stop() throws IOException
	{
		socket.close();
	}

	/** The error map (GET_ERROR_MAP), made from the status codes this service answers. */
	static byte[] errorMap()
	{
		ObjectNode map = CouchbaseServer.MAPPER.createObjectNode().put("version", 2).put("revision", 1);
		ObjectNode errors = map.putObject("errors");
		for (Object[] status : STATUSES)
		{
			ObjectNode error = errors.putObject(Integer.toHexString((Integer) status[0]));
			error.put("name", (String) status[1]).put("desc", (String) status[2]);
			for (String attribute : (String[]) status[3])
			{
				error.withArray("attrs").add(attribute);
			}
		}
		return CouchbaseServer.bytes(map);
	}

	/** One request frame: header fields and the body split into framing extras, extras, key and value. */
	static class Request
	{
		int opcode;
		int datatype;
		int opaque;
		long cas;
		byte[] extras;
		byte[] key;
		byte[] value;
	}

	/** One response frame. */
	static class Response
	{
		int status;
		int datatype;
		long cas;
		byte[] extras = new byte[0];
		byte[] value = new byte[0];

		Response(int status)
		{
			this.status = status;
		}

		Response value(byte[] value)
		{
			this.value = value;
			return this;
		}
	}

	private class Connection
	{
		private final Socket client;

		private Bucket bucket;

		private boolean authenticated;

		private boolean collections;

		// SCRAM exchange in progress
		private String scramAlgorithm;
		private String scramMessages;
		private byte[] scramSaltedPassword;

		Connection(Socket client)
		{
			this.client = client;
		}

		void run()
		{
			try (Socket s = client)
			{
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				byte[] header = new byte[24];
				while (true)
				{
					in.readFully(header);
					ByteBuffer h = ByteBuffer.wrap(header);
					boolean flexible = header[0] == 0x08;
					Request request = new Request();
					request.opcode = header[1] & 0xff;
					int framingLength = flexible ? header[2] & 0xff : 0;
					int keyLength = flexible ? header[3] & 0xff : h.getShort(2) & 0xffff;
					int extrasLength = header[4] & 0xff;
					request.datatype = header[5] & 0xff;
					byte[] body = new byte[h.getInt(8)];
					request.opaque = h.getInt(12);
					request.cas = h.getLong(16);
					in.readFully(body);
					// Framing extras are skipped unread, so durability requirements and any other
					// frame infos a client sends are ignored, where Couchbase Server acts on them.
					int offset = framingLength;
					request.extras = Arrays.copyOfRange(body, offset, offset += extrasLength);
					request.key = Arrays.copyOfRange(body, offset, offset += keyLength);
					request.value = Arrays.copyOfRange(body, offset, body.length);
					Response response;
					try
					{
						response = dispatch(request);
					}
					catch (RuntimeException e)
					{
						response = new Response(INVALID).value(String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
					}
					write(out, request, response);
				}
			}
			catch (EOFException e)
			{
				// the client closed the connection
			}
			catch (IOException e)
			{
				// connection lost
			}
		}

		private void write(OutputStream out, Request request, Response response) throws IOException
		{
			ByteBuffer frame = ByteBuffer.allocate(24 + response.extras.length + response.value.length);
			frame.put((byte) 0x81).put((byte) request.opcode).putShort((short) 0).put((byte) response.extras.length)
					.put((byte) response.datatype).putShort((short) response.status)
					.putInt(response.extras.length + response.value.length).putInt(request.opaque).putLong(response.cas)
					.put(response.extras).put(response.value);
			out.write(frame.array());
			out.flush();
		}

		/** Answers one request. */
		private Response dispatch(Request request)
		{
			switch (request.opcode)
			{
				case HELLO:
					return hello(request);
				case GET_ERROR_MAP:
					return new Response(SUCCESS).value(errorMap());
				case NOOP:
					return new Response(SUCCESS);
				case SASL_LIST_MECHS:
					return new Response(SUCCESS).value(MECHANISMS.getBytes(StandardCharsets.US_ASCII));
				case SASL_AUTH:
					return saslAuth(new String(request.key, StandardCharsets.US_ASCII), request.value);
				case SASL_STEP:
					return saslStep(request.value);
				default:
					break;
			}
			if (!authenticated)
			{
				return new Response(ACCESS_ERROR);
			}
			switch (request.opcode)
			{
				case SELECT_BUCKET:
					Bucket selected = server.buckets.get(new String(request.key, StandardCharsets.UTF_8));
					if (selected == null)
					{
						return new Response(NOT_FOUND);
					}
					bucket = selected;
					return new Response(SUCCESS);
				case GET_CLUSTER_CONFIG:
					Response config = new Response(SUCCESS).value(CouchbaseServer.bytes(server.clusterConfig(bucket)));
					config.datatype = CouchbaseServer.DATATYPE_JSON;
					return config;
				default:
					break;
			}
			if (bucket == null)
			{
				return new Response(NO_BUCKET);
			}
			switch (request.opcode)
			{
				case GET_COLLECTION_ID:
					return collectionId(new String(request.key.length > 0 ? request.key : request.value, StandardCharsets.UTF_8));
				case GET:
				case SET:
				case ADD:
				case REPLACE:
				case DELETE:
				case SubDocument.MULTI_LOOKUP:
				case SubDocument.MULTI_MUTATION:
					return document(request);
				default:
					return new Response(UNKNOWN_COMMAND);
			}
		}

		private Response hello(Request request)
		{
			ByteBuffer asked = ByteBuffer.wrap(request.value);
			ByteBuffer agreed = ByteBuffer.allocate(request.value.length);
			while (asked.remaining() >= 2)
			{
				short feature = asked.getShort();
				if (Arrays.stream(FEATURES).anyMatch(f -> f == feature))
				{
					agreed.putShort(feature);
					collections |= feature == 0x12;
				}
			}
			return new Response(SUCCESS).value(Arrays.copyOf(agreed.array(), agreed.position()));
		}

		private Response saslAuth(String mechanism, byte[] message)
		{
			String text = new String(message, StandardCharsets.UTF_8);
			if ("PLAIN".equals(mechanism))
			{
				// [authzid] NUL user NUL password
				String[] parts = text.split("\0", -1);
				authenticated = parts.length == 3 && server.user.equals(parts[1]) && server.password.equals(parts[2]);
				return new Response(authenticated ? SUCCESS : AUTH_ERROR);
			}
			if (!mechanism.startsWith("SCRAM-SHA"))
			{
				return new Response(AUTH_ERROR);
			}
			// client-first: n,,n=USER,r=NONCE
			String bare = text.substring(text.indexOf("n="));
			Map<String, String> attributes = attributes(bare);
			if (!server.user.equals(attributes.get("n")))
			{
				return new Response(AUTH_ERROR);
			}
			String bits = mechanism.substring("SCRAM-SHA".length());
			scramAlgorithm = "1".equals(bits) ? "SHA1" : "SHA" + bits;
			// A fresh random salt is drawn for every authentication, while Couchbase Server gives
			// a user the salt and iteration count it has stored for them, the same on each login.
			byte[] salt = new byte[16];
			byte[] nonce = new byte[18];
			SecureRandom random = new SecureRandom();
			random.nextBytes(salt);
			random.nextBytes(nonce);
			String serverFirst = "r=" + attributes.get("r") + Base64.getEncoder().encodeToString(nonce) + ",s="
					+ Base64.getEncoder().encodeToString(salt) + ",i=" + SCRAM_ITERATIONS;
			scramMessages = bare + "," + serverFirst;
			try
			{
				int length = Mac.getInstance("Hmac" + scramAlgorithm).getMacLength() * 8;
				scramSaltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmac" + scramAlgorithm)
						.generateSecret(new PBEKeySpec(server.password.toCharArray(), salt, SCRAM_ITERATIONS, length)).getEncoded();
			}
			catch (GeneralSecurityException e)
			{
				throw new IllegalStateException(e);
			}
			return new Response(AUTH_CONTINUE).value(serverFirst.getBytes(StandardCharsets.UTF_8));
		}

		/** client-final: c=biws,r=NONCE,p=PROOF; the proof is checked against the stored key. */
		private Response saslStep(byte[] message)
		{
			if (scramMessages == null)
			{
				return new Response(AUTH_ERROR);
			}
			String text = new String(message, StandardCharsets.UTF_8);
			// The nonce and channel-binding attributes of client-final are not compared with those
			// of the first exchange; Couchbase Server rejects a client-final whose nonce differs
			// from the combined one it sent.
			String withoutProof = text.substring(0, text.lastIndexOf(",p="));
			byte[] proof = Base64.getDecoder().decode(attributes(text).get("p"));
			byte[] authMessage = (scramMessages + "," + withoutProof).getBytes(StandardCharsets.UTF_8);
			scramMessages = null;
			try
			{
				byte[] clientKey = hmac(scramSaltedPassword, "Client Key".getBytes(StandardCharsets.US_ASCII));
				byte[] storedKey = MessageDigest.getInstance(scramAlgorithm.replace("SHA", "SHA-")).digest(clientKey);
				byte[] signature = hmac(storedKey, authMessage);
				for (int i = 0; i < proof.length && i < signature.length; i++)
				{
					proof[i] ^= signature[i];
				}
				if (!MessageDigest.isEqual(storedKey, MessageDigest.getInstance(scramAlgorithm.replace("SHA", "SHA-")).digest(proof)))
				{
					return new Response(AUTH_ERROR);
				}
				byte[] serverSignature = hmac(hmac(scramSaltedPassword, "Server Key".getBytes(StandardCharsets.US_ASCII)), authMessage);
				authenticated = true;
				return new Response(SUCCESS).value(("v=" + Base64.getEncoder().encodeToString(serverSignature)).getBytes(StandardCharsets.UTF_8));
			}
			catch (GeneralSecurityException e)
			{
				throw new IllegalStateException(e);
			}
		}

		private byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException
		{
			Mac mac = Mac.getInstance("Hmac" + scramAlgorithm);
			mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
			return mac.doFinal(data);
		}

		/** GET_COLLECTION_ID of "scope.collection": extras hold the manifest uid and the collection id. */
		private Response collectionId(String path)
		{
			int dot = path.indexOf('.');
			String scope = dot <= 0 ? "_default" : path.substring(0, dot);
			if (!bucket.scopes.containsKey(scope))
			{
				return new Response(UNKNOWN_SCOPE);
			}
			Collection collection = bucket.find(scope, path.substring(dot + 1));
			if (collection == null)
			{
				return new Response(UNKNOWN_COLLECTION);
			}
			Response response = new Response(SUCCESS);
			response.extras = ByteBuffer.allocate(12).putLong(bucket.manifestUid()).putInt(collection.id).array();
			return response;
		}

		/** GET, SET, ADD, REPLACE, DELETE and sub-document ones on the key's collection (LEB128 collection id before the key). */
		private Response document(Request request)
		{
			int collectionId = 0;
			int offset = 0;
			if (collections)
			{
				for (int shift = 0;; shift += 7)
				{
					byte b = request.key[offset++];
					collectionId |= (b & 0x7f) << shift;
					if ((b & 0x80) == 0)
					{
						break;
					}
				}
			}
			Collection collection = bucket.find(collectionId);
			if (collection == null)
			{
				return new Response(UNKNOWN_COLLECTION);
			}
			String key = new String(request.key, offset, request.key.length - offset, StandardCharsets.UTF_8);
			synchronized (collection)
			{
				if (request.opcode == SubDocument.MULTI_LOOKUP || request.opcode == SubDocument.MULTI_MUTATION)
				{
					return SubDocument.run(server, collection, key, request);
				}
				Document current = collection.documents.get(key);
				if (request.opcode == GET)
				{
					if (current == null)
					{
						return new Response(NOT_FOUND);
					}
					Response response = new Response(SUCCESS).value(current.value);
					response.extras = ByteBuffer.allocate(4).putInt(current.flags).array();
					response.datatype = current.datatype;
					response.cas = current.cas;
					return response;
				}
				if (current == null ? request.opcode == REPLACE || request.opcode == DELETE || request.cas != 0 : request.opcode == ADD)
				{
					return new Response(current == null ? NOT_FOUND : EXISTS);
				}
				if (current != null && request.cas != 0 && request.cas != current.cas)
				{
					return new Response(EXISTS);
				}
				Response response = new Response(SUCCESS);
				response.cas = server.nextCas();
				if (request.opcode == DELETE)
				{
					collection.documents.remove(key);
				}
				else
				{
					// Only the leading flags word of the extras is read; the expiry that follows
					// it in SET, ADD and REPLACE extras is ignored, so documents never expire
					// here, unlike on Couchbase Server.
					int flags = request.extras.length >= 4 ? ByteBuffer.wrap(request.extras).getInt() : 0;
					collection.documents.put(key, new Document(request.value, flags, request.datatype, response.cas));
					collection.tombstones.remove(key);
				}
				return response;
			}
		}
	}

	/** SCRAM attributes: comma-separated "k=value" pairs. */
	private static Map<String, String> attributes(String message)
	{
		Map<String, String> attributes = new LinkedHashMap<>();
		for (String part : message.split(","))
		{
			int equals = part.indexOf('=');
			if (equals == 1)
			{
				attributes.put(part.substring(0, 1), part.substring(2));
			}
		}
		return attributes;
	}
}
