package com.torrimex.md;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/** Stand-in for the host: the EMF document root that contains the root node of a metadata file. */
public interface DocumentRoot extends EObject
{
	EList<MdNode> getNode();
}
