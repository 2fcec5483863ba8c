/*
 * Turns a parsed OpenAPI model into a tree of MdNode elements under the constructor's root node:
 * paths hold operations, operations hold parameters, a request body and responses, and every
 * content entry passes its schema to a JsonSchemaVisitor. Two stacks drive the walk: nodes keeps
 * the current parent on top, pushed before children are visited and popped after, while names
 * holds a map key pushed by a loop and popped by that entry's visit to name its node. Component
 * schemas are registered before paths are walked, since the schema visitors resolve references
 * through the shared knownReferencedSchemas map.
 */
package com.zenriza.addons.httprest.internal;

import com.torrimex.md.MdNode;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.PathItem.HttpMethod;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.servers.Server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * OpenAPI V3 visitor.
 */
public class OpenApiVisitor {

	// stack of nodes which constitute the path of currently visited nodes by
	// the visitor in the open API file
	private final Stack<MdNode> nodes = new Stack<MdNode>();

	// stack of names for the current path but not yet assigned to a node
	private final Stack<String> names = new Stack<String>();

	// collection of known schemas: the component schemas of the API file, plus the schemas already loaded from
	// external references (so that the same url is not loaded several times)
	private final Map<String, Schema<?>> knownReferencedSchemas = new HashMap<String, Schema<?>>();

	// maximum number of times a referenced schema is explored along a path
	private final int recursivityLevel;

	/**
	 * Receives one unit of work per component schema, path and operation through
	 * updateMonitorWorkUnit.
	 */
	private IProgressMonitor monitor;

	// openapi nodes
	private static final String NODE_PATH = "com.torrimex.http.rest.path";
	private static final String NODE_OPERATION = "com.torrimex.http.rest.operation";
	private static final String NODE_PARAMETERS = "com.torrimex.http.rest.parameters";
	private static final String NODE_PARAMETER = "com.torrimex.http.rest.parameter";
	private static final String NODE_REQUESTBODY = "com.torrimex.http.rest.requestbody";
	private static final String NODE_CONTENT = "com.torrimex.http.rest.content";
	private static final String NODE_RESPONSES = "com.torrimex.http.rest.responses";
	private static final String NODE_RESPONSE = "com.torrimex.http.rest.response";
	private static final String NODE_HEADERS = "com.torrimex.http.rest.headers";
	private static final String NODE_HEADER = "com.torrimex.http.rest.header";

	// attributes
	private static final String ATTRIBUTE_PATH = "path";
	/**
	 * Short attribute names repeat across node kinds; Utils.setAttribute prefixes each with the
	 * node's def type, so summary on a path node and on an operation node are stored under
	 * different names.
	 */
	private static final String ATTRIBUTE_SUMMARY = "summary";
	private static final String ATTRIBUTE_DESCRIPTION = "description";
	private static final String ATTRIBUTE_METHOD = "method";
	private static final String ATTRIBUTE_OPERATIONID = "operationId";
	private static final String ATTRIBUTE_LOCATION = "location";
	private static final String ATTRIBUTE_REQUIRED = "required";
	private static final String ATTRIBUTE_DEPRECATED = "deprecated";
	private static final String ATTRIBUTE_ALLOWEMPTYVALUE = "allowEmptyValue";
	private static final String ATTRIBUTE_MEDIATYPE = "mediaType";
	private static final String ATTRIBUTE_CONTENTTYPE = "contentType";
	private static final String ATTRIBUTE_CODE = "code";
	private static final String ATTRIBUTE_URL = "url";

	/**
	 * Create the visitor.
	 * 
	 * @param openApiSchemaNode
	 *            root node in which all visited elements are going to appear
	 * @param recursivityLevel
	 *            maximum number of times a referenced schema is explored along a path
	 * @param monitor
	 *            progress monitor notified of the visited elements
	 */
	public OpenApiVisitor(MdNode openApiSchemaNode, int recursivityLevel, IProgressMonitor monitor) {
		// The root sits at the bottom of the stack and is never popped, so the server url and
		// every path node attach to it.
		nodes.add(openApiSchemaNode);
		this.recursivityLevel = recursivityLevel;
		this.monitor = monitor;
	}

	/**
	 * Top-level visit.
	 * 
	 * @param openAPISchema
	 * @throws Exception
	 */
	public final void visit(OpenAPI openAPISchema) throws Exception {
		if (openAPISchema != null) {
			Utils.logger.debug("openAPISchema");

			Components components = openAPISchema.getComponents();

			// first register the component schemas so that references to them can be resolved
			if (components != null) {
				// Keys are bare component names, the same form JsonSchemaVisitor cuts from a
				// reference after #/components/schemas/, so a $ref of #/components/schemas/Pet
				// finds the entry stored under Pet.
				Map<String, Schema> schemas = components.getSchemas();

				if (schemas != null) {
					for (Entry<String, Schema> schemaEntry : schemas.entrySet()) {
						String name = schemaEntry.getKey();
						Schema<?> schema = schemaEntry.getValue();

						knownReferencedSchemas.put(name, schema);
						updateMonitorWorkUnit();
					}
				}
			}

			List<Server> servers = openAPISchema.getServers();

			// Servers are handled before paths, while the root is still the top of nodes, so the
			// url attribute lands on the root node.
			visitServers(servers);

			Paths paths = openAPISchema.getPaths();

			visit(paths);
		}
	}

	private final void visitServers(List<Server> servers) {
		if (servers != null && !servers.isEmpty()) {
			Utils.logger.debug("servers");

			// Only the first declared server is used; the rest of the list is ignored.
			Server firstServer = servers.get(0);

			visit(firstServer);
		}
	}

	private final void visit(Server server) {
		if (server != null) {
			String url = server.getUrl();

			Utils.logger.debug("server\turl:" + url);

			MdNode node = nodes.peek();

			Utils.setAttribute(node, ATTRIBUTE_URL, url);
		}
	}

	private final void visit(Paths paths) throws Exception {
		if (paths != null) {
			Utils.logger.debug("paths");

			// Each key is pushed just before its PathItem is visited, which pops it first thing to
			// name the path node and fill its path attribute.
			for (Entry<String, PathItem> pathEntry : paths.entrySet()) {
				String pathValue = pathEntry.getKey();
				names.add(pathValue);

				PathItem pathItem = pathEntry.getValue();

				updateMonitorWorkUnit();

				visit(pathItem);
			}
		}
	}

	private final void visit(PathItem pathItem) throws Exception {
		if (pathItem != null) {
			String name = names.pop();

			Map<String, Object> attributes = new HashMap<String, Object>();

			attributes.put(ATTRIBUTE_PATH, name);
			attributes.put(ATTRIBUTE_SUMMARY, pathItem.getSummary());
			attributes.put(ATTRIBUTE_DESCRIPTION, pathItem.getDescription());

			Utils.logger.debug("pathItem:" + attributes);

			MdNode parent = nodes.peek();
			MdNode node = Utils.createNode(parent, NODE_PATH, name);
			Utils.setAttributes(node, attributes);

			// Pushed so the operation nodes created by visitOperations become children of this
			// path node; popped once they are done.
			nodes.add(node);

			// readOperationsMap yields only the HTTP methods that have an operation set on this
			// path item.
			Map<HttpMethod, Operation> operations = pathItem.readOperationsMap();

			visitOperations(operations);

			nodes.pop();
		}
	}

	private final void visitOperations(Map<HttpMethod, Operation> operations) throws Exception {
		if (operations != null) {
			Utils.logger.debug("operations");

			for (Entry<HttpMethod, Operation> operationEntry : operations.entrySet()) {
				// The enum constant name, such as GET or POST, becomes both the operation node's
				// name and its method attribute.
				String operationValue = operationEntry.getKey().name();
				names.add(operationValue);

				Operation operation = operationEntry.getValue();

				updateMonitorWorkUnit();

				visit(operation);
			}
		}
	}

	private final void visit(Operation operation) throws Exception {
		if (operation != null) {
			String name = names.pop();

			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put(ATTRIBUTE_METHOD, name);
			attributes.put(ATTRIBUTE_SUMMARY, operation.getSummary());
			attributes.put(ATTRIBUTE_DESCRIPTION, operation.getDescription());
			attributes.put(ATTRIBUTE_OPERATIONID, operation.getOperationId());

			Utils.logger.debug("operation:" + attributes);

			MdNode parent = nodes.peek();

			MdNode node = Utils.createNode(parent, NODE_OPERATION, name);

			Utils.setAttributes(node, attributes);
			nodes.add(node);

			// Children are created in a fixed order under the operation node: parameters
			// container, request body, then responses container.
			List<Parameter> parameters = operation.getParameters();

			visitParameters(parameters);

			RequestBody requestBody = operation.getRequestBody();

			visit(requestBody);

			ApiResponses responses = operation.getResponses();

			visit(responses);

			nodes.pop();
		}
	}

	private final void visitParameters(List<Parameter> parameters) {
		if (parameters != null) {
			Utils.logger.debug("parameters");

			MdNode parent = nodes.peek();
			// The container is created for any non-null list, so an empty list still yields an
			// empty parameters node.
			MdNode node = Utils.createNode(parent, NODE_PARAMETERS);

			nodes.add(node);

			for (Parameter parameter : parameters) {
				visit(parameter);
			}

			nodes.pop();
		}
	}

	private final void visit(Parameter parameter) {
		if (parameter != null) {
			String name = parameter.getName();

			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put(ATTRIBUTE_LOCATION, parameter.getIn());
			attributes.put(ATTRIBUTE_DESCRIPTION, parameter.getDescription());
			// required, deprecated and allowEmptyValue are Boolean objects; Utils drops the null
			// ones and stores the rest as the strings true or false.
			attributes.put(ATTRIBUTE_REQUIRED, parameter.getRequired());
			attributes.put(ATTRIBUTE_DEPRECATED, parameter.getDeprecated());
			attributes.put(ATTRIBUTE_ALLOWEMPTYVALUE, parameter.getAllowEmptyValue());

			Utils.logger.debug("parameter:" + attributes);

			MdNode parent = nodes.peek();
			// Parameter nodes are leaves and are not pushed; their name comes from the parameter
			// itself, not from the names stack.
			MdNode node = Utils.createNode(parent, NODE_PARAMETER, name);
			Utils.setAttributes(node, attributes);
		}
	}

	private final void visit(RequestBody requestBody) throws Exception {
		if (requestBody != null) {
			Boolean required = requestBody.getRequired();

			Utils.logger.debug("requestBody\trequired:" + required);

			MdNode parent = nodes.peek();
			MdNode node = Utils.createNode(parent, NODE_REQUESTBODY);

			// A request body without a required flag gets no required attribute, since Utils skips
			// null values.
			Utils.setAttribute(node, ATTRIBUTE_REQUIRED, required);

			nodes.add(node);

			Content content = requestBody.getContent();

			// Content entries become content nodes directly under the request body node, with no
			// container node between.
			visit(content);

			nodes.pop();
		}
	}

	private final void visit(Content content) throws Exception {
		if (content != null) {
			Utils.logger.debug("content");

			for (Entry<String, MediaType> contentEntry : content.entrySet()) {
				String contentName = contentEntry.getKey();
				// The media type key, for example application/json, is pushed here and popped by
				// visit(MediaType), which uses it as node name and contentType attribute.
				names.add(contentName);

				MediaType mediaType = contentEntry.getValue();

				visit(mediaType);
			}
		}
	}

	/**
	 * Compute the media type category of a content type.
	 * 
	 * @param contentType
	 *            content type, may be null
	 * @return JSON, XML, TEXT, FORM or BINARY
	 */
	private String computeMediaType(String contentType) {
		// The first match wins: text/xml gives XML because xml is tested before text,
		// application/problem+json gives JSON, and multipart/form-data gives FORM.
		if (contentType != null) {
			if (contentType.toLowerCase().contains("json")) {
				return "JSON";
			} else if (contentType.toLowerCase().contains("xml")) {
				return "XML";
			} else if (contentType.toLowerCase().contains("text")) {
				return "TEXT";
			} else if (contentType.toLowerCase().contains("form")) {
				return "FORM";
			}
		}
		// A null content type, or one matching none of the words, such as
		// application/octet-stream, falls through to BINARY.
		return "BINARY";
	}

	private final void visit(MediaType mediaType) throws Exception {
		if (mediaType != null) {
			String name = names.pop();

			// compute mediatype
			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put(ATTRIBUTE_MEDIATYPE, computeMediaType(name));

			// add content type
			attributes.put(ATTRIBUTE_CONTENTTYPE, name);

			Utils.logger.debug("mediaType\tname:" + name);

			MdNode parent = nodes.peek();
			MdNode node = Utils.createNode(parent, NODE_CONTENT, name);

			Utils.setAttributes(node, attributes);
			nodes.add(node);

			Schema<?> schema = mediaType.getSchema();

			// A fresh schema visitor per media type starts with its own root flag and recursion
			// counters, while the shared knownReferencedSchemas map lets a schema loaded from a
			// url be reused by later media types.
			JsonSchemaVisitor jsonSchemaVisitor = new JsonSchemaVisitor(node, recursivityLevel, knownReferencedSchemas);

			jsonSchemaVisitor.visit(schema);

			nodes.pop();
		}
	}

	private final void visit(ApiResponses responses) throws Exception {
		if (responses != null) {
			Utils.logger.debug("responses");

			MdNode parent = nodes.peek();
			MdNode node = Utils.createNode(parent, NODE_RESPONSES);

			nodes.add(node);

			// Keys are response codes such as 200 or default; each is pushed for
			// visit(ApiResponse) to pop as node name and code attribute.
			for (Entry<String, ApiResponse> responseEntry : responses.entrySet()) {
				String responseName = responseEntry.getKey();
				names.add(responseName);

				ApiResponse response = responseEntry.getValue();

				visit(response);
			}

			nodes.pop();
		}
	}

	private final void visit(ApiResponse response) throws Exception {
		if (response != null) {
			String name = names.pop();

			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put(ATTRIBUTE_CODE, name);
			attributes.put(ATTRIBUTE_DESCRIPTION, response.getDescription());

			Utils.logger.debug("response:" + attributes);

			MdNode parent = nodes.peek();
			MdNode node = Utils.createNode(parent, NODE_RESPONSE, name);

			Utils.setAttributes(node, attributes);
			nodes.add(node);

			// Headers are visited before content, so under a response node the headers container
			// precedes the content nodes.
			Map<String, Header> headers = response.getHeaders();

			visitHeaders(headers);

			Content content = response.getContent();

			visit(content);

			nodes.pop();
		}
	}

	private final void visitHeaders(Map<String, Header> headers) {
		if (headers != null) {
			Utils.logger.debug("headers");

			MdNode parent = nodes.peek();
			MdNode node = Utils.createNode(parent, NODE_HEADERS);

			nodes.add(node);

			for (Entry<String, Header> headerEntry : headers.entrySet()) {
				String headerName = headerEntry.getKey();
				names.add(headerName);

				Header header = headerEntry.getValue();

				visit(header);
			}

			nodes.pop();
		}
	}

	private final void visit(Header header) {
		if (header != null) {
			// Pops the header key pushed by visitHeaders; header nodes are leaves carrying only a
			// description.
			String name = names.pop();
			String description = header.getDescription();

			Utils.logger.debug("header\tname:" + name + "\tdescription:" + description);

			MdNode parent = nodes.peek();
			MdNode node = Utils.createNode(parent, NODE_HEADER, name);

			Utils.setAttribute(node, ATTRIBUTE_DESCRIPTION, description);
		}
	}

	/**
	 * Called once per component schema, per path entry and per operation entry, so the units
	 * reported add up to the count of all three.
	 */
	private void updateMonitorWorkUnit() {

		this.monitor.worked(1);

	}
}
