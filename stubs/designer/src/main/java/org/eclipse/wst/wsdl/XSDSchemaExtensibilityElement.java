package org.eclipse.wst.wsdl;

import org.eclipse.xsd.XSDSchema;

/** Stand-in for Eclipse WST's WSDL model (not served): a schema of the types, as an XSD model. */
public class XSDSchemaExtensibilityElement extends ExtensibilityElement
{
	private final XSDSchema schema;

	XSDSchemaExtensibilityElement(XSDSchema schema)
	{
		this.schema = schema;
	}

	public XSDSchema getSchema()
	{
		return schema;
	}
}
