package com.torrimex.md.util;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;

import java.util.UUID;

/** Stand-in for the host: creates metadata nodes and attributes of a given def type. */
public final class MdFactoryHelper
{
	private MdFactoryHelper()
	{
	}

	/** A new node of that def type with a new unique id. */
	public static MdNode createMdNode(String defType)
	{
		MdNode node = MdFactory.eINSTANCE.createMdNode();
		node.setDefType(defType);
		node.setId(UUID.randomUUID().toString());
		return node;
	}

	/** A new node of that def type with a new unique id, added to the children of the parent. */
	public static MdNode createMdNode(String defType, MdNode parent)
	{
		MdNode node = createMdNode(defType);
		parent.getNode().add(node);
		return node;
	}

	/** A new attribute of that attribute def type ({@code <nodeDefType>.<shortCode>}). */
	public static Attribute createAttribute(String defType)
	{
		Attribute attribute = MdFactory.eINSTANCE.createAttribute();
		attribute.setDefType(defType);
		return attribute;
	}
}
