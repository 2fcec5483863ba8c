package org.eclipse.wst.wsdl;

import org.eclipse.emf.common.util.EList;

/** Stand-in for Eclipse WST's WSDL model (not served): the types of a definition: its schemas. */
public class Types
{
	private final EList<ExtensibilityElement> schemas;

	Types(EList<ExtensibilityElement> schemas)
	{
		this.schemas = schemas;
	}

	public EList<ExtensibilityElement> getExtensibilityElements()
	{
		return schemas;
	}
}
