/*
 * Serves searches from one JSON file read into memory at construction, so the documents never
 * change while it runs; the mappings in that file are echoed back but never used when matching.
 */
package com.zenriza.stubs.elasticsearch;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for an Elasticsearch server: a small HTTP server on 127.0.0.1 holding in-memory indexes
 * loaded from a JSON file ({"index": {"aliases": {...}, "mappings": {...}, "documents": {"id": {...}}}}).
 * It answers GET /_all, GET /{index}/_search and GET|POST /{indexes}/_search with size/from paging,
 * the queries match_all, match, term and bool (must, filter, should, must_not), and terms
 * aggregations. Requests must carry Basic or ApiKey authorization.
 */
public class ElasticsearchServer {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final ObjectNode indexes;
	private final HttpServer server;

	public ElasticsearchServer(Path dataFile, int port) throws IOException {
		indexes = (ObjectNode) MAPPER.readTree(dataFile.toFile());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: ElasticsearchServer <data.json> <port>");
			System.exit(2);
		}
		ElasticsearchServer es = new ElasticsearchServer(Path.of(args[0]), Integer.parseInt(args[1]));
		es.start();
		System.out.println("Elasticsearch stand-in listening on http://127.0.0.1:" + es.getPort());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			// Only the scheme prefix is checked, so any Basic or ApiKey credentials pass, unlike
			// Elasticsearch with security on, which rejects unknown ones.
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !(auth.startsWith("Basic ") || auth.startsWith("ApiKey "))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"security\"");
				send(ex, 401, error("security_exception", "missing authentication credentials", 401));
				return;
			}
			String path = ex.getRequestURI().getPath();
			String[] parts = path.replaceAll("^/+|/+$", "").split("/");
			String method = ex.getRequestMethod();
			if ("GET".equals(method) && parts.length == 1 && "_all".equals(parts[0])) {
				send(ex, 200, all());
			} else if (("GET".equals(method) || "POST".equals(method)) && parts.length == 2 && "_search".equals(parts[1])) {
				byte[] body = ex.getRequestBody().readAllBytes();
				JsonNode request = body.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(body);
				send(ex, 200, search(parts[0], request, query(ex.getRequestURI().getRawQuery())));
			} else {
				send(ex, 404, error("no_handler_found_exception", "no handler for " + method + " " + path, 404));
			}
		} catch (NotFound e) {
			send(ex, 404, error("index_not_found_exception", e.getMessage(), 404));
		} catch (IllegalArgumentException | IOException e) {
			send(ex, 400, error("parsing_exception", String.valueOf(e.getMessage()), 400));
		} finally {
			ex.close();
		}
	}

	/**
	 * Unlike Elasticsearch's index listing, each index here shows only its aliases and mappings,
	 * with no settings.
	 */
	private ObjectNode all() {
		ObjectNode result = MAPPER.createObjectNode();
		indexes.fields().forEachRemaining(e -> {
			ObjectNode index = result.putObject(e.getKey());
			index.set("aliases", e.getValue().has("aliases") ? e.getValue().get("aliases") : MAPPER.createObjectNode());
			index.set("mappings", e.getValue().has("mappings") ? e.getValue().get("mappings") : MAPPER.createObjectNode());
		});
		return result;
	}

	/** Index names, comma-separated names, aliases, _all or * resolve to the held indexes. */
	private Set<String> resolve(String target) {
		Set<String> names = new LinkedHashSet<>();
		for (String t : URLDecoder.decode(target, StandardCharsets.UTF_8).split(",")) {
			int before = names.size();
			Iterator<Map.Entry<String, JsonNode>> it = indexes.fields();
			while (it.hasNext()) {
				Map.Entry<String, JsonNode> e = it.next();
				JsonNode aliases = e.getValue().get("aliases");
				if ("_all".equals(t) || "*".equals(t) || e.getKey().equals(t) || (aliases != null && aliases.has(t))) {
					names.add(e.getKey());
				}
			}
			// A target of * or _all also fails here when no index is held, where Elasticsearch by
			// default answers a search on it with no hits.
			if (names.size() == before && !names.contains(t)) {
				throw new NotFound("no such index [" + t + "]");
			}
		}
		return names;
	}

	private ObjectNode search(String target, JsonNode request, Map<String, String> params) {
		int size = Integer.parseInt(params.getOrDefault("size", request.path("size").asText("10")));
		int from = Integer.parseInt(params.getOrDefault("from", request.path("from").asText("0")));
		ObjectNode matchAll = MAPPER.createObjectNode();
		matchAll.putObject("match_all");
		JsonNode query = request.has("query") ? request.get("query") : matchAll;
		List<ObjectNode> matched = new ArrayList<>();
		for (String index : resolve(target)) {
			indexes.get(index).path("documents").fields().forEachRemaining(d -> {
				if (matches(query, d.getValue())) {
					ObjectNode hit = MAPPER.createObjectNode();
					hit.put("_index", index);
					hit.put("_id", d.getKey());
					// Every hit scores 1.0 and hits stay in file order, unlike Elasticsearch,
					// which scores by relevance and sorts by score.
					hit.put("_score", 1.0);
					hit.set("_source", d.getValue());
					matched.add(hit);
				}
			});
		}
		ObjectNode result = MAPPER.createObjectNode();
		result.put("took", 1);
		result.put("timed_out", false);
		ObjectNode hits = result.putObject("hits");
		// The total is always exact, where Elasticsearch by default counts exactly only up to
		// 10,000 hits and then reports gte; nor is from plus size capped at 10,000 as it is there.
		hits.putObject("total").put("value", matched.size()).put("relation", "eq");
		hits.put("max_score", matched.isEmpty() ? null : 1.0);
		ArrayNode page = hits.putArray("hits");
		for (int i = from; i < Math.min(matched.size(), from + size); i++) {
			page.add(matched.get(i));
		}
		JsonNode aggs = request.has("aggs") ? request.get("aggs") : request.get("aggregations");
		if (aggs != null) {
			ObjectNode aggregations = result.putObject("aggregations");
			aggs.fields().forEachRemaining(a -> aggregations.set(a.getKey(), terms(a.getValue(), matched)));
		}
		return result;
	}

	private ObjectNode terms(JsonNode agg, List<ObjectNode> hits) {
		JsonNode terms = agg.get("terms");
		if (terms == null || !terms.has("field")) {
			throw new IllegalArgumentException("only terms aggregations with a field are supported");
		}
		String field = terms.get("field").asText();
		Map<String, Integer> counts = new LinkedHashMap<>();
		Map<String, JsonNode> keys = new LinkedHashMap<>();
		for (ObjectNode hit : hits) {
			for (JsonNode v : values(hit.get("_source"), field)) {
				counts.merge(v.asText(), 1, Integer::sum);
				keys.putIfAbsent(v.asText(), v);
			}
		}
		List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
		sorted.sort((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().compareTo(b.getKey()) : b.getValue() - a.getValue());
		int size = terms.path("size").asInt(10);
		ObjectNode result = MAPPER.createObjectNode();
		result.put("doc_count_error_upper_bound", 0);
		int other = 0;
		ArrayNode buckets = MAPPER.createArrayNode();
		for (int i = 0; i < sorted.size(); i++) {
			if (i < size) {
				buckets.addObject().put("doc_count", sorted.get(i).getValue()).set("key", keys.get(sorted.get(i).getKey()));
			} else {
				other += sorted.get(i).getValue();
			}
		}
		result.put("sum_other_doc_count", other);
		result.set("buckets", buckets);
		return result;
	}

	private boolean matches(JsonNode query, JsonNode doc) {
		if (!query.isObject() || query.size() != 1) {
			throw new IllegalArgumentException("a query holds exactly one clause");
		}
		Map.Entry<String, JsonNode> clause = query.fields().next();
		JsonNode body = clause.getValue();
		switch (clause.getKey()) {
		case "match_all":
			return true;
		case "match":
		case "term": {
			Map.Entry<String, JsonNode> f = body.fields().next();
			JsonNode wanted = f.getValue().isObject() ? f.getValue().path(clause.getKey().equals("match") ? "query" : "value") : f.getValue();
			for (JsonNode v : values(doc, f.getKey())) {
				if (clause.getKey().equals("term") ? sameValue(v, wanted) : sharesToken(v, wanted)) {
					return true;
				}
			}
			return false;
		}
		case "bool":
			return all(body.get("must"), doc, true) && all(body.get("filter"), doc, true) && all(body.get("must_not"), doc, false)
					// beside must or filter, should clauses only score
					&& (body.get("should") == null || body.has("must") || body.has("filter") || any(body.get("should"), doc));
		default:
			throw new IllegalArgumentException("unsupported query [" + clause.getKey() + "]");
		}
	}

	private boolean all(JsonNode clauses, JsonNode doc, boolean expected) {
		for (JsonNode c : clauses == null ? List.<JsonNode>of() : clauses.isArray() ? clauses : List.of(clauses)) {
			if (matches(c, doc) != expected) {
				return false;
			}
		}
		return true;
	}

	private boolean any(JsonNode clauses, JsonNode doc) {
		return !all(clauses, doc, false);
	}

	private static boolean sameValue(JsonNode v, JsonNode wanted) {
		return v.isNumber() && wanted.isNumber() ? v.decimalValue().compareTo(wanted.decimalValue()) == 0 : v.asText().equals(wanted.asText());
	}

	private static boolean sharesToken(JsonNode v, JsonNode wanted) {
		// Tokens are lowercase runs of word characters for every field, unlike Elasticsearch,
		// which analyzes a match query with the field's mapped analyzer.
		Set<String> tokens = new LinkedHashSet<>(List.of(v.asText().toLowerCase(Locale.ROOT).split("\\W+")));
		for (String t : wanted.asText().toLowerCase(Locale.ROOT).split("\\W+")) {
			if (!t.isEmpty() && tokens.contains(t)) {
				return true;
			}
		}
		return false;
	}

	/** Values at a dotted field path; a ".keyword" sub-field reads its parent, arrays give each element. */
	private static List<JsonNode> values(JsonNode doc, String field) {
		List<JsonNode> current = List.of(doc);
		for (String step : field.replaceFirst("\\.keyword$", "").split("\\.")) {
			List<JsonNode> next = new ArrayList<>();
			for (JsonNode n : current) {
				JsonNode child = n.get(step);
				if (child != null && child.isArray()) {
					child.forEach(next::add);
				} else if (child != null && !child.isNull()) {
					next.add(child);
				}
			}
			current = next;
		}
		return current;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new LinkedHashMap<>();
		if (raw != null) {
			for (String p : raw.split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	private static ObjectNode error(String type, String reason, int status) {
		ObjectNode result = MAPPER.createObjectNode();
		result.putObject("error").put("type", type).put("reason", reason);
		result.put("status", status);
		return result;
	}

	private static void send(HttpExchange ex, int status, JsonNode body) throws IOException {
		byte[] bytes = MAPPER.writeValueAsBytes(body);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static class NotFound extends RuntimeException {
		private static final long serialVersionUID = 1L;

		NotFound(String message) {
			super(message);
		}
	}
}
