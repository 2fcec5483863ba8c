/*
 * Converts a standalone JSON Schema into an Md node tree by wrapping it in an OpenAPI 3.0.0
 * document. createOpenAPIWrapper streams the input, writes the schema as components.schemas.root
 * and moves the entries of its top-level $defs or definitions object beside it as sibling schemas.
 * convertJsonSchema then rewrites local references and parses the wrapper. A JsonSchemaVisitor
 * starting at root builds the result. Prototype scope gives each consumer its own instance.
 */
package com.zenriza.addons.httprest.internal;

import com.zenriza.runtime.json.JSonEvent;
import com.zenriza.runtime.json.JSonEvent.Type;
import com.zenriza.runtime.json.JsonEventReader;
import com.zenriza.runtime.json.JsonEventWriter;
import com.zenriza.ui.custom.out.services.IJsonSchemaConverter;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(
			service = IJsonSchemaConverter.class, 
			scope = ServiceScope.PROTOTYPE)
public class JsonSchemaReverserComponent implements IJsonSchemaConverter<MdNode> {

	/**
	 * Example: {"$defs":{"a":{}},"properties":{"x":{"$ref":"#/$defs/a"}}} yields schemas root and
	 * a, with the reference rewritten to "#/components/schemas/a" by plain text replacement.
	 */
	@Override
	public MdNode convertJsonSchema(InputStream jsonSchema, int recursivityLevel, String encoding) throws Exception {
		final ParseOptions parseOptions = new ParseOptions();
		final OpenAPIV3Parser openAPIParser = new OpenAPIV3Parser();
		String def = new String(createOpenAPIWrapper(jsonSchema, encoding), StandardCharsets.UTF_8);
		
		def = def.replace("\"#/$defs/", "\"#/components/schemas/");
		
		def = def.replace("\"#/definitions/", "\"#/components/schemas/");

		final SwaggerParseResult res = openAPIParser.readContents(def, Collections.EMPTY_LIST, parseOptions);
		final OpenAPI api = res.getOpenAPI();
		// The full schema map goes to the visitor together with the root schema it starts from.
		final Map<String, Schema<?>> schs = new HashMap<>();
		api.getComponents().getSchemas().entrySet().stream().forEach(e-> schs.put(e.getKey(), e.getValue() ));;

		final MdNode node = MdFactory.eINSTANCE.createMdNode();

		final JsonSchemaVisitor v = new JsonSchemaVisitor(node, recursivityLevel, schs);
		v.visit(schs.get("root"));
		// The visitor builds under a temporary parent node, and the first child of that node is
		// detached and returned.
		return node.getNode().remove(0);
	}
	
	private byte[] createOpenAPIWrapper(InputStream is, String inputStreamEncoding) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedOutputStream bout = new BufferedOutputStream(out);
		try(JsonEventWriter jsonWriter = new JsonEventWriter(bout, "UTF-8");
				JsonEventReader jsonReader = new JsonEventReader(new BufferedReader(new InputStreamReader(is, inputStreamEncoding)))) {
			
			jsonWriter.setSkipStringEscaping(true);
			jsonWriter.add(JSonEvent.createStartDocument());
			jsonWriter.add(JSonEvent.createStartObject());
			jsonWriter.add(JSonEvent.createMember("openapi"));
			jsonWriter.add(JSonEvent.createString("3.0.0"));
			jsonWriter.add(JSonEvent.createMember("info"));
			jsonWriter.add(JSonEvent.createStartObject());
			jsonWriter.add(JSonEvent.createEndObject());
			jsonWriter.add(JSonEvent.createMember("components"));
			jsonWriter.add(JSonEvent.createStartObject());
			jsonWriter.add(JSonEvent.createMember("schemas"));
			jsonWriter.add(JSonEvent.createStartObject());
			jsonWriter.add(JSonEvent.createMember("root"));

			// top-level "$defs"/"definitions" content is collected and written as sibling schemas of "root"
			Stack<JSonEvent> stack = new Stack<JSonEvent>();
			// depth of the objects and arrays open in the copied root schema
			int depth = 0;
			List<JSonEvent> refsContent = new ArrayList<>();
			while( jsonReader.hasNext() ) {
				JSonEvent ev = null;
				try {
					ev = jsonReader.readNext();
					// The input's own document start and end are dropped because the wrapper
					// writes its own.
					if( ev.getType()!=Type.START_DOCUMENT && ev.getType()!=Type.END_DOCUMENT) {
						if( stack.isEmpty()) {
							// depth 1 means directly inside the root schema object, so only
							// top-level $defs or definitions are extracted and nested ones are
							// copied unchanged; the value's opening event is pushed at once, so it
							// never reaches the copied root.
							if(depth == 1 && ev.getType()==Type.MEMBER && (ev.getName().equals("$defs") || ev.getName().equals("definitions"))) {
								stack.push(jsonReader.readNext());
							} else {
								jsonWriter.add(ev);
								depth += (ev.getType() == Type.START_OBJECT || ev.getType() == Type.START_ARRAY || ev.getType() == Type.START_ITEM_ARRAY) ? 1
										: (ev.getType() == Type.END_OBJECT || ev.getType() == Type.END_ARRAY || ev.getType() == Type.END_ITEM_ARRAY) ? -1 : 0;
							}
						} else {
							// The stack tracks nesting inside the extracted object, and events are
							// kept only while it is non-empty, so the members are kept and the
							// closing event of the object itself is dropped.
							switch (ev.getType()) {
								case START_ARRAY:
								case START_ITEM_ARRAY:
								case START_OBJECT:
									stack.push(ev);
									break;
								case END_ARRAY:
								case END_ITEM_ARRAY:
								case END_OBJECT:
									stack.pop();
									break;
								default:
									break;
							}
							if( !stack.isEmpty() ) {
								refsContent.add(ev);
							}
						}
					}
				} catch (Exception ex) {
					throw ex;
				}
			}
			
			// The collected members are written after root inside the schemas object, so each
			// becomes a named schema; the three end objects then close schemas, components and the
			// document object.
			refsContent.forEach(ev -> jsonWriter.add(ev));
			
			jsonWriter.add(JSonEvent.createEndObject());
			jsonWriter.add(JSonEvent.createEndObject());
			jsonWriter.add(JSonEvent.createEndObject());
			jsonWriter.add(JSonEvent.createEndDocument());
			jsonReader.close();
			jsonWriter.flush();
		}
		return out.toByteArray();
	}

}
