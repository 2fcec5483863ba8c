/*
 * Gives each node a new provider whose label is the node's name; only IItemLabelProvider is
 * claimed.
 */
package com.torrimex.md.provider;

import com.torrimex.md.MdNode;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.ItemProviderAdapter;

/** Stand-in for the host: the item providers of the metadata model; a node's label is its name. */
public class MdItemProviderAdapterFactory extends AdapterFactoryImpl
{
	@Override
	public boolean isFactoryForType(Object type)
	{
		return type == IItemLabelProvider.class;
	}

	@Override
	protected Adapter createAdapter(Notifier target)
	{
		return new MdNodeItemProvider(this);
	}

	private static class MdNodeItemProvider extends ItemProviderAdapter implements IItemLabelProvider
	{
		MdNodeItemProvider(MdItemProviderAdapterFactory factory)
		{
			super(factory);
		}

		@Override
		public String getText(Object object)
		{
			return ((MdNode) object).getName();
		}
	}
}
