package com.torrimex.md;

import com.drarara.xdi.designer.core.models.MetaDataLinkCapability;
import com.torrimex.tech.Level;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the host: a node of the metadata tree (EMF object). XPath 2.0 expressions are
 * evaluated with this node as context over a mirror of the whole tree, where each node is an
 * element named after its type's XPath name, carrying {@code @name} and one attribute per
 * attribute short code. A substitute container stands for the container of a node that is not yet
 * in the tree.
 */
public interface MdNode extends EObject, MetaDataLinkCapability
{
	String getDefType();

	void setDefType(String defType);

	String getName();

	void setName(String name);

	String getId();

	void setId(String id);

	BigInteger getPosition();

	void setPosition(BigInteger position);

	EList<Attribute> getAttribute();

	/** The attributes of that attribute def type. */
	EList<Attribute> getAttribute(String attributeDefType);

	EList<MdNode> getNode();

	EObject getSubstituteContainer();

	void setSubstituteContainer(EObject container);

	/** The container: eContainer(), else the substitute container. */
	EObject getContainer();

	/** Copies the node with its attributes and depth-1 levels of descendants (1 = no children). */
	MdNode copy(int depth);

	/** The type definition of this node, or null when its def type is not defined. */
	Level getLevel();

	Attribute getAttributeByShortCode(String shortCode);

	String getAttributeValueByShortCode(String shortCode);

	/** The first attribute of that attribute def type, or null. */
	Attribute getAttributeByCode(String attributeDefType);

	/** Sets (or, for a null value, removes) a single-valued attribute. */
	void setAttribute(String shortCode, String value, boolean notify);

	void setRefAttribute(String shortCode, MdNode ref, boolean notify);

	/** The first direct child of that def type and name, or null. */
	<T extends MdNode> T getNodeByName(String defType, String name);

	/** The direct children of that def type. */
	EList<MdNode> getNodeByCode(String defType);

	<T> T evaluate(String xpath) throws XPathExpressionException;

	MdNode evaluateMdNode(String xpath) throws XPathExpressionException;

	List<MdNode> evaluateMdSet(String xpath) throws XPathExpressionException;

	List<String> evaluateMdStringList(String xpath) throws XPathExpressionException;

	/** Evaluates the named expression of this node's type definition; null when it has none. */
	<T> T evaluateXpathExpressionCached(String expressionName, Map<String, Object> variables) throws XPathExpressionException;

	List<MdNode> evaluateXpathExpressionMdSet(String expressionName) throws XPathExpressionException;
}
