package com.torrimex.md;

import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the host: an attribute of a metadata node. Its def type is
 * {@code <nodeDefType>.<shortCode>}; it holds a value, a list of values, a key/value map or a
 * reference to another node.
 */
public interface Attribute extends EObject
{
	String getDefType();

	void setDefType(String defType);

	String getValue();

	void setValue(String value);

	EList<String> getValues();

	Map<String, String> getValueEntry();

	EObject getRef();

	void setRef(EObject ref);
}
