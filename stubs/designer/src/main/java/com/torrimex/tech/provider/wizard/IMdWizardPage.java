package com.torrimex.tech.provider.wizard;

/** Stand-in for the host: a page of a template wizard, with the linker of the bean it edits. */
public interface IMdWizardPage
{
	IBeanLinker getBeanLinker();
}
