package com.drarara.xdi.designer.core.models;

import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the host: a metadata object that may be a link to a base metadata object. The
 * stand-in has no metadata links, so every node is its own base.
 */
public interface MetaDataLinkCapability
{
	/** The base object this one links to (the object itself when it is no link). */
	EObject getMetaDataLinkBaseRef();
}
