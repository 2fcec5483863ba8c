package org.eclipse.ui;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;

/**
 * Stand-in for the host: a wizard of the workbench's "New" menu, started with the workbench and
 * the current selection.
 */
public interface INewWizard extends IWizard
{
	void init(IWorkbench workbench, IStructuredSelection selection);
}
