package com.zenriza.ui.custom.out.demo;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.framework.Bundle;

/**
 * Stand-in for the host: imports a demo project. On Finish, the samples folder shipped with the
 * calling part is copied into the workspace (system property designer.workspace, default
 * ./workspace) as a project folder of the given name. Outside OSGi there is no bundle: the folder
 * is then found on the class path of the calling part.
 */
public class ImportDemoWizard extends Wizard implements INewWizard
{
	private final String samplesFolder;

	private final Bundle bundle;

	private final String projectName;

	public ImportDemoWizard(String samplesFolder, Bundle bundle, String projectName)
	{
		this.samplesFolder = samplesFolder;
		this.bundle = bundle;
		this.projectName = projectName;
		setWindowTitle("Import " + projectName); //$NON-NLS-1$
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
	}

	/** The project folder that Finish fills. */
	public Path getProjectFolder()
	{
		return Paths.get(System.getProperty("designer.workspace", "workspace"), projectName); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void addPages()
	{
		addPage(new WizardPage(projectName)
		{
			@Override
			public void createControl(Composite parent)
			{
				setTitle(projectName);
				Label label = new Label(parent, SWT.WRAP);
				label.setText(NLS.bind("The demo project will be copied into {0}.", getProjectFolder().toAbsolutePath())); //$NON-NLS-1$
				setControl(label);
			}
		});
	}

	@Override
	public boolean performFinish()
	{
		try
		{
			URL url = bundle != null ? bundle.getEntry(samplesFolder) : getClass().getClassLoader().getResource(samplesFolder);
			if (url == null)
			{
				throw new IOException("Samples folder not found: " + samplesFolder); //$NON-NLS-1$
			}
			copy(url.toURI(), getProjectFolder());
			return true;
		}
		catch (Exception e)
		{
			StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.ui", "Cannot import " + projectName, e), //$NON-NLS-1$ //$NON-NLS-2$
					StatusManager.LOG | StatusManager.SHOW);
			return false;
		}
	}

	private static void copy(URI source, Path target) throws IOException
	{
		if ("jar".equals(source.getScheme())) //$NON-NLS-1$
		{
			try
			{
				FileSystems.newFileSystem(source, Collections.emptyMap());
			}
			catch (FileSystemAlreadyExistsException e)
			{
				// already open: Paths.get finds it
			}
		}
		Path from = Paths.get(source);
		try (Stream<Path> paths = Files.walk(from))
		{
			for (Path path : (Iterable<Path>) paths::iterator)
			{
				Path to = target.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path))
				{
					Files.createDirectories(to);
				}
				else
				{
					Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
