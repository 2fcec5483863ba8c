package com.zenriza.md.ui.editor.reverse;

import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.custom.IncrementalReverser.IReverseMatchingStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host: builds the rows of a reverse diff below its root. The children of the
 * old and new nodes are paired as the IncrementalReverser pairs them (the strategy of each def
 * type, else the default one); a new child without a pair is NEW, an old one without a pair is
 * OLD, and a row whose descendants change is CHANGED. Nodes of the excluded def types are left
 * out.
 */
public final class MdDiffBuilder
{
	private MdDiffBuilder()
	{
	}

	public static void buildTree(IReverseMatchingStrategy defaultStrategy, MdDiffNode diff, Set<String> excludedDefTypes,
			Collection<String> ignoredAttributeComparison, Map<String, IReverseMatchingStrategy> strategyByDefType)
	{
		List<MdNode> oldChildren = children(diff.getOldNode(), excludedDefTypes);
		Set<MdNode> taken = Collections.newSetFromMap(new IdentityHashMap<>());
		for (MdNode newChild : children(diff.getNewNode(), excludedDefTypes))
		{
			MdNode oldChild = IncrementalReverser.match(newChild, oldChildren, taken, defaultStrategy, strategyByDefType);
			if (oldChild != null)
			{
				taken.add(oldChild);
			}
			buildTree(defaultStrategy, new MdDiffNode(diff, oldChild, newChild, ignoredAttributeComparison, false), excludedDefTypes,
					ignoredAttributeComparison, strategyByDefType);
		}
		for (MdNode oldChild : oldChildren)
		{
			if (!taken.contains(oldChild))
			{
				buildTree(defaultStrategy, new MdDiffNode(diff, oldChild, null, ignoredAttributeComparison, false), excludedDefTypes,
						ignoredAttributeComparison, strategyByDefType);
			}
		}
		for (MdDiffNode child : diff.getChildren())
		{
			if (diff.getState() == MdDiffNode.State.UNCHANGED && child.getState() != MdDiffNode.State.UNCHANGED)
			{
				diff.setState(MdDiffNode.State.CHANGED);
			}
		}
	}

	private static List<MdNode> children(MdNode node, Set<String> excludedDefTypes)
	{
		List<MdNode> children = new ArrayList<>();
		if (node != null)
		{
			for (MdNode child : node.getNode())
			{
				if (excludedDefTypes == null || !excludedDefTypes.contains(child.getDefType()))
				{
					children.add(child);
				}
			}
		}
		return children;
	}
}
