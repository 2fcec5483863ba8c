package com.zenriza.addons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Puts a wizard page's content inside a ScrolledComposite: the page fills the dialog, and scroll
 * bars appear when the content needs more room than the dialog gives.
 */
public final class ScrolledCompositeWizardHelper {

	private ScrolledCompositeWizardHelper() {
	}

	/** The scrolled composite to create the page's content in, as its only child. */
	public static ScrolledComposite createScrolledComposite(Composite parent) {
		ScrolledComposite scrolled = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolled.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		return scrolled;
	}

	/**
	 * Shows the content in the scrolled composite, at least at the size it needs; the size is
	 * computed again whenever the scrolled composite is resized.
	 */
	public static void adaptToContent(ScrolledComposite scrolled, Composite content) {
		scrolled.setContent(content);
		Runnable fit = () -> scrolled.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		fit.run();
		scrolled.addListener(SWT.Resize, e -> fit.run());
	}
}
