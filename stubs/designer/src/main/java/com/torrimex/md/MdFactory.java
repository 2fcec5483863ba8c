package com.torrimex.md;

import com.torrimex.md.impl.custom.AttributeImpl;
import com.torrimex.md.impl.custom.CustomMdNode;
import com.torrimex.md.impl.custom.CustomMdRootNode;
import com.torrimex.md.impl.custom.DocumentRootImpl;

/** Stand-in for the host: the EMF factory of the metadata model. */
public final class MdFactory
{
	public static final MdFactory eINSTANCE = new MdFactory();

	private MdFactory()
	{
	}

	public MdNode createMdNode()
	{
		return new CustomMdNode();
	}

	public MdRootNode createMdRootNode()
	{
		return new CustomMdRootNode();
	}

	public Attribute createAttribute()
	{
		return new AttributeImpl();
	}

	public DocumentRoot createDocumentRoot()
	{
		return new DocumentRootImpl();
	}
}
