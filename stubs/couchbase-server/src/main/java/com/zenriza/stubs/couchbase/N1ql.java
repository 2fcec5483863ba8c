/*
 * Parses one N1QL statement by recursive descent over regex tokens and runs it on the in-memory
 * collections, covering far less than the query service: no ORDER BY, GROUP BY, joins, functions,
 * arithmetic or secondary indexes.
 */
package com.zenriza.stubs.couchbase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.zenriza.stubs.couchbase.CouchbaseServer.Bucket;
import com.zenriza.stubs.couchbase.CouchbaseServer.Collection;
import com.zenriza.stubs.couchbase.CouchbaseServer.Document;

/**
 * Stand-in for the Couchbase Server's query service: a plain subset of N1QL, evaluated over the
 * documents in memory.
 *
 * <pre>
 * SELECT * | expr [AS name], ... | RAW expr FROM keyspace [[AS] alias] [WHERE cond] [LIMIT n] [OFFSET n]
 * CREATE PRIMARY INDEX [name] ON keyspace
 * DROP PRIMARY INDEX ON keyspace
 * </pre>
 *
 * A keyspace is [default:]bucket (its default collection), bucket.scope.collection, or a collection
 * of the request's query_context. Expressions: string, number and boolean literals, NULL, MISSING,
 * $1 and $name parameters, dotted paths with [n] indexes, =, ==, !=, &lt;&gt;, &lt;, &lt;=, &gt;,
 * &gt;=, AND, OR, NOT and parentheses. SELECT * wraps each document under the alias (by default the
 * keyspace's last name). A SELECT needs a primary index on its keyspace.
 */
final class N1ql
{
	/** A query error: its N1QL error code and the HTTP status it is answered with. */
	static class QueryException extends Exception
	{
		private static final long serialVersionUID = 1L;

		final int code;

		final int httpStatus;

		QueryException(int code, int httpStatus, String message)
		{
			super(message);
			this.code = code;
			this.httpStatus = httpStatus;
		}
	}

	static class Result
	{
		JsonNode signature;

		final List<JsonNode> rows = new ArrayList<>();
	}

	private interface Expression
	{
		JsonNode evaluate(JsonNode document);
	}

	/** A dotted path; its first name may be the keyspace alias. */
	private class Path implements Expression
	{
		final List<Object> steps = new ArrayList<>();

		@Override
		public JsonNode evaluate(JsonNode document)
		{
			JsonNode value = document;
			for (int i = steps.get(0).equals(alias) ? 1 : 0; i < steps.size() && value != null; i++)
			{
				value = steps.get(i) instanceof Integer ? value.get((Integer) steps.get(i)) : value.isObject() ? value.get((String) steps.get(i)) : null;
			}
			return value;
		}
	}

	private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

	private static final Pattern TOKEN = Pattern.compile("\\s*(`(?:[^`]|``)*`|'(?:[^'\\\\]|''|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\""
			+ "|\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?|\\$\\w+|[A-Za-z_]\\w*|==|!=|<>|<=|>=|\\S)");

	private static final String PRIMARY = "#primary";

	private final CouchbaseServer server;

	private final JsonNode request;

	private final List<String> tokens = new ArrayList<>();

	private int position;

	private String alias;

	N1ql(CouchbaseServer server, JsonNode request)
	{
		this.server = server;
		this.request = request;
		Matcher matcher = TOKEN.matcher(request.path("statement").asText());
		while (matcher.find())
		{
			tokens.add(matcher.group(1));
		}
	}

	Result execute() throws QueryException
	{
		Result result = new Result();
		if (accept("SELECT"))
		{
			select(result);
		}
		else if (accept("CREATE") || accept("DROP"))
		{
			boolean create = "CREATE".equalsIgnoreCase(tokens.get(0));
			expect("PRIMARY");
			expect("INDEX");
			String name = create && !peek("ON") ? identifier(next()) : PRIMARY;
			expect("ON");
			Collection collection = keyspace();
			if (accept("USING"))
			{
				expect("GSI");
			}
			end();
			synchronized (collection)
			{
				if (create && collection.primaryIndex != null)
				{
					throw new QueryException(4300, 500, "The index " + collection.primaryIndex + " already exists.");
				}
				if (!create && collection.primaryIndex == null)
				{
					throw new QueryException(12004, 404, "GSI index " + PRIMARY + " not found.");
				}
				collection.primaryIndex = create ? name : null;
			}
		}
		else
		{
			throw syntaxError();
		}
		return result;
	}

	private void select(Result result) throws QueryException
	{
		boolean raw = accept("RAW");
		boolean star = !raw && accept("*");
		List<Expression> expressions = new ArrayList<>();
		List<String> names = new ArrayList<>();
		while (!star)
		{
			Expression expression = expression();
			expressions.add(expression);
			if (accept("AS"))
			{
				names.add(identifier(next()));
			}
			else
			{
				names.add(expression instanceof Path ? String.valueOf(((Path) expression).steps.get(((Path) expression).steps.size() - 1)) : "$" + expressions.size());
			}
			if (raw || !accept(","))
			{
				break;
			}
		}
		expect("FROM");
		Collection collection = keyspace();
		if (accept("AS") || (position < tokens.size() && !peek("WHERE") && !peek("LIMIT") && !peek("OFFSET") && !peek(";")))
		{
			alias = identifier(next());
		}
		Expression where = accept("WHERE") ? expression() : null;
		long limit = Long.MAX_VALUE;
		long offset = 0;
		while (peek("LIMIT") || peek("OFFSET"))
		{
			boolean isLimit = "LIMIT".equalsIgnoreCase(next());
			JsonNode value = expression().evaluate(null);
			if (value == null || !value.isIntegralNumber())
			{
				throw new QueryException(5030, 400, "Invalid " + (isLimit ? "LIMIT" : "OFFSET") + " value " + value);
			}
			limit = isLimit ? value.longValue() : limit;
			offset = isLimit ? offset : value.longValue();
		}
		end();
		if (collection.primaryIndex == null)
		{
			throw new QueryException(4000, 500, "No index available on keyspace " + alias + " that matches your query."
					+ " Use CREATE PRIMARY INDEX ON " + alias + " to create a primary index.");
		}
		ObjectNode signature = JSON.objectNode();
		for (String name : star ? List.of("*") : names)
		{
			signature.put(name, star ? "*" : "json");
		}
		result.signature = raw ? TextNode.valueOf("json") : signature;
		for (Document stored : collection.documents.values())
		{
			JsonNode document = stored.json();
			if (document == null || (where != null && !truth(where.evaluate(document))) || offset-- > 0)
			{
				continue;
			}
			if (result.rows.size() >= limit)
			{
				break;
			}
			JsonNode row = raw ? expressions.get(0).evaluate(document) : JSON.objectNode();
			if (star)
			{
				((ObjectNode) row).set(alias, document);
			}
			for (int i = 0; !raw && i < expressions.size(); i++)
			{
				JsonNode value = expressions.get(i).evaluate(document);
				if (value != null)
				{
					((ObjectNode) row).set(names.get(i), value);
				}
			}
			if (row != null)
			{
				result.rows.add(row);
			}
		}
	}

	/** [namespace:]bucket[.scope.collection], or a collection of the query context; sets the alias. */
	private Collection keyspace() throws QueryException
	{
		List<String> names = new ArrayList<>();
		names.add(identifier(next()));
		if (accept(":"))
		{
			names.set(0, identifier(next()));
		}
		while (accept("."))
		{
			names.add(identifier(next()));
		}
		alias = names.get(names.size() - 1);
		String context = request.path("query_context").asText("");
		if (names.size() == 1 && !context.isEmpty())
		{
			names.addAll(0, List.of(context.replaceFirst("^[^:]*:", "").replace("`", "").split("\\.")));
		}
		Bucket bucket = server.buckets.get(names.get(0));
		Collection collection = bucket == null ? null : names.size() == 1 ? bucket.find(0) : names.size() == 3 ? bucket.find(names.get(1), names.get(2)) : null;
		if (collection == null)
		{
			throw new QueryException(12003, 404, "Keyspace not found in CB datastore: default:" + String.join(".", names));
		}
		return collection;
	}

	// Expressions

	private Expression expression() throws QueryException
	{
		return logical(true);
	}

	/** Operands joined by OR (or, inside them, by AND). */
	private Expression logical(boolean or) throws QueryException
	{
		Expression left = or ? logical(false) : negation();
		while (accept(or ? "OR" : "AND"))
		{
			Expression a = left;
			Expression b = or ? logical(false) : negation();
			// AND and OR collapse NULL and MISSING operands to false and always yield a boolean,
			// so TRUE AND NULL gives false here; N1QL keeps three-valued logic and gives NULL for
			// it.
			left = d -> BooleanNode.valueOf(or ? truth(a.evaluate(d)) || truth(b.evaluate(d)) : truth(a.evaluate(d)) && truth(b.evaluate(d)));
		}
		return left;
	}

	private Expression negation() throws QueryException
	{
		if (accept("NOT"))
		{
			Expression e = negation();
			return d -> {
				JsonNode value = e.evaluate(d);
				return value == null || value.isNull() ? value : BooleanNode.valueOf(!truth(value));
			};
		}
		Expression left = primary();
		for (String operator : new String[] { "=", "==", "!=", "<>", "<=", ">=", "<", ">" })
		{
			if (accept(operator))
			{
				Expression right = primary();
				return d -> compare(operator, left.evaluate(d), right.evaluate(d));
			}
		}
		return left;
	}

	private Expression primary() throws QueryException
	{
		String token = next();
		char first = token.charAt(0);
		if ("(".equals(token))
		{
			Expression e = expression();
			expect(")");
			return e;
		}
		JsonNode literal = null;
		if (first == '\'' || first == '"')
		{
			literal = TextNode.valueOf(unescape(token));
		}
		else if (Character.isDigit(first) || ("-".equals(token) && position < tokens.size() && Character.isDigit(tokens.get(position).charAt(0))))
		{
			BigDecimal number = new BigDecimal("-".equals(token) ? "-" + next() : token);
			literal = number.scale() <= 0 ? JSON.numberNode(number.longValueExact()) : JSON.numberNode(number);
		}
		else if (first == '$')
		{
			String name = token.substring(1);
			literal = name.chars().allMatch(Character::isDigit) ? request.path("args").get(Integer.parseInt(name) - 1) : request.get(token);
			JsonNode value = literal;
			return d -> value;
		}
		else if (token.equalsIgnoreCase("TRUE") || token.equalsIgnoreCase("FALSE"))
		{
			literal = BooleanNode.valueOf(token.equalsIgnoreCase("TRUE"));
		}
		else if (token.equalsIgnoreCase("NULL"))
		{
			literal = NullNode.instance;
		}
		else if (token.equalsIgnoreCase("MISSING"))
		{
			return d -> null;
		}
		if (literal != null)
		{
			JsonNode value = literal;
			return d -> value;
		}
		Path path = new Path();
		position--;
		path.steps.add(identifier(next()));
		while (peek(".") || peek("["))
		{
			if ("[".equals(next()))
			{
				path.steps.add(Integer.valueOf(next()));
				expect("]");
			}
			else
			{
				path.steps.add(identifier(next()));
			}
		}
		return path;
	}

	/** N1QL order: booleans, numbers, strings, arrays, objects; MISSING or NULL operands give MISSING or NULL. */
	private static JsonNode compare(String operator, JsonNode a, JsonNode b)
	{
		if (a == null || b == null)
		{
			return null;
		}
		if (a.isNull() || b.isNull())
		{
			return NullNode.instance;
		}
		int order = Integer.compare(rank(a), rank(b));
		if (order == 0)
		{
			// Arrays and objects of the same rank are equal only when identical and are otherwise
			// ordered by their JSON text, whereas N1QL compares arrays element by element.
			order = a.isNumber() ? a.decimalValue().compareTo(b.decimalValue())
					: a.isTextual() ? a.textValue().compareTo(b.textValue())
					: a.isBoolean() ? Boolean.compare(a.booleanValue(), b.booleanValue())
					: a.equals(b) ? 0 : a.toString().compareTo(b.toString());
		}
		switch (operator)
		{
			case "=":
			case "==":
				return BooleanNode.valueOf(order == 0);
			case "!=":
			case "<>":
				return BooleanNode.valueOf(order != 0);
			case "<":
				return BooleanNode.valueOf(order < 0);
			case "<=":
				return BooleanNode.valueOf(order <= 0);
			case ">":
				return BooleanNode.valueOf(order > 0);
			default:
				return BooleanNode.valueOf(order >= 0);
		}
	}

	private static int rank(JsonNode value)
	{
		return value.isBoolean() ? 1 : value.isNumber() ? 2 : value.isTextual() ? 3 : value.isArray() ? 4 : 5;
	}

	/** Truth of a condition: true, a non-zero number, a non-empty string, array or object. */
	private static boolean truth(JsonNode value)
	{
		if (value == null || value.isNull())
		{
			return false;
		}
		return value.isBoolean() ? value.booleanValue()
				: value.isNumber() ? value.decimalValue().signum() != 0
				: value.isTextual() ? !value.textValue().isEmpty() : value.size() > 0;
	}

	/** The value at a dotted path of a document, or null when missing. */
	static JsonNode path(JsonNode document, String dotted)
	{
		JsonNode value = document;
		for (String name : dotted.split("\\."))
		{
			value = value == null ? null : value.get(name);
		}
		return value;
	}

	// Tokens

	private String next() throws QueryException
	{
		if (position >= tokens.size())
		{
			throw new QueryException(3000, 400, "syntax error - at end of input");
		}
		return tokens.get(position++);
	}

	private boolean peek(String keyword)
	{
		return position < tokens.size() && tokens.get(position).equalsIgnoreCase(keyword);
	}

	private boolean accept(String keyword)
	{
		if (peek(keyword))
		{
			position++;
			return true;
		}
		return false;
	}

	private void expect(String keyword) throws QueryException
	{
		if (!accept(keyword))
		{
			throw syntaxError();
		}
	}

	private void end() throws QueryException
	{
		accept(";");
		if (position < tokens.size())
		{
			throw syntaxError();
		}
	}

	private QueryException syntaxError()
	{
		return new QueryException(3000, 400, "syntax error - at " + (position < tokens.size() ? tokens.get(position) : "end of input"));
	}

	private String identifier(String token) throws QueryException
	{
		if (token.startsWith("`") && token.length() > 1)
		{
			return token.substring(1, token.length() - 1).replace("``", "`");
		}
		if (!Character.isLetter(token.charAt(0)) && token.charAt(0) != '_')
		{
			position--;
			throw syntaxError();
		}
		return token;
	}

	/** A quoted string: doubled quotes and backslash escapes as in JSON. */
	private static String unescape(String token)
	{
		char quote = token.charAt(0);
		String body = token.substring(1, token.length() - 1).replace("" + quote + quote, "" + quote);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < body.length(); i++)
		{
			char c = body.charAt(i);
			if (c != '\\' || i + 1 == body.length())
			{
				text.append(c);
				continue;
			}
			c = body.charAt(++i);
			Map<Character, String> escapes = Map.of('n', "\n", 't', "\t", 'r', "\r", 'b', "\b", 'f', "\f");
			if (c == 'u' && i + 4 < body.length())
			{
				text.append((char) Integer.parseInt(body.substring(i + 1, i + 5), 16));
				i += 4;
			}
			else
			{
				text.append(escapes.getOrDefault(c, String.valueOf(c)));
			}
		}
		return text.toString();
	}
}
