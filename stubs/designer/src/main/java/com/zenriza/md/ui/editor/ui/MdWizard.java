package com.zenriza.md.ui.editor.ui;

import com.torrimex.md.MdNode;
import com.torrimex.md.custom.Util;
import com.torrimex.tech.Level;

import org.eclipse.jface.wizard.Wizard;

/**
 * Stand-in for the host: a JFace wizard bound to a metadata node. The node is being created when
 * it is not in the tree yet (it only has a substitute container). Each node type registers its
 * wizard class in its type definition (Level.getWizardClassName()).
 */
public abstract class MdWizard extends Wizard
{
	private MdNode node;

	private final boolean creation;

	public MdWizard()
	{
		this(false);
	}

	/** A wizard that creates its node (true) or edits it (false: unless the node is not in the tree yet). */
	public MdWizard(boolean creation)
	{
		this.creation = creation;
	}

	public MdNode getNode()
	{
		return node;
	}

	public void setNode(MdNode node)
	{
		this.node = node;
	}

	public boolean isCreation()
	{
		return creation || node != null && node.eContainer() == null;
	}

	/** The host hands the wizard its evaluation configuration; here the wizards read it from IEvaluationConfigurationService. */
	public void setConfiguration(String configuration)
	{
	}

	/**
	 * A new instance of the wizard registered for the level, built with the constructor that takes
	 * the given parameters' types; null when the level registers none.
	 */
	public static MdWizard retrieveWizard(Level level, Util.ParameterWrapper[] parameters) throws Exception
	{
		String className = level.getWizardClassName();
		if (className == null)
		{
			return null;
		}
		Class<?>[] types = new Class<?>[parameters.length];
		Object[] values = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++)
		{
			types[i] = parameters[i].getType();
			values[i] = parameters[i].getValue();
		}
		Class<?> wizardClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
		return (MdWizard) wizardClass.getConstructor(types).newInstance(values);
	}
}
