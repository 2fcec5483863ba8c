/*
 * Loads every META-INF/md-types.xml on the class path on the first findLevel call, under the class
 * lock, grouping levels into techs by name and giving each Level its Tech as container; a type
 * defined twice keeps the later-read Level in the global map. A resource that fails to parse stops
 * loading with an IllegalStateException.
 */
package com.torrimex.tech;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the host: a technology, the group of node type definitions ({@link Level}s) of one
 * product. All definitions come from the class path resources META-INF/md-types.xml (every part on
 * the class path contributes), read once.
 */
public class Tech extends MinimalEObjectImpl.Container
{
	public static final String RESOURCE = "META-INF/md-types.xml";
	private static Map<String, Tech> techs;
	private static Map<String, Level> levels;

	private final Map<String, Level> techLevels = new LinkedHashMap<>();

	/** The level of that node def type in this technology, or null. */
	public Level getLevel(String defType)
	{
		return techLevels.get(defType);
	}

	/** The level of that node def type in any technology, or null. */
	public static synchronized Level findLevel(String defType)
	{
		if (levels == null)
		{
			load();
		}
		return defType == null ? null : levels.get(defType);
	}

	private static void load()
	{
		techs = new LinkedHashMap<>();
		levels = new LinkedHashMap<>();
		ClassLoader loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader()
				: Tech.class.getClassLoader();
		try
		{
			Enumeration<URL> urls = loader.getResources(RESOURCE);
			while (urls.hasMoreElements())
			{
				URL url = urls.nextElement();
				try (InputStream in = url.openStream())
				{
					read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
				}
				catch (Exception e)
				{
					throw new IllegalStateException("Cannot read node types from " + url, e);
				}
			}
		}
		catch (java.io.IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void read(Element types)
	{
		for (Element t : children(types, "tech"))
		{
			Tech tech = techs.computeIfAbsent(t.getAttribute("name"), name -> new Tech());
			for (Element l : children(t, "level"))
			{
				String type = l.getAttribute("type");
				String xpathName = l.hasAttribute("xpathName") ? l.getAttribute("xpathName") : type.substring(type.lastIndexOf('.') + 1);
				Level level = new Level(type, xpathName, l.hasAttribute("wizard") ? l.getAttribute("wizard") : null,
						l.hasAttribute("propertyPage") ? l.getAttribute("propertyPage") : null);
				((InternalEObject) level).eBasicSetContainer(tech, -1, null);
				for (Element a : children(l, "action"))
				{
					level.actionClassNames.add(a.getAttribute("class"));
				}
				for (Element p : children(l, "property"))
				{
					String code = p.getAttribute("code");
					level.properties.put(code, new Property(code, type + "." + code,
							p.hasAttribute("type") ? PropertyType.valueOf(p.getAttribute("type")) : PropertyType.STRING,
							Boolean.parseBoolean(p.getAttribute("unbounded"))));
				}
				for (Element x : children(l, "expression"))
				{
					level.expressions.put(x.getAttribute("name"), new XpathExpression(x.getTextContent().trim()));
				}
				tech.techLevels.put(type, level);
				levels.put(type, level);
			}
		}
	}

	private static Iterable<Element> children(Element parent, String name)
	{
		NodeList list = parent.getChildNodes();
		java.util.List<Element> elements = new java.util.ArrayList<>();
		for (int i = 0; i < list.getLength(); i++)
		{
			if (list.item(i) instanceof Element && name.equals(list.item(i).getNodeName()))
			{
				elements.add((Element) list.item(i));
			}
		}
		return elements;
	}
}
