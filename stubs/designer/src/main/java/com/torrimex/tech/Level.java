package com.torrimex.tech;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * Stand-in for the host: the definition of a node type (its eContainer() is its {@link Tech}): XPath
 * name, attribute properties, named XPath expressions, and the wizard, property page and actions
 * registered for it. Read from META-INF/md-types.xml.
 */
public class Level extends MinimalEObjectImpl.Container
{
	private final String type;
	private final String xpathName;
	private final String wizardClassName;
	private final String propertyPageClassName;
	final List<String> actionClassNames = new ArrayList<>();
	final Map<String, Property> properties = new LinkedHashMap<>();
	final Map<String, XpathExpression> expressions = new LinkedHashMap<>();

	Level(String type, String xpathName, String wizardClassName, String propertyPageClassName)
	{
		this.type = type;
		this.xpathName = xpathName;
		this.wizardClassName = wizardClassName;
		this.propertyPageClassName = propertyPageClassName;
	}

	/** The node def type. */
	public String getType()
	{
		return type;
	}

	public String getXpathName()
	{
		return xpathName;
	}

	/** Class name of the MdWizard registered for this type, or null. */
	public String getWizardClassName()
	{
		return wizardClassName;
	}

	/** Class name of the MdPropertyPage registered for this type, or null. */
	public String getPropertyPageClassName()
	{
		return propertyPageClassName;
	}

	/** Class names of the IExecute actions registered for this type. */
	public List<String> getActionClassNames()
	{
		return actionClassNames;
	}

	public Property getAttributeByShortCode(String shortCode)
	{
		return properties.get(shortCode);
	}

	/** The property describing attributes of that def type, or null. */
	public Property getAttributeByCode(String attributeDefType)
	{
		for (Property p : properties.values())
		{
			if (p.getDefType().equals(attributeDefType))
			{
				return p;
			}
		}
		return null;
	}

	public XpathExpression findXPathExpression(String name)
	{
		return expressions.get(name);
	}
}
