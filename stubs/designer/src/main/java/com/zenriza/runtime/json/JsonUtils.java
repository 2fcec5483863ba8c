package com.zenriza.runtime.json;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the host: converts JSON to XML and back. Each JSON value is an element named after
 * its kind (object, array, string, number, boolean, null); an object member carries its key in a
 * "name" attribute. Placeholders {name} in the JSON text are replaced by the given parameters
 * before parsing.
 */
public class JsonUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static void convertJsonToXml(InputStream in, OutputStream out, String inEncoding, String outEncoding, boolean indent,
			Map<String, String> parameters) throws Exception {
		String json = new String(in.readAllBytes(), inEncoding);
		if (parameters != null) {
			for (Map.Entry<String, String> p : parameters.entrySet()) {
				json = json.replace("{" + p.getKey() + "}", p.getValue());
			}
		}
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(toXml(doc, MAPPER.readTree(json), null));
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, outEncoding);
		t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		t.transform(new DOMSource(doc), new StreamResult(out));
	}

	public static void convertXmlToJson(InputStream in, OutputStream out, String inEncoding, String outEncoding) throws Exception {
		InputSource source = new InputSource(new InputStreamReader(in, inEncoding));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
		Writer writer = new OutputStreamWriter(out, outEncoding == null ? StandardCharsets.UTF_8.name() : outEncoding);
		try (JsonGenerator gen = new JsonFactory().createGenerator(writer)) {
			toJson(doc.getDocumentElement(), gen);
		}
	}

	private static Element toXml(Document doc, com.fasterxml.jackson.databind.JsonNode value, String name) {
		Element e = doc.createElement(value.getNodeType().name().toLowerCase(java.util.Locale.ROOT));
		if (name != null) {
			e.setAttribute("name", name);
		}
		if (value.isObject()) {
			value.fields().forEachRemaining(f -> e.appendChild(toXml(doc, f.getValue(), f.getKey())));
		} else if (value.isArray()) {
			value.forEach(v -> e.appendChild(toXml(doc, v, null)));
		} else if (!value.isNull()) {
			e.setTextContent(value.asText());
		}
		return e;
	}

	private static void toJson(Element e, JsonGenerator gen) throws Exception {
		if (e.hasAttribute("name")) {
			gen.writeFieldName(e.getAttribute("name"));
		}
		switch (e.getTagName()) {
		case "object":
		case "array":
			boolean object = e.getTagName().equals("object");
			if (object) {
				gen.writeStartObject();
			} else {
				gen.writeStartArray();
			}
			for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c instanceof Element) {
					toJson((Element) c, gen);
				}
			}
			if (object) {
				gen.writeEndObject();
			} else {
				gen.writeEndArray();
			}
			break;
		case "number":
			gen.writeNumber(e.getTextContent().trim());
			break;
		case "boolean":
			gen.writeBoolean(Boolean.parseBoolean(e.getTextContent().trim()));
			break;
		case "null":
			gen.writeNull();
			break;
		default:
			gen.writeString(e.getTextContent());
		}
	}
}
