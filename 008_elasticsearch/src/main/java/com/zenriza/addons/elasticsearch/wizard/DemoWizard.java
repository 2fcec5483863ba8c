/*
 * Builds the ElasticSearch demo import wizard by pointing the base import wizard at the sample
 * folder in this plugin's bundle.
 */
package com.zenriza.addons.elasticsearch.wizard;

import com.zenriza.ui.custom.out.demo.ImportDemoWizard;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.INewWizard;

public class DemoWizard extends ImportDemoWizard implements INewWizard {

	/**
	 * Constructor of "Import ElasticSearch Demo" wizard class.
	 */
	public DemoWizard() {
		super("samples/Sample - ElasticSearch/", Platform.getBundle("com.zenriza.addons.elasticsearch"), "Sample - ElasticSearch"); //$NON-NLS-1$
	}

}
