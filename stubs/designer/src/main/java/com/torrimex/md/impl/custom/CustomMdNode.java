/*
 * Keeps the node's fields, and holds its attributes and children in containment lists that are
 * created on first use, so adding a node or attribute that sits in another list takes it out of
 * that list. Attributes are found by full def type, or by short code, which first tries the node's
 * own def type prefix and then any def type ending in that code. setAttribute with a null value
 * removes the attribute. getContainer prefers the real container over the substitute. copy(depth)
 * copies the attributes at each level and goes one level deeper while depth is above 1, so depth 1
 * gives the node alone and depth 2 adds its children. The XPath methods hand the work to MdXPath,
 * and the named ones first look the expression text up on the node's level.
 */
package com.torrimex.md.impl.custom;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;
import com.torrimex.md.MdPackage;
import com.torrimex.tech.Level;
import com.torrimex.tech.Tech;
import com.torrimex.tech.XpathExpression;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/** Stand-in for the host: implementation of {@link MdNode}. */
public class CustomMdNode extends MinimalEObjectImpl.Container implements MdNode
{
	protected String defType;
	protected String name;
	protected String id;
	protected BigInteger position;
	protected EList<Attribute> attribute;
	protected EList<MdNode> node;
	protected EObject substituteContainer;

	@Override
	protected EClass eStaticClass()
	{
		return MdPackage.eINSTANCE.getMdNode();
	}

	@Override
	public String getDefType()
	{
		return defType;
	}

	@Override
	public void setDefType(String defType)
	{
		this.defType = defType;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public void setId(String id)
	{
		this.id = id;
	}

	@Override
	public BigInteger getPosition()
	{
		return position;
	}

	@Override
	public void setPosition(BigInteger position)
	{
		this.position = position;
	}

	@Override
	public EList<Attribute> getAttribute()
	{
		if (attribute == null)
		{
			attribute = new EObjectContainmentEList<>(Attribute.class, this, MdPackage.MD_NODE__ATTRIBUTE);
		}
		return attribute;
	}

	@Override
	public EList<Attribute> getAttribute(String attributeDefType)
	{
		EList<Attribute> result = new BasicEList<>();
		for (Attribute a : getAttribute())
		{
			if (attributeDefType.equals(a.getDefType()))
			{
				result.add(a);
			}
		}
		return result;
	}

	@Override
	public EList<MdNode> getNode()
	{
		if (node == null)
		{
			node = new EObjectContainmentEList<>(MdNode.class, this, MdPackage.MD_NODE__NODE);
		}
		return node;
	}

	@Override
	public EObject getSubstituteContainer()
	{
		return substituteContainer;
	}

	@Override
	public void setSubstituteContainer(EObject container)
	{
		this.substituteContainer = container;
	}

	@Override
	public EObject getContainer()
	{
		return eContainer() != null ? eContainer() : substituteContainer;
	}

	@Override
	public EObject getMetaDataLinkBaseRef()
	{
		return this;
	}

	@Override
	public MdNode copy(int depth)
	{
		MdNode copy = MdFactory.eINSTANCE.createMdNode();
		copy.setDefType(defType);
		copy.setName(name);
		copy.setId(id);
		copy.setPosition(position);
		for (Attribute a : getAttribute())
		{
			Attribute c = MdFactory.eINSTANCE.createAttribute();
			c.setDefType(a.getDefType());
			copyContent(a, c);
			copy.getAttribute().add(c);
		}
		if (depth > 1)
		{
			for (MdNode child : getNode())
			{
				copy.getNode().add(child.copy(depth - 1));
			}
		}
		return copy;
	}

	/** Gives the attribute "to" the value, values, entries and reference of "from". */
	public static void copyContent(Attribute from, Attribute to)
	{
		to.setValue(from.getValue());
		to.getValues().clear();
		to.getValues().addAll(from.getValues());
		to.getValueEntry().clear();
		to.getValueEntry().putAll(from.getValueEntry());
		to.setRef(from.getRef());
	}

	@Override
	public Level getLevel()
	{
		return Tech.findLevel(defType);
	}

	@Override
	public Attribute getAttributeByShortCode(String shortCode)
	{
		String attributeDefType = defType + "." + shortCode;
		for (Attribute a : getAttribute())
		{
			if (attributeDefType.equals(a.getDefType()))
			{
				return a;
			}
		}
		// an attribute moved in from a node of another type keeps its own def type prefix
		for (Attribute a : getAttribute())
		{
			if (a.getDefType() != null && a.getDefType().endsWith("." + shortCode))
			{
				return a;
			}
		}
		return null;
	}

	@Override
	public Attribute getAttributeByCode(String attributeDefType)
	{
		for (Attribute a : getAttribute())
		{
			if (attributeDefType.equals(a.getDefType()))
			{
				return a;
			}
		}
		return null;
	}

	@Override
	public String getAttributeValueByShortCode(String shortCode)
	{
		Attribute a = getAttributeByShortCode(shortCode);
		return a == null ? null : a.getValue();
	}

	private Attribute attributeToSet(String shortCode)
	{
		Attribute a = getAttributeByShortCode(shortCode);
		if (a == null)
		{
			a = MdFactory.eINSTANCE.createAttribute();
			a.setDefType(defType + "." + shortCode);
			getAttribute().add(a);
		}
		return a;
	}

	private void notifySet(boolean notify, Attribute a)
	{
		if (notify && eNotificationRequired())
		{
			eNotify(new ENotificationImpl(this, Notification.SET, MdPackage.MD_NODE__ATTRIBUTE, null, a));
		}
	}

	@Override
	public void setAttribute(String shortCode, String value, boolean notify)
	{
		if (value == null)
		{
			Attribute a = getAttributeByShortCode(shortCode);
			if (a != null)
			{
				getAttribute().remove(a);
				notifySet(notify, null);
			}
			return;
		}
		Attribute a = attributeToSet(shortCode);
		a.setValue(value);
		notifySet(notify, a);
	}

	@Override
	public void setRefAttribute(String shortCode, MdNode ref, boolean notify)
	{
		Attribute a = attributeToSet(shortCode);
		a.setRef(ref);
		notifySet(notify, a);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends MdNode> T getNodeByName(String nodeDefType, String nodeName)
	{
		for (MdNode child : getNode())
		{
			if (nodeDefType.equals(child.getDefType()) && nodeName != null && nodeName.equals(child.getName()))
			{
				return (T) child;
			}
		}
		return null;
	}

	@Override
	public EList<MdNode> getNodeByCode(String nodeDefType)
	{
		EList<MdNode> result = new BasicEList<>();
		for (MdNode child : getNode())
		{
			if (nodeDefType.equals(child.getDefType()))
			{
				result.add(child);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T evaluate(String xpath) throws XPathExpressionException
	{
		return (T) MdXPath.evaluateString(this, xpath);
	}

	@Override
	public MdNode evaluateMdNode(String xpath) throws XPathExpressionException
	{
		List<MdNode> nodes = MdXPath.evaluateNodes(this, xpath);
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	@Override
	public List<MdNode> evaluateMdSet(String xpath) throws XPathExpressionException
	{
		return MdXPath.evaluateNodes(this, xpath);
	}

	@Override
	public List<String> evaluateMdStringList(String xpath) throws XPathExpressionException
	{
		return MdXPath.evaluateStrings(this, xpath);
	}

	private String namedExpression(String expressionName)
	{
		Level level = getLevel();
		XpathExpression expression = level == null ? null : level.findXPathExpression(expressionName);
		return expression == null ? null : expression.getExpression();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T evaluateXpathExpressionCached(String expressionName, Map<String, Object> variables) throws XPathExpressionException
	{
		String expression = namedExpression(expressionName);
		return expression == null ? null : (T) MdXPath.evaluateString(this, expression);
	}

	@Override
	public List<MdNode> evaluateXpathExpressionMdSet(String expressionName) throws XPathExpressionException
	{
		String expression = namedExpression(expressionName);
		return expression == null ? new BasicEList<>() : MdXPath.evaluateNodes(this, expression);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs)
	{
		List<?> list = featureID == MdPackage.MD_NODE__NODE ? getNode() : getAttribute();
		return ((InternalEList<?>) list).basicRemove(otherEnd, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType)
	{
		switch (featureID)
		{
			case MdPackage.MD_NODE__DEF_TYPE:
				return defType;
			case MdPackage.MD_NODE__NAME:
				return name;
			case MdPackage.MD_NODE__ID:
				return id;
			case MdPackage.MD_NODE__POSITION:
				return position;
			case MdPackage.MD_NODE__ATTRIBUTE:
				return getAttribute();
			case MdPackage.MD_NODE__SUBSTITUTE_CONTAINER:
				return substituteContainer;
			case MdPackage.MD_NODE__LEVEL:
				return getLevel();
			default:
				return getNode();
		}
	}

	@Override
	public boolean eIsSet(int featureID)
	{
		Object value = eGet(featureID, false, false);
		return value instanceof List ? !((List<?>) value).isEmpty() : value != null;
	}

	@Override
	public String toString()
	{
		return defType + "[" + name + "]";
	}
}
