package com.zenriza.md.ui.editor.reverse;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the host: one row of a reverse diff, pairing an existing node (old) with a reversed
 * node (new). Its state says whether the reverse adds the node (NEW), removes it (OLD), changes its
 * name or attributes or those of a descendant (CHANGED), or leaves it as it is (UNCHANGED).
 * Attributes whose def types are ignored are not compared. The children are built by
 * {@link MdDiffBuilder}; every row starts unchecked.
 */
public class MdDiffNode
{
	public enum State
	{
		NEW, OLD, CHANGED, UNCHANGED
	}

	private final MdDiffNode parent;
	private final MdNode oldNode;
	private final MdNode newNode;
	private final List<MdDiffNode> children = new ArrayList<>();
	private State state;

	public MdDiffNode(MdDiffNode parent, MdNode oldNode, MdNode newNode, Collection<String> ignoredAttributeComparison, boolean checked)
	{
		this.parent = parent;
		this.oldNode = oldNode;
		this.newNode = newNode;
		Collection<String> ignored = ignoredAttributeComparison == null ? Collections.emptySet() : ignoredAttributeComparison;
		state = oldNode == null ? State.NEW
				: newNode == null ? State.OLD
						: Objects.equals(oldNode.getName(), newNode.getName()) && sameAttributes(oldNode, newNode, ignored)
								&& sameAttributes(newNode, oldNode, ignored) ? State.UNCHANGED : State.CHANGED;
		if (parent != null)
		{
			parent.children.add(this);
		}
	}

	/** Whether every attribute of a, except the ignored ones, has the same content on b. */
	private static boolean sameAttributes(MdNode a, MdNode b, Collection<String> ignored)
	{
		for (Attribute x : a.getAttribute())
		{
			Attribute y = b.getAttributeByCode(x.getDefType());
			if (!ignored.contains(x.getDefType()) && (y == null || !Objects.equals(x.getValue(), y.getValue())
					|| !x.getValues().equals(y.getValues()) || !x.getValueEntry().equals(y.getValueEntry()) || x.getRef() != y.getRef()))
			{
				return false;
			}
		}
		return true;
	}

	public MdDiffNode getParent()
	{
		return parent;
	}

	public List<MdDiffNode> getChildren()
	{
		return children;
	}

	public MdNode getOldNode()
	{
		return oldNode;
	}

	public MdNode getNewNode()
	{
		return newNode;
	}

	public State getState()
	{
		return state;
	}

	void setState(State state)
	{
		this.state = state;
	}
}
