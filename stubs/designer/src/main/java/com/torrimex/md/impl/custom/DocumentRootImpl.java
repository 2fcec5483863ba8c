/*
 * Holds only a list of top nodes that is created on first use; eGet answers that list for every
 * feature id, and eIsSet is true once the list is non-empty.
 */
package com.torrimex.md.impl.custom;

import com.torrimex.md.DocumentRoot;
import com.torrimex.md.MdNode;
import com.torrimex.md.MdPackage;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/** Stand-in for the host: implementation of {@link DocumentRoot}. */
public class DocumentRootImpl extends MinimalEObjectImpl.Container implements DocumentRoot
{
	private EList<MdNode> node;

	@Override
	protected EClass eStaticClass()
	{
		return MdPackage.eINSTANCE.getDocumentRoot();
	}

	@Override
	public EList<MdNode> getNode()
	{
		if (node == null)
		{
			node = new EObjectContainmentEList<>(MdNode.class, this, MdPackage.DOCUMENT_ROOT__NODE);
		}
		return node;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs)
	{
		return ((InternalEList<?>) getNode()).basicRemove(otherEnd, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType)
	{
		return getNode();
	}

	@Override
	public boolean eIsSet(int featureID)
	{
		return node != null && !node.isEmpty();
	}
}
