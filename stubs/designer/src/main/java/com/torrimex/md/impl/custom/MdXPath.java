/*
 * Each expression text is compiled once, with the internal prefix declared, and kept in a shared
 * map. The mirror starts at the context's topmost ancestor, stopping early if a node repeats. It
 * builds that subtree, then appends each path node not yet built under its predecessor. An element
 * takes the level's XPath name or the last def type segment, else "node". It carries the node's
 * name and each valued attribute whose code is a valid name other than "name": the reference's
 * name, the values joined by spaces, the entries as key=value lines, or the value. Node results
 * are mapped back through the identity map filled while building.
 */
package com.torrimex.md.impl.custom;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdAttributeReader;
import com.torrimex.tech.Level;
import com.torrimex.tech.Property;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.emf.ecore.EObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.wrapper.VirtualNode;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Stand-in for the host: XPath 2.0 over a metadata tree, evaluated by Saxon-HE over a DOM mirror
 * of the tree that is built for each evaluation. Nodes reached only through their substitute
 * container are mirrored under that container, so ancestor axes work on them. The host function
 * {@code internal:toJavaProperties()} gives the context node's attributes as Java properties text
 * (short code = value; PASSWORD values revealed).
 */
public final class MdXPath
{
	private static final Processor PROCESSOR = new Processor(false);
	private static final Map<String, XPathExecutable> CACHE = new ConcurrentHashMap<>();
	private static final Pattern NCNAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.\\-]*");
	private static final String INTERNAL = "urn:zenriza:md:internal";
	private static final String MD_NODE = "mdNode";

	static
	{
		PROCESSOR.registerExtensionFunction(new ExtensionFunctionDefinition()
		{
			@Override
			public StructuredQName getFunctionQName()
			{
				return new StructuredQName("internal", INTERNAL, "toJavaProperties");
			}

			@Override
			public SequenceType[] getArgumentTypes()
			{
				return new SequenceType[0];
			}

			@Override
			public SequenceType getResultType(SequenceType[] suppliedArgumentTypes)
			{
				return SequenceType.SINGLE_STRING;
			}

			@Override
			public boolean dependsOnFocus()
			{
				return true;
			}

			@Override
			public ExtensionFunctionCall makeCallExpression()
			{
				return new ExtensionFunctionCall()
				{
					@Override
					public Sequence call(XPathContext context, Sequence[] arguments)
					{
						Item item = context.getContextItem();
						Object node = item instanceof VirtualNode ? ((org.w3c.dom.Node) ((VirtualNode) item).getRealNode()).getUserData(MD_NODE) : null;
						return StringValue.makeStringValue(node instanceof MdNode ? toJavaProperties((MdNode) node) : "");
					}
				};
			}
		});
	}

	private MdXPath()
	{
	}

	public static String evaluateString(MdNode context, String xpath) throws XPathExpressionException
	{
		XdmValue result = evaluate(context, xpath, null);
		return result.size() == 0 ? null : result.itemAt(0).getStringValue();
	}

	static List<String> evaluateStrings(MdNode context, String xpath) throws XPathExpressionException
	{
		List<String> strings = new ArrayList<>();
		for (XdmItem item : evaluate(context, xpath, null))
		{
			strings.add(item.getStringValue());
		}
		return strings;
	}

	static List<MdNode> evaluateNodes(MdNode context, String xpath) throws XPathExpressionException
	{
		Map<org.w3c.dom.Node, MdNode> back = new IdentityHashMap<>();
		List<MdNode> nodes = new ArrayList<>();
		for (XdmItem item : evaluate(context, xpath, back))
		{
			if (item instanceof XdmNode && ((XdmNode) item).getUnderlyingNode() instanceof VirtualNode)
			{
				MdNode node = back.get(((VirtualNode) ((XdmNode) item).getUnderlyingNode()).getRealNode());
				if (node != null)
				{
					nodes.add(node);
				}
			}
		}
		return nodes;
	}

	private static XdmValue evaluate(MdNode context, String xpath, Map<org.w3c.dom.Node, MdNode> back) throws XPathExpressionException
	{
		try
		{
			XPathSelector selector = compile(xpath).load();
			selector.setContextItem(mirror(context, back == null ? new IdentityHashMap<>() : back));
			return selector.evaluate();
		}
		catch (SaxonApiException | ParserConfigurationException e)
		{
			XPathExpressionException x = new XPathExpressionException(xpath + ": " + e.getMessage());
			x.initCause(e);
			throw x;
		}
	}

	private static XPathExecutable compile(String xpath) throws SaxonApiException
	{
		XPathExecutable cached = CACHE.get(xpath);
		if (cached == null)
		{
			XPathCompiler compiler = PROCESSOR.newXPathCompiler();
			compiler.declareNamespace("internal", INTERNAL);
			cached = compiler.compile(xpath);
			CACHE.put(xpath, cached);
		}
		return cached;
	}

	private static String toJavaProperties(MdNode node)
	{
		Properties properties = new Properties();
		Level level = node.getLevel();
		for (Attribute a : node.getAttribute())
		{
			Property property = level == null ? null : level.getAttributeByCode(a.getDefType());
			String text = MdAttributeReader.reveal(property, text(a));
			if (text != null)
			{
				properties.setProperty(property != null ? property.getCode() : lastSegment(a.getDefType()), text);
			}
		}
		StringWriter out = new StringWriter();
		try
		{
			properties.store(out, null);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return out.toString();
	}

	private static MdNode parent(MdNode node)
	{
		EObject container = node.getContainer();
		return container instanceof MdNode ? (MdNode) container : null;
	}

	/** Mirrors the whole tree of the context node and returns the context's element. */
	private static XdmNode mirror(MdNode context, Map<org.w3c.dom.Node, MdNode> back) throws ParserConfigurationException
	{
		Deque<MdNode> path = new ArrayDeque<>();
		for (MdNode n = context; n != null && !path.contains(n); n = parent(n))
		{
			path.addFirst(n);
		}
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Map<MdNode, Element> elements = new IdentityHashMap<>();
		doc.appendChild(build(doc, path.getFirst(), elements, back));
		MdNode previous = null;
		for (MdNode n : path)
		{
			if (previous != null && !elements.containsKey(n))
			{
				elements.get(previous).appendChild(build(doc, n, elements, back));
			}
			previous = n;
		}
		DocumentWrapper wrapper = new DocumentWrapper(doc, null, PROCESSOR.getUnderlyingConfiguration());
		NodeInfo contextInfo = wrapper.wrap(elements.get(context));
		return new XdmNode(contextInfo);
	}

	private static Element build(Document doc, MdNode node, Map<MdNode, Element> elements, Map<org.w3c.dom.Node, MdNode> back)
	{
		Element element = doc.createElement(xpathName(node));
		elements.put(node, element);
		back.put(element, node);
		element.setUserData(MD_NODE, node, null);
		if (node.getName() != null)
		{
			element.setAttribute("name", node.getName());
		}
		Level level = node.getLevel();
		for (Attribute a : node.getAttribute())
		{
			Property property = level == null ? null : level.getAttributeByCode(a.getDefType());
			String code = property != null ? property.getCode() : lastSegment(a.getDefType());
			String text = text(a);
			if (text != null && NCNAME.matcher(code).matches() && !"name".equals(code))
			{
				element.setAttribute(code, text);
			}
		}
		for (MdNode child : node.getNode())
		{
			if (!elements.containsKey(child))
			{
				element.appendChild(build(doc, child, elements, back));
			}
		}
		return element;
	}

	private static String text(Attribute a)
	{
		if (a.getRef() != null)
		{
			return a.getRef() instanceof MdNode ? ((MdNode) a.getRef()).getName() : null;
		}
		if (!a.getValues().isEmpty())
		{
			return String.join(" ", a.getValues());
		}
		if (!a.getValueEntry().isEmpty())
		{
			StringBuilder b = new StringBuilder();
			a.getValueEntry().forEach((k, v) -> b.append(k).append('=').append(v).append('\n'));
			return b.toString();
		}
		return a.getValue();
	}

	private static String lastSegment(String defType)
	{
		return defType == null ? "" : defType.substring(defType.lastIndexOf('.') + 1);
	}

	static String xpathName(MdNode node)
	{
		Level level = node.getLevel();
		String name = level != null && level.getXpathName() != null ? level.getXpathName() : lastSegment(node.getDefType());
		return NCNAME.matcher(name).matches() ? name : "node";
	}
}
