package org.eclipse.emf.edit.ui.provider;

import com.torrimex.md.provider.MdItemProviderAdapterFactory;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * Stand-in for EMF's edit UI plug-in (not served): a JFace label provider whose texts come from
 * the item label providers of an adapter factory (else the object's text). The host registers the
 * metadata model's item providers in EMF's registry, which a composed factory reads; here they
 * serve when the given factory has none.
 */
public class AdapterFactoryLabelProvider extends LabelProvider
{
	private static final AdapterFactory METADATA = new MdItemProviderAdapterFactory();

	private final AdapterFactory adapterFactory;

	public AdapterFactoryLabelProvider(AdapterFactory adapterFactory)
	{
		this.adapterFactory = adapterFactory;
	}

	@Override
	public String getText(Object object)
	{
		Object provider = adapterFactory.adapt(object, IItemLabelProvider.class);
		if (!(provider instanceof IItemLabelProvider))
		{
			// Falls back to the metadata item providers, which EMF's label provider never does.
			provider = METADATA.adapt(object, IItemLabelProvider.class);
		}
		return provider instanceof IItemLabelProvider ? ((IItemLabelProvider) provider).getText(object) : super.getText(object);
	}
}
