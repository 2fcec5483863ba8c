package com.zenriza.addons.parquet.wizard;

import com.zenriza.ui.custom.out.demo.ImportDemoWizard;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.INewWizard;

/**
 * Demo Wizard
 *
 * Demo wizard for the Indy Parquet Addon
 */
public class DemoWizard extends ImportDemoWizard implements INewWizard {

	public DemoWizard() {
		// The sample folder and project name must match the resources packaged in this bundle.
		super("samples/Demonstration - Parquet/", Platform.getBundle("com.zenriza.addons.parquet"), "Demonstration - Parquet");
	}

}
