package com.zenriza.host;

import com.torrimex.md.Attribute;
import com.torrimex.md.DocumentRoot;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the host: the metadata file of the stand-in, plain XML that mirrors the tree.
 * {@code <node type="defType" name=".." id=".." position="n">} holds {@code <attr>} and
 * {@code <node>} children; {@code <attr code="shortCode">} (or {@code type="attribute def type"})
 * holds a text value, {@code <value>} items, {@code <entry key="..">} items or a {@code ref="node id"}.
 */
public final class MetadataFile
{
	private MetadataFile()
	{
	}

	/** Loads the root node (an MdRootNode contained in a DocumentRoot) of a metadata file. */
	public static MdNode load(File file) throws IOException
	{
		Element top;
		try
		{
			top = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new IOException("Cannot read metadata file " + file + ": " + e.getMessage(), e);
		}
		Map<String, MdNode> byId = new HashMap<>();
		Map<Attribute, String> refs = new HashMap<>();
		MdNode root = MdFactory.eINSTANCE.createMdRootNode();
		read(root, top, byId, refs);
		DocumentRoot documentRoot = MdFactory.eINSTANCE.createDocumentRoot();
		documentRoot.getNode().add(root);
		for (Map.Entry<Attribute, String> ref : refs.entrySet())
		{
			MdNode target = byId.get(ref.getValue());
			if (target == null)
			{
				throw new IOException("Unknown node id in ref: " + ref.getValue());
			}
			ref.getKey().setRef(target);
		}
		return root;
	}

	private static void read(MdNode node, Element element, Map<String, MdNode> byId, Map<Attribute, String> refs)
	{
		node.setDefType(element.getAttribute("type"));
		node.setName(element.hasAttribute("name") ? element.getAttribute("name") : null);
		node.setId(element.hasAttribute("id") ? element.getAttribute("id") : UUID.randomUUID().toString());
		if (element.hasAttribute("position"))
		{
			node.setPosition(new BigInteger(element.getAttribute("position").trim()));
		}
		byId.put(node.getId(), node);
		for (Element child : children(element, null))
		{
			if ("node".equals(child.getNodeName()))
			{
				MdNode childNode = MdFactory.eINSTANCE.createMdNode();
				node.getNode().add(childNode);
				read(childNode, child, byId, refs);
			}
			else if ("attr".equals(child.getNodeName()))
			{
				Attribute a = MdFactory.eINSTANCE.createAttribute();
				a.setDefType(child.hasAttribute("type") ? child.getAttribute("type") : node.getDefType() + "." + child.getAttribute("code"));
				if (child.hasAttribute("ref"))
				{
					refs.put(a, child.getAttribute("ref"));
				}
				for (Element v : children(child, "value"))
				{
					a.getValues().add(v.getTextContent());
				}
				for (Element v : children(child, "entry"))
				{
					a.getValueEntry().put(v.getAttribute("key"), v.getTextContent());
				}
				if (!child.hasAttribute("ref") && children(child, null).isEmpty())
				{
					a.setValue(child.getTextContent());
				}
				node.getAttribute().add(a);
			}
		}
	}

	private static List<Element> children(Element parent, String name)
	{
		List<Element> elements = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && (name == null || name.equals(n.getNodeName())))
			{
				elements.add((Element) n);
			}
		}
		return elements;
	}

	public static void save(MdNode root, File file) throws IOException
	{
		Files.writeString(file.toPath(), toXml(root), StandardCharsets.UTF_8);
	}

	/** The metadata file text of a tree. */
	public static String toXml(MdNode root)
	{
		try
		{
			giveIdsToReferencedNodes(root);
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(write(doc, root));
			Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void giveIdsToReferencedNodes(MdNode root)
	{
		List<MdNode> nodes = new ArrayList<>();
		nodes.add(root);
		for (TreeIterator<EObject> it = root.eAllContents(); it.hasNext();)
		{
			EObject o = it.next();
			if (o instanceof MdNode)
			{
				nodes.add((MdNode) o);
			}
		}
		for (MdNode n : nodes)
		{
			for (Attribute a : n.getAttribute())
			{
				if (a.getRef() instanceof MdNode && ((MdNode) a.getRef()).getId() == null)
				{
					((MdNode) a.getRef()).setId(UUID.randomUUID().toString());
				}
			}
		}
	}

	private static Element write(Document doc, MdNode node)
	{
		Element element = doc.createElement("node");
		element.setAttribute("type", node.getDefType());
		if (node.getName() != null)
		{
			element.setAttribute("name", node.getName());
		}
		if (node.getId() != null)
		{
			element.setAttribute("id", node.getId());
		}
		if (node.getPosition() != null)
		{
			element.setAttribute("position", node.getPosition().toString());
		}
		for (Attribute a : node.getAttribute())
		{
			if (a.getValue() == null && a.getRef() == null && a.getValues().isEmpty() && a.getValueEntry().isEmpty())
			{
				continue; // nothing to write: read back, an empty <attr/> would give ""
			}
			Element attr = doc.createElement("attr");
			String prefix = node.getDefType() + ".";
			String defType = a.getDefType();
			if (defType != null && defType.startsWith(prefix) && defType.indexOf('.', prefix.length()) < 0)
			{
				attr.setAttribute("code", defType.substring(prefix.length()));
			}
			else
			{
				attr.setAttribute("type", defType);
			}
			if (a.getRef() instanceof MdNode)
			{
				attr.setAttribute("ref", ((MdNode) a.getRef()).getId());
			}
			for (String v : a.getValues())
			{
				attr.appendChild(doc.createElement("value")).setTextContent(v);
			}
			for (Map.Entry<String, String> e : a.getValueEntry().entrySet())
			{
				Element entry = doc.createElement("entry");
				entry.setAttribute("key", e.getKey());
				entry.setTextContent(e.getValue());
				attr.appendChild(entry);
			}
			if (a.getValue() != null && a.getRef() == null && a.getValues().isEmpty() && a.getValueEntry().isEmpty())
			{
				attr.setTextContent(a.getValue());
			}
			element.appendChild(attr);
		}
		for (MdNode child : node.getNode())
		{
			element.appendChild(write(doc, child));
		}
		return element;
	}
}
