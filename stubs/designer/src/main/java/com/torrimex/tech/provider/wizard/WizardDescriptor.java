package com.torrimex.tech.provider.wizard;

import com.torrimex.md.MdNode;

import java.util.Map;

/** Stand-in for the host: the description of a template wizard, here only its pages'. */
public class WizardDescriptor
{
	/** A page of a template wizard: the node type it builds and its options. */
	public static class WizardPageDescriptor
	{
		private final String resultDefType;

		private final Map<String, Object> options;

		public WizardPageDescriptor(String resultDefType, Map<String, Object> options)
		{
			this.resultDefType = resultDefType;
			this.options = options;
		}

		public String getResultDefType()
		{
			return resultDefType;
		}

		public Map<String, Object> getOptions()
		{
			return options;
		}

		/** The child of the wizard's node that the page starts from (the first of its type), or null. */
		public MdNode getInitializationNode(MdNode node)
		{
			for (MdNode child : node.getNode())
			{
				if (resultDefType.equals(child.getDefType()))
				{
					return child;
				}
			}
			return null;
		}
	}
}
