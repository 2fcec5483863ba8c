package org.eclipse.ui;

/**
 * Stand-in for the host: the running workbench, reduced to its active window.
 */
public interface IWorkbench
{
	IWorkbenchWindow getActiveWorkbenchWindow();
}
