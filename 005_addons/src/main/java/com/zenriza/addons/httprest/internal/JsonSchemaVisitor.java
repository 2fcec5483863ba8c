package com.zenriza.addons.httprest.internal;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.torrimex.md.MdNode;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Schema;

import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Turns one schema into a tree of MdNode elements under the node given at construction; the root
 * flag makes an instance good for a single schema only.
 */
public class JsonSchemaVisitor {

	private final int maximumRecursivityLevel;

	private final Map<String, Schema<?>> knownReferencedSchemas;

	/**
	 * The top of this stack is the parent of every node created; the constructor pushes the target
	 * node, so peek always has a parent during a visit.
	 */
	private final Deque<MdNode> nodes = new ArrayDeque<MdNode>();

	// map that contains references with their number of usages during path exploration (avoiding infinite loops)
	private final Map<String, Integer> recursivityCounter = new HashMap<>();

	// stack of references currently being explored
	private Deque<String> dereferencedSchemasNames = new ArrayDeque<>();

	private static final String referencePathSeparator = "/";
	private static final String referenceStartMarkup = "#/";
	/**
	 * A reference starting with this is looked up in the known schemas by the text after it, e.g.
	 * "#/components/schemas/Pet" gives "Pet"; any other reference is treated as a url.
	 */
	private static final String internalReferenceMarkup = "#/components/schemas/";

	private static final String EXTENSION_YAML = "YAML";

	private static final JsonFactory yamlFactory = new YAMLFactory();
	private static final JsonFactory jsonFactory = new JsonFactory();

	private static final String NODE_ROOTOBJECT = "com.torrimex.json.rootObject";
	private static final String NODE_OBJECT = "com.torrimex.json.object";
	private static final String NODE_ROOTARRAY = "com.torrimex.json.rootArray";
	private static final String NODE_ARRAY = "com.torrimex.json.array";
	private static final String NODE_ROOTVALUE = "com.torrimex.json.rootValue";
	private static final String NODE_VALUE = "com.torrimex.json.value";

	private static final String ATTRIBUTE_OBJECT = "object";
	private static final String ATTRIBUTE_ARRAY = "array";
	private static final String ATTRIBUTE_BOOLEAN = "boolean";
	private static final String ATTRIBUTE_NUMBER = "number";
	private static final String ATTRIBUTE_STRING = "string";
	private static final String ATTRIBUTE_INTEGER = "integer";

	private static final String ATTRIBUTE_TYPE = "type";

	// true until the first node is created, so that the first node gets a root type
	private boolean root = true;

	/**
	 * The map is written to: schemas loaded from urls are stored in it under their full reference.
	 */
	protected JsonSchemaVisitor(MdNode jsonSchemaNode, int maximumRecursivityLevel, Map<String, Schema<?>> knownReferencedSchemas) {
		nodes.push(jsonSchemaNode);
		this.maximumRecursivityLevel = maximumRecursivityLevel;
		this.knownReferencedSchemas = knownReferencedSchemas;
	}

	protected void visit(Schema<?> schema) throws Exception {
		if (schema != null) {

			String reference = schema.get$ref();

			Schema<?> dereferencedSchema;
			int recursivityLevel;

			// if a ref is defined, find the corresponding schema (which is fetched from its url if the ref does not
			// point to the components schemas)
			// then increment the recursivity counter so that the schema will not be explored again once it has
			// been explored more than the maximum recursivity level along the current path
			if (reference != null) {
				// The reference must be pushed before incrementing, since the counter works on the
				// top of the name stack.
				dereferencedSchema = dereferenceSchema(reference);
				dereferencedSchemasNames.addFirst(reference);
				// With a maximum of 1, a schema referencing itself is expanded once; the nested
				// use counts 2 and yields no node.
				recursivityLevel = incrementRecursivityCounter();
			} else {
				dereferencedSchema = schema;
				recursivityLevel = 0;
			}

			String type = (dereferencedSchema != null) ? dereferencedSchema.getType() : null;
			// a schema that declares properties without a type keyword is an object
			if (type == null && dereferencedSchema != null && dereferencedSchema.getProperties() != null) {
				type = ATTRIBUTE_OBJECT;
			}

			// A "null" type creates no node, but the reference bookkeeping below still runs.
			if (type != null && !"null".equals(type)) {
				MdNode node;

				switch (type) {
				case ATTRIBUTE_ARRAY:
					// Beyond the limit no node is created, so the property or item is left out of
					// the tree. Primitives are always created.
					node = (recursivityLevel <= maximumRecursivityLevel) ? visitArray(dereferencedSchema) : null;
					break;
				case ATTRIBUTE_OBJECT:
					node = (recursivityLevel <= maximumRecursivityLevel) ? visitObject(dereferencedSchema) : null;
					break;
				default:
					node = visitPrimitive(dereferencedSchema);
					break;
				}

				String schemaName = schema.getTitle();
				// explicit name in the initial schema overrides its definition elsewhere (whether it is in a ref or not)
				String usedSchemaName = (schemaName != null && schemaName.trim().length() > 0) ? schemaName : dereferencedSchema.getTitle();

				// The title is set on the dereferenced schema, which may be the shared instance in
				// the known schemas, so it persists for later uses of that reference.
				setSchemaName(dereferencedSchema, usedSchemaName);
				String name = dereferencedSchema.getTitle();

				if (node != null) {
					node.setName(name);
				}

				Utils.logger.debug("schema\tname:{}", name);
			}

			if (reference != null) {
				// Decrement before pop, since the counter reads the reference at the top of the
				// stack.
				decrementRecursivityCounter();
				dereferencedSchemasNames.pop();
			}
		}
	}

	// If the reference points to the components schemas of the current Open API definition, a lookup on the already
	// known schemas is performed. Otherwise the reference is handled as a url, and the schema it points to is loaded.
	private final Schema<?> dereferenceSchema(String reference) throws Exception {
		Utils.logger.debug("reference:{}", reference);

		String localReferenceName;
		Schema<?> dereferencedSchema;

		if (reference.startsWith(internalReferenceMarkup)) {
			localReferenceName = StringUtils.substringAfterLast(reference, internalReferenceMarkup);
			dereferencedSchema = knownReferencedSchemas.get(localReferenceName);
		} else {
			// External references have no local name, so only the loaded schema's title can name
			// them.
			dereferencedSchema = getSchemaFromUrl(reference);
			localReferenceName = null;
		}

		String dereferencedSchemaName = (dereferencedSchema == null) ? null : dereferencedSchema.getTitle();

		// the title of the dereferenced schema takes precedence over the name taken from the reference
		String usedSchemaName = (dereferencedSchemaName != null && dereferencedSchemaName.trim().length() > 0) ? dereferencedSchemaName
				: localReferenceName;
		setSchemaName(dereferencedSchema, usedSchemaName);

		Utils.logger.debug("dereferenced schema: {}", dereferencedSchema);

		return dereferencedSchema;
	}

	private final Schema<?> getSchemaFromUrl(String urlPath) throws Exception {
		if (!knownReferencedSchemas.containsKey(urlPath)) {
			Utils.logger.debug("url path:{}", urlPath);
			String rootUrlPath = StringUtils.substringBefore(urlPath, referenceStartMarkup);
			String extension = FilenameUtils.getExtension(rootUrlPath);

			JsonFactory factory = EXTENSION_YAML.equalsIgnoreCase(extension) ? yamlFactory : jsonFactory;

			URL url = new URL(urlPath);
			ObjectMapper objectMapper = new ObjectMapper(factory);

			JsonNode jsonNode = objectMapper.readTree(url);

			String name = null;

			String absoluteNodePath = StringUtils.substringAfter(urlPath, referenceStartMarkup);

			// dereference the reference for the node if it does not point to the root of the file
			if (absoluteNodePath.length() > 0) {
				String[] nodeNames = absoluteNodePath.split(referencePathSeparator);
				for (String currentNode : nodeNames) {
					jsonNode = jsonNode.get(currentNode);
					name = currentNode;
				}
			}

			// Round trip through text so the selected subtree binds to a Schema.
			String schemaContent = objectMapper.writeValueAsString(jsonNode);

			Schema<?> schema = objectMapper.readValue(schemaContent, Schema.class);
			setSchemaName(schema, name);

			knownReferencedSchemas.put(urlPath, schema);
		}

		return knownReferencedSchemas.get(urlPath);
	}

	/**
	 * Counts uses of a reference along the current path only, as every increment is undone on
	 * return from visit; returns the new count.
	 */
	private final int incrementRecursivityCounter() {
		String dereferencedSchemaName = dereferencedSchemasNames.peek();

		int count = recursivityCounter.getOrDefault(dereferencedSchemaName, 0) + 1;
		recursivityCounter.put(dereferencedSchemaName, count);

		Utils.logger.debug("increment reference: {}={}", dereferencedSchemaName, count);

		return count;
	}

	private final void decrementRecursivityCounter() {
		String dereferencedSchemaName = dereferencedSchemasNames.peek();

		// Relies on the matching increment having stored an entry for this reference.
		int count = recursivityCounter.get(dereferencedSchemaName) - 1;
		recursivityCounter.put(dereferencedSchemaName, count);

		Utils.logger.debug("decrement reference: {}={}", dereferencedSchemaName, count);
	}

	private final MdNode visitObject(Schema<?> object) throws Exception {
		Utils.logger.debug("object");
		MdNode parent = nodes.peek();
		String type = root ? NODE_ROOTOBJECT : NODE_OBJECT;
		MdNode node = Utils.createNode(parent, type);

		// Only the first container created gets a root type.
		root = false;

		Map<String, Schema> properties = object.getProperties();

		if (properties != null) {
			// Pushed only when there are properties; without them the object is a leaf.
			nodes.push(node);

			for (Entry<String, Schema> propertyEntry : properties.entrySet()) {
				String propertyName = propertyEntry.getKey();
				Schema<?> property = propertyEntry.getValue();

				// The property key overrides the schema's title, and in visit it also wins over a
				// referenced schema's title.
				setSchemaName(property, propertyName);

				visit(property);
			}

			nodes.pop();
		}

		return node;
	}

	private final MdNode visitArray(Schema<?> array) throws Exception {
		Utils.logger.debug("array");
		MdNode parent = nodes.peek();
		String type = root ? NODE_ROOTARRAY : NODE_ARRAY;
		MdNode node = Utils.createNode(parent, type);

		root = false;

		// Pushed even when the schema carries no items, so push and pop stay balanced.
		nodes.push(node);

		if (array instanceof ArraySchema) {
			ArraySchema arraySchema = (ArraySchema) array;

			Schema<?> items = arraySchema.getItems();

			visit(items);
		}

		nodes.pop();

		return node;
	}

	private final MdNode visitPrimitive(Schema<?> primitive) {
		String jsonType = primitive.getType();
		Utils.logger.debug("primitive:\ttype:{}", jsonType);

		MdNode parent = nodes.peek();
		String type = root ? NODE_ROOTVALUE : NODE_VALUE;
		MdNode node = Utils.createNode(parent, type);

		String torrimexType;

		// Integer maps to number; any other unknown type becomes string.
		switch (jsonType) {
		case ATTRIBUTE_NUMBER:
		case ATTRIBUTE_BOOLEAN:
		case ATTRIBUTE_STRING:
			torrimexType = jsonType;
			break;
		case ATTRIBUTE_INTEGER:
			torrimexType = ATTRIBUTE_NUMBER;
			break;
		default:
			torrimexType = ATTRIBUTE_STRING;
			break;
		}

		Utils.setAttribute(node, ATTRIBUTE_TYPE, torrimexType);

		return node;
	}

	/**
	 * Null or blank names are ignored, so an existing title is kept.
	 */
	private final static void setSchemaName(Schema<?> schema, String name) {
		if (schema != null && name != null && name.trim().length() > 0) {
			schema.setTitle(name);
		}
	}
}
