package org.eclipse.ui;

/**
 * Stand-in for the host: a hook run when the Designer starts. Parts register their hooks in
 * META-INF/services/org.eclipse.ui.IStartup; the designer launcher runs them all.
 */
public interface IStartup
{
	void earlyStartup();
}
