package com.zenriza.addons.httprest.wizard;

import com.zenriza.ui.custom.out.demo.ImportDemoWizard;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.INewWizard;

public class DemoWizard extends ImportDemoWizard implements INewWizard {

    public DemoWizard() {
        // Opens the sample project shipped under samples/Sample - HTTP REST/ inside the
        // com.zenriza.addons.httprest bundle.
        super("samples/Sample - HTTP REST/", Platform.getBundle("com.zenriza.addons.httprest"), "Sample - HTTP REST");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
