package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Stand-in for the host: the workbench of the running product. Its active window's shell is the
 * designer launcher's: a hidden shell on the current display, parent of the launcher's dialogs.
 */
public final class PlatformUI
{
	private static Shell shell;

	private static final IWorkbenchWindow WINDOW = () -> {
		if (shell == null || shell.isDisposed())
		{
			shell = new Shell(Display.getDefault());
		}
		return shell;
	};

	private PlatformUI()
	{
	}

	public static IWorkbench getWorkbench()
	{
		// Never fails, unlike Eclipse, which throws while no workbench is running.
		return () -> WINDOW;
	}
}
