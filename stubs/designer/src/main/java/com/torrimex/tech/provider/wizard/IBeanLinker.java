package com.torrimex.tech.provider.wizard;

import com.torrimex.md.MdNode;

/**
 * Stand-in for the host: joins a node to the bean that a wizard page edits; the host's template
 * wizards write the bean back into the node they build.
 */
public interface IBeanLinker
{
	void setNode(MdNode node);

	Object getBean();
}
