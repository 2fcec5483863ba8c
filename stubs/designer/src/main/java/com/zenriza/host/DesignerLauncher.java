package com.zenriza.host;

import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IExecute;
import com.torrimex.md.custom.Util;
import com.torrimex.tech.Level;
import com.zenriza.md.ui.editor.ui.MdPropertyPage;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.zenriza.ui.custom.out.demo.ImportDemoWizard;
import com.zenriza.ui.custom.out.services.IJsonSchemaConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Stand-in for the host: the designer launcher. It runs the registered IStartup hooks, loads a
 * metadata file, selects one node by XPath, runs an action on it or opens a wizard on it, and on
 * success writes the tree back and prints it. It also opens INewWizard wizards (demo imports).
 * <pre>
 * DesignerLauncher FILE XPATH action [IExecute class] [-c CONFIGURATION] [KEY=VALUE ...]
 * DesignerLauncher FILE XPATH wizard [MdWizard class] [-c CONFIGURATION] [--finish]
 * DesignerLauncher FILE XPATH properties [MdPropertyPage class] [-c CONFIGURATION]
 * DesignerLauncher new INewWizard-class [--finish]
 * DesignerLauncher json-schema FILE [RECURSIVITY-LEVEL]
 * </pre>
 * Without a class, the node type's first registered action, its registered wizard or its
 * registered property page is used; properties opens the node's properties dialog on the page.
 * --finish presses Finish as soon as the wizard is open (scripted runs), when the wizard can finish. json-schema calls the
 * JSON schema converter service (registered in META-INF/services, as the host's DS registry would
 * hand it to another plug-in) on a schema file and prints the JSON node tree.
 */
public final class DesignerLauncher
{
	/** The wizard dialog of the launcher; tests press its buttons. */
	public static class LauncherDialog extends WizardDialog
	{
		private LauncherDialog(Shell parentShell, IWizard wizard)
		{
			super(parentShell, wizard);
		}

		/** Presses a button, such as IDialogConstants.NEXT_ID or FINISH_ID. */
		public void press(int buttonId)
		{
			if (buttonId == IDialogConstants.CANCEL_ID)
			{
				cancelPressed(); // the Cancel button of a WizardDialog has a listener of its own
			}
			else
			{
				buttonPressed(buttonId);
			}
		}

		/** Runs the event loop until the dialog is closed; returns Window.OK or CANCEL. */
		private int waitForClose()
		{
			Display display = Display.getCurrent();
			while (getShell() != null && !getShell().isDisposed())
			{
				if (!display.readAndDispatch())
				{
					display.sleep();
				}
			}
			return getReturnCode();
		}
	}

	/** As the workbench does, a job that ends with an ERROR status is shown to the user. */
	private static final IJobChangeListener JOB_ERRORS = new JobChangeAdapter()
	{
		@Override
		public void done(IJobChangeEvent event)
		{
			if (event.getResult() != null && event.getResult().getSeverity() == IStatus.ERROR)
			{
				StatusManager.getManager().handle(event.getResult(), StatusManager.LOG | StatusManager.SHOW);
			}
		}
	};

	/** The configuration of the current run (-c), which the host's evaluation configuration service names. */
	static String currentConfiguration;

	private DesignerLauncher()
	{
	}

	public static void main(String[] args)
	{
		int status;
		try
		{
			status = launch(args);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			status = 1;
		}
		if (Display.getCurrent() != null)
		{
			Display.getCurrent().dispose();
		}
		System.exit(status);
	}

	/** Does what main does, without exiting: returns 0 on success, 1 when the wizard was cancelled. */
	public static int launch(String... args) throws Exception
	{
		List<String> words = new ArrayList<>();
		String configuration = null;
		boolean finish = false;
		for (int i = 0; i < args.length; i++)
		{
			if ("-c".equals(args[i])) //$NON-NLS-1$
			{
				configuration = args[++i];
			}
			else if ("--finish".equals(args[i])) //$NON-NLS-1$
			{
				finish = true;
			}
			else
			{
				words.add(args[i]);
			}
		}
		if (words.size() < 2 || (!"new".equals(words.get(0)) && !"json-schema".equals(words.get(0)) && words.size() < 3)) //$NON-NLS-1$
		{
			System.err.println("Usage: DesignerLauncher FILE XPATH action|wizard|properties [CLASS] [-c CONFIGURATION] [--finish] [KEY=VALUE ...]\n" //$NON-NLS-1$
					+ "       DesignerLauncher new INewWizard-class [--finish]\n" //$NON-NLS-1$
					+ "       DesignerLauncher json-schema FILE [RECURSIVITY-LEVEL]"); //$NON-NLS-1$
			return 2;
		}
		try
		{
			Display.getDefault(); // the UI thread of the wizards, also of those that actions open
		}
		catch (SWTError e)
		{
			if (!"action".equals(words.get(words.size() > 2 ? 2 : 0))) //$NON-NLS-1$
			{
				throw e;
			}
			// no display: an action that opens no wizard still runs
		}
		try
		{
			new URL("platform:/plugin/"); //$NON-NLS-1$
		}
		catch (MalformedURLException e)
		{
			// the provider is not on the system class path (e.g. under exec:java)
			URL.setURLStreamHandlerFactory(new PlatformURLHandler());
		}
		currentConfiguration = configuration;
		Job.getJobManager().addJobChangeListener(JOB_ERRORS);
		runStartups();
		if ("new".equals(words.get(0))) //$NON-NLS-1$
		{
			INewWizard wizard = (INewWizard) newInstance(words.get(1));
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			if (close(openWizard(wizard), finish) != Window.OK)
			{
				return 1;
			}
			if (wizard instanceof ImportDemoWizard)
			{
				System.out.println("Imported into " + ((ImportDemoWizard) wizard).getProjectFolder().toAbsolutePath()); //$NON-NLS-1$
			}
			return 0;
		}
		if ("json-schema".equals(words.get(0))) //$NON-NLS-1$
		{
			IJsonSchemaConverter<?> converter = ServiceLoader.load(IJsonSchemaConverter.class).findFirst().orElseThrow();
			try (InputStream in = new FileInputStream(words.get(1)))
			{
				MdNode tree = (MdNode) converter.convertJsonSchema(in, words.size() > 2 ? Integer.parseInt(words.get(2)) : 1, "UTF-8"); //$NON-NLS-1$
				System.out.println(MetadataFile.toXml(tree));
			}
			return 0;
		}
		File file = new File(words.get(0));
		MdNode root = MetadataFile.load(file);
		MdNode node = root.evaluateMdNode(words.get(1));
		if (node == null)
		{
			throw new IllegalArgumentException("No node at " + words.get(1)); //$NON-NLS-1$
		}
		List<String> rest = words.subList(3, words.size());
		String className = rest.isEmpty() || rest.get(0).contains("=") ? null : rest.get(0); //$NON-NLS-1$
		Level level = node.getLevel();
		if ("action".equals(words.get(2))) //$NON-NLS-1$
		{
			if (className == null)
			{
				if (level == null || level.getActionClassNames().isEmpty())
				{
					throw new IllegalArgumentException("No action registered for " + node.getDefType()); //$NON-NLS-1$
				}
				className = level.getActionClassNames().get(0);
			}
			Map<String, String> params = new LinkedHashMap<>();
			for (String param : rest)
			{
				int equals = param.indexOf('=');
				if (equals > 0)
				{
					params.put(param.substring(0, equals), param.substring(equals + 1));
				}
			}
			Object result = ((IExecute) newInstance(className)).run(node, configuration, params);
			if (result != null)
			{
				System.out.println(result);
			}
		}
		else if ("properties".equals(words.get(2))) //$NON-NLS-1$
		{
			String pageClassName = className != null ? className : level == null ? null : level.getPropertyPageClassName();
			if (pageClassName == null)
			{
				throw new IllegalArgumentException("No property page registered for " + node.getDefType()); //$NON-NLS-1$
			}
			if (openProperties((MdPropertyPage) newInstance(pageClassName), node) != Window.OK)
			{
				return 1;
			}
		}
		else
		{
			MdWizard wizard = className != null ? (MdWizard) newInstance(className)
					: level == null ? null : MdWizard.retrieveWizard(level, new Util.ParameterWrapper[0]);
			if (wizard == null)
			{
				throw new IllegalArgumentException("No wizard registered for " + node.getDefType()); //$NON-NLS-1$
			}
			if (close(openWizard(wizard, node, configuration), finish) != Window.OK)
			{
				return 1;
			}
		}
		MetadataFile.save(root, file);
		System.out.println(MetadataFile.toXml(root));
		return 0;
	}

	/** Runs every IStartup registered in META-INF/services/org.eclipse.ui.IStartup. */
	private static void runStartups()
	{
		for (IStartup startup : ServiceLoader.load(IStartup.class))
		{
			startup.earlyStartup();
		}
	}

	/** Opens the wizard on the node in a dialog without blocking. */
	public static LauncherDialog openWizard(MdWizard wizard, MdNode node, String configuration)
	{
		wizard.setConfiguration(configuration);
		wizard.setNode(node);
		return openWizard(wizard);
	}

	/** Opens the node's properties dialog on the page until it is closed; returns Window.OK or CANCEL. */
	private static int openProperties(MdPropertyPage page, MdNode node)
	{
		page.setMdNode(node);
		page.setTitle(node.getName());
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode("properties", page)); //$NON-NLS-1$
		return new PreferenceDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), manager).open();
	}

	/** Opens the wizard in a dialog on the workbench's shell without blocking. */
	private static LauncherDialog openWizard(IWizard wizard)
	{
		LauncherDialog dialog = new LauncherDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static int close(LauncherDialog dialog, boolean finish)
	{
		if (finish && !dialog.getCurrentPage().getWizard().canFinish())
		{
			String error = dialog.getCurrentPage().getErrorMessage();
			System.err.println("The wizard cannot finish" + (error == null ? "" : ": " + error)); //$NON-NLS-1$ //$NON-NLS-2$
			dialog.press(IDialogConstants.CANCEL_ID);
			return Window.CANCEL;
		}
		if (finish)
		{
			dialog.press(IDialogConstants.FINISH_ID);
			if (dialog.getShell() != null && !dialog.getShell().isDisposed())
			{
				dialog.press(IDialogConstants.CANCEL_ID);
			}
			return dialog.getReturnCode();
		}
		return dialog.waitForClose();
	}

	private static Object newInstance(String className) throws Exception
	{
		return Class.forName(className, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
	}
}
