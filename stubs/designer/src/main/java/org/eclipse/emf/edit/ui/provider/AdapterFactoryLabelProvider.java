package org.eclipse.emf.edit.ui.provider;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * Stand-in for EMF's edit UI plug-in (not served): a JFace label provider whose texts come from
 * the item label providers of an adapter factory (else the object's text).
 */
public class AdapterFactoryLabelProvider extends LabelProvider
{
	private final AdapterFactory adapterFactory;

	public AdapterFactoryLabelProvider(AdapterFactory adapterFactory)
	{
		this.adapterFactory = adapterFactory;
	}

	@Override
	public String getText(Object object)
	{
		Object provider = adapterFactory.adapt(object, IItemLabelProvider.class);
		return provider instanceof IItemLabelProvider ? ((IItemLabelProvider) provider).getText(object) : super.getText(object);
	}
}
