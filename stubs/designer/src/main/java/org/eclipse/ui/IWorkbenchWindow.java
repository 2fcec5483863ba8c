package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

/**
 * Stand-in for the host: a workbench window, reduced to its shell.
 */
public interface IWorkbenchWindow
{
	Shell getShell();
}
