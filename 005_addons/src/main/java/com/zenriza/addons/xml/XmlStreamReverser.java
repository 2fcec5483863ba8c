package com.zenriza.addons.xml;

import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdFactoryHelper;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reverses an XML document into XML metadata nodes: the document element into a detached
 * com.torrimex.xml.root node (its substitute container is the parent; originalType: the local part
 * of its xsi:type), the elements below it into element nodes (same-named siblings merged; an
 * element without child elements has the type "string"), attributes into attribute nodes (type
 * "string"), and each namespace used into a namespace node under the root (name: the URI; prefix:
 * the known one, else the document's when free, else "nsN"). Elements and attributes in a
 * namespace carry it.
 */
public class XmlStreamReverser {

	private final Map<String, String> prefixByURI;

	public XmlStreamReverser(Map<String, String> prefixByURI) {
		this.prefixByURI = new HashMap<>(prefixByURI);
	}

	public MdNode reverse(MdNode parent, InputStream in) throws XMLStreamException {
		XMLInputFactory factory = XMLInputFactory.newFactory();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		XMLStreamReader reader = factory.createXMLStreamReader(in);
		Map<String, String> used = new LinkedHashMap<>();
		Deque<MdNode> open = new ArrayDeque<>();
		MdNode root = null;
		while (reader.hasNext()) {
			int event = reader.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				MdNode node;
				if (root == null) {
					node = root = MdFactoryHelper.createMdNode(XmlUtil.PREFIX + "root"); //$NON-NLS-1$
					root.setName(reader.getLocalName());
					root.setSubstituteContainer(parent);
					String type = reader.getAttributeValue(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type"); //$NON-NLS-1$
					root.setAttribute("originalType", type == null ? null : type.substring(type.indexOf(':') + 1), false); //$NON-NLS-1$
				} else {
					node = child(open.peek(), "element", reader.getLocalName()); //$NON-NLS-1$
				}
				namespace(node, reader.getNamespaceURI(), reader.getPrefix(), used);
				for (int i = 0; i < reader.getAttributeCount(); i++) {
					if (!XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(reader.getAttributeNamespace(i))) {
						MdNode attribute = child(node, "attribute", reader.getAttributeLocalName(i)); //$NON-NLS-1$
						attribute.setAttribute("type", "string", false); //$NON-NLS-1$ //$NON-NLS-2$
						namespace(attribute, reader.getAttributeNamespace(i), reader.getAttributePrefix(i), used);
					}
				}
				open.push(node);
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				MdNode node = open.pop();
				// a merged sibling with child elements takes the type away again
				node.setAttribute("type", node.getNodeByCode(XmlUtil.PREFIX + "element").isEmpty() ? "string" : null, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		for (Map.Entry<String, String> namespace : used.entrySet()) {
			root.getNode().add(XmlUtil.createNamespace(namespace.getKey(), namespace.getValue()));
		}
		return root;
	}

	/** The child of that kind and name, created when missing. */
	private static MdNode child(MdNode parent, String kind, String name) {
		MdNode child = parent.getNodeByName(XmlUtil.PREFIX + kind, name);
		if (child == null) {
			child = MdFactoryHelper.createMdNode(XmlUtil.PREFIX + kind, parent);
			child.setName(name);
		}
		return child;
	}

	private void namespace(MdNode node, String uri, String prefix, Map<String, String> used) {
		if (uri != null && !uri.isEmpty()) {
			node.setAttribute("namespace", uri, false); //$NON-NLS-1$
			used.put(uri, XmlUtil.prefix(prefixByURI, uri, prefix));
		}
	}
}
