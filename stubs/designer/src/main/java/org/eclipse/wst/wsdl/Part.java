package org.eclipse.wst.wsdl;

import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDTypeDefinition;

/** Stand-in for Eclipse WST's WSDL model (not served): a part of a message, with the element or type that it names. */
public class Part
{
	private final javax.wsdl.Part part;
	private final Definition definition;

	Part(javax.wsdl.Part part, Definition definition)
	{
		this.part = part;
		this.definition = definition;
	}

	public String getName()
	{
		return part.getName();
	}

	/** The element declaration that the part names, or null. */
	public XSDElementDeclaration getElementDeclaration()
	{
		return part.getElementName() == null ? null : (XSDElementDeclaration) definition.resolve(part.getElementName(), true);
	}

	/** The type definition that the part names, or null. */
	public XSDTypeDefinition getTypeDefinition()
	{
		return part.getTypeName() == null ? null : (XSDTypeDefinition) definition.resolve(part.getTypeName(), false);
	}
}
