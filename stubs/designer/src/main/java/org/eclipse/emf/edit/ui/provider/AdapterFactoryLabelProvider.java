package org.eclipse.emf.edit.ui.provider;

import com.torrimex.md.MdNode;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * Stand-in for EMF's edit UI label provider (org.eclipse.emf.edit.ui is not served): the label of
 * a metadata node is its name; any other element is shown as its text.
 */
public class AdapterFactoryLabelProvider extends LabelProvider
{
	public AdapterFactoryLabelProvider(AdapterFactory adapterFactory)
	{
	}

	@Override
	public String getText(Object element)
	{
		return element instanceof MdNode ? ((MdNode) element).getName() : String.valueOf(element);
	}
}
