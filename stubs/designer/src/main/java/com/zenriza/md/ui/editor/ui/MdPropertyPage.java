package com.zenriza.md.ui.editor.ui;

import com.torrimex.md.MdNode;

import org.eclipse.jface.preference.PreferencePage;

/**
 * Stand-in for the host: the property page of a metadata node, a JFace preference page of the
 * node's properties dialog. Each node type registers its page class in its type definition
 * (Level.getPropertyPageClassName()); the host hands the page its node before creating it.
 */
public abstract class MdPropertyPage extends PreferencePage
{
	private MdNode node;

	public MdNode getMdNode()
	{
		return node;
	}

	public void setMdNode(MdNode node)
	{
		this.node = node;
	}
}
