package org.eclipse.emf.transaction.util;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * Stand-in for the host's EMF transaction plug-in (not served): the editing domain of a model
 * object is a plain EMF editing domain (a resource set of its own and a basic command stack),
 * where commands run directly.
 */
public final class TransactionUtil
{
	private static class Domain extends AdapterFactoryEditingDomain implements TransactionalEditingDomain
	{
		Domain()
		{
			super(new ComposedAdapterFactory(), new BasicCommandStack());
		}
	}

	private TransactionUtil()
	{
	}

	public static TransactionalEditingDomain getEditingDomain(EObject object)
	{
		// A new domain on every call, whatever the object; EMF Transaction returns the object's
		// own.
		return new Domain();
	}
}
