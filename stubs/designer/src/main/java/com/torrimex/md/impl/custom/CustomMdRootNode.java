package com.torrimex.md.impl.custom;

import com.torrimex.md.MdPackage;
import com.torrimex.md.MdRootNode;

import org.eclipse.emf.ecore.EClass;

/** Stand-in for the host: implementation of {@link MdRootNode}. */
public class CustomMdRootNode extends CustomMdNode implements MdRootNode
{
	@Override
	protected EClass eStaticClass()
	{
		return MdPackage.eINSTANCE.getMdRootNode();
	}
}
