package org.eclipse.ui.statushandlers;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Stand-in for the host: the workbench's handler of problems. LOG writes the status to the error
 * stream; SHOW opens an error dialog, BLOCK opens it and waits until it is closed, both on the
 * display thread.
 */
public class StatusManager
{
	public static final int NONE = 0;

	public static final int LOG = 1;

	public static final int SHOW = 2;

	public static final int BLOCK = 4;

	private static final StatusManager MANAGER = new StatusManager();

	public static StatusManager getManager()
	{
		return MANAGER;
	}

	public void handle(IStatus status)
	{
		handle(status, LOG);
	}

	public void handle(IStatus status, int style)
	{
		if ((style & LOG) != 0)
		{
			// Printed to the error stream, not to the platform log as in Eclipse.
			System.err.println(status);
			if (status.getException() != null)
			{
				status.getException().printStackTrace();
			}
		}
		if ((style & (SHOW | BLOCK)) != 0)
		{
			Runnable show = () -> {
				ErrorDialog dialog = new ErrorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Problem Occurred", //$NON-NLS-1$
						status.getMessage(), status, IStatus.INFO | IStatus.WARNING | IStatus.ERROR);
				dialog.setBlockOnOpen((style & BLOCK) != 0);
				dialog.open();
			};
			// raised on another thread, the dialog opens on the display thread (BLOCK waits for it)
			if (Display.getCurrent() != null)
			{
				show.run();
			}
			else if ((style & BLOCK) != 0)
			{
				Display.getDefault().syncExec(show);
			}
			else
			{
				Display.getDefault().asyncExec(show);
			}
		}
	}
}
