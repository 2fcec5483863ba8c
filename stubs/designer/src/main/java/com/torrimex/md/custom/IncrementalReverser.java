package com.torrimex.md.custom;

import com.torrimex.md.Attribute;
import com.torrimex.md.DocumentRoot;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.exception.ReverseException;
import com.torrimex.md.impl.custom.CustomMdNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Stand-in for the host: merges reversed in-memory trees into the user's tree. Each entry of the
 * map pairs a reversed node with the original node it is merged into (null: it is matched among
 * the children of its substitute container, or of the root, and added when nothing matches).
 * Merging copies name and position, updates the attributes (except the excluded codes), pairs the
 * children by matching strategy, merges the pairs, moves in the new children and removes the
 * original children that are gone, as the flags and options say (without delete options, a child is
 * gone when the reverse gives nodes of its def type but none that matches it: nodes of the types that
 * the reverse never gives, such as a query's parameters, are the user's and stay).
 */
public class IncrementalReverser
{
	/** Tells whether a reversed node and an original node are the same. */
	@FunctionalInterface
	public interface NodeMatcher
	{
		boolean match(MdNode reversed, MdNode original);
	}

	/** A way of pairing reversed nodes with original nodes. */
	@FunctionalInterface
	public interface IReverseMatchingStrategy
	{
		NodeMatcher getMatcher();
	}

	public enum DefaulteverseMatchingStrategy implements IReverseMatchingStrategy
	{
		/** Same def type and name. */
		ByName
		{
			@Override
			public NodeMatcher getMatcher()
			{
				return (n1, n2) -> Objects.equals(n1.getDefType(), n2.getDefType()) && Objects.equals(n1.getName(), n2.getName());
			}
		},
		/** Same def type, and every valued attribute of the first node has the same value on the second. */
		ByAttribute
		{
			@Override
			public NodeMatcher getMatcher()
			{
				return (n1, n2) -> {
					if (!Objects.equals(n1.getDefType(), n2.getDefType()))
					{
						return false;
					}
					for (Attribute a : n1.getAttribute())
					{
						Attribute b = n2.getAttributeByCode(a.getDefType());
						if (a.getValue() != null && (b == null || !a.getValue().equals(b.getValue())))
						{
							return false;
						}
					}
					return true;
				};
			}
		},
		/** Same def type and same rank among the siblings of that def type. */
		ByOrderAmongstSiblingWithSameLevel
		{
			@Override
			public NodeMatcher getMatcher()
			{
				return (n1, n2) -> Objects.equals(n1.getDefType(), n2.getDefType()) && rank(n1) == rank(n2);
			}
		};

		private static int rank(MdNode node)
		{
			EObject container = node.getContainer();
			if (!(container instanceof MdNode))
			{
				return 0;
			}
			int rank = 0;
			for (MdNode sibling : ((MdNode) container).getNode())
			{
				if (sibling == node)
				{
					return rank;
				}
				if (Objects.equals(sibling.getDefType(), node.getDefType()))
				{
					rank++;
				}
			}
			return rank;
		}
	}

	private final EObject root;
	private final Map<MdNode, MdNode> reversedMap;
	private final List<String> excludeAttributeToUpdate;
	private final boolean deleteUnexistingAttributes;
	private final Map<String, Boolean> deleteOptions;
	private final IReverseMatchingStrategy defaultStrategy;
	private final Map<String, IReverseMatchingStrategy> strategyByDefType;
	private final boolean deleteUnexistingNodes;
	/** The def types of the reversed nodes and their descendants. */
	private final Set<String> reversedDefTypes = new HashSet<>();
	/** Reversed node to the original node it was merged into. */
	private final Map<MdNode, MdNode> merged = new IdentityHashMap<>();

	public IncrementalReverser(EObject root, Map<MdNode, MdNode> reversedMap, List<String> excludeAttributeToUpdate,
			boolean deleteUnexistingAttributes, Set<MdNode> selection, Map<String, Boolean> deleteOptions,
			IReverseMatchingStrategy defaultStrategy, Map<String, IReverseMatchingStrategy> strategyByDefType, boolean deleteUnexistingNodes)
	{
		this.root = root;
		this.reversedMap = reversedMap;
		this.excludeAttributeToUpdate = excludeAttributeToUpdate == null ? Collections.emptyList() : excludeAttributeToUpdate;
		this.deleteUnexistingAttributes = deleteUnexistingAttributes;
		this.deleteOptions = deleteOptions;
		this.defaultStrategy = defaultStrategy == null ? DefaulteverseMatchingStrategy.ByName : defaultStrategy;
		this.strategyByDefType = strategyByDefType == null ? Collections.emptyMap() : strategyByDefType;
		this.deleteUnexistingNodes = deleteUnexistingNodes;
	}

	public void reverse() throws ReverseException
	{
		try
		{
			List<MdNode> tops = new ArrayList<>();
			for (MdNode reversed : reversedMap.keySet())
			{
				for (TreeIterator<EObject> it = EcoreUtil.getAllContents(Collections.singleton(reversed)); it.hasNext();)
				{
					EObject o = it.next();
					if (o instanceof MdNode)
					{
						reversedDefTypes.add(((MdNode) o).getDefType());
					}
				}
			}
			for (Map.Entry<MdNode, MdNode> entry : new ArrayList<>(reversedMap.entrySet()))
			{
				MdNode reversed = entry.getKey();
				MdNode original = entry.getValue();
				if (reversed == null || reversed == original)
				{
					continue;
				}
				if (original == null)
				{
					EObject parent = reversed.getSubstituteContainer() instanceof MdNode ? reversed.getSubstituteContainer() : root;
					List<MdNode> candidates = parent instanceof MdNode ? ((MdNode) parent).getNode()
							: parent instanceof DocumentRoot ? ((DocumentRoot) parent).getNode() : Collections.emptyList();
					original = match(reversed, candidates, Collections.emptySet());
					if (original == null)
					{
						if (!(parent instanceof MdNode) && !(parent instanceof DocumentRoot))
						{
							throw new ReverseException("No container to add " + reversed + " to");
						}
						tops.add(reversed);
						reversed.setSubstituteContainer(null);
						((List<MdNode>) candidates).add(reversed);
						continue;
					}
				}
				merge(reversed, original);
				tops.add(original);
			}
			redirectReferences(tops);
		}
		catch (ReverseException e)
		{
			throw e;
		}
		catch (RuntimeException e)
		{
			throw new ReverseException("Merge failed: " + e.getMessage(), e);
		}
	}

	private MdNode match(MdNode reversed, List<MdNode> candidates, Set<MdNode> taken)
	{
		return match(reversed, candidates, taken, defaultStrategy, strategyByDefType);
	}

	/**
	 * The first candidate, not taken, that the strategy of the reversed node's def type (else the
	 * default strategy) pairs with it; null when none. The reverse diff (MdDiffBuilder) pairs nodes
	 * with the same rules.
	 */
	public static MdNode match(MdNode reversed, List<MdNode> candidates, Set<MdNode> taken, IReverseMatchingStrategy defaultStrategy,
			Map<String, IReverseMatchingStrategy> strategyByDefType)
	{
		IReverseMatchingStrategy strategy = strategyByDefType == null ? null : strategyByDefType.get(reversed.getDefType());
		NodeMatcher matcher = (strategy != null ? strategy : defaultStrategy != null ? defaultStrategy : DefaulteverseMatchingStrategy.ByName).getMatcher();
		for (MdNode candidate : candidates)
		{
			if (candidate != reversed && !taken.contains(candidate) && matcher.match(reversed, candidate))
			{
				return candidate;
			}
		}
		return null;
	}

	private boolean excluded(String attributeDefType)
	{
		String shortCode = attributeDefType == null ? null : attributeDefType.substring(attributeDefType.lastIndexOf('.') + 1);
		return excludeAttributeToUpdate.contains(attributeDefType) || excludeAttributeToUpdate.contains(shortCode);
	}

	private void merge(MdNode reversed, MdNode original)
	{
		merged.put(reversed, original);
		if (reversed.getName() != null)
		{
			original.setName(reversed.getName());
		}
		if (reversed.getPosition() != null)
		{
			original.setPosition(reversed.getPosition());
		}
		mergeAttributes(reversed, original);

		Set<MdNode> matched = Collections.newSetFromMap(new IdentityHashMap<>());
		List<MdNode> originalChildren = new ArrayList<>(original.getNode());
		for (MdNode child : new ArrayList<>(reversed.getNode()))
		{
			MdNode counterpart = match(child, originalChildren, matched);
			if (counterpart != null)
			{
				matched.add(counterpart);
				merge(child, counterpart);
			}
			else
			{
				original.getNode().add(child);
				child.setSubstituteContainer(null);
			}
		}
		if (deleteUnexistingNodes)
		{
			for (MdNode child : originalChildren)
			{
				if (!matched.contains(child) && (deleteOptions == null ? reversedDefTypes.contains(child.getDefType())
						: Boolean.TRUE.equals(deleteOptions.get(child.getDefType()))))
				{
					original.getNode().remove(child);
				}
			}
		}
	}

	private void mergeAttributes(MdNode reversed, MdNode original)
	{
		for (Attribute a : reversed.getAttribute())
		{
			if (excluded(a.getDefType()))
			{
				continue;
			}
			Attribute target = original.getAttributeByCode(a.getDefType());
			if (target == null)
			{
				target = MdFactory.eINSTANCE.createAttribute();
				target.setDefType(a.getDefType());
				original.getAttribute().add(target);
			}
			CustomMdNode.copyContent(a, target);
		}
		if (deleteUnexistingAttributes)
		{
			EList<Attribute> attributes = original.getAttribute();
			for (Attribute a : new ArrayList<>(attributes))
			{
				if (reversed.getAttributeByCode(a.getDefType()) == null && !excluded(a.getDefType()))
				{
					attributes.remove(a);
				}
			}
		}
	}

	/** Points references to merged reversed nodes at the originals they were merged into. */
	private void redirectReferences(List<MdNode> tops)
	{
		for (MdNode top : tops)
		{
			redirect(top);
			for (TreeIterator<EObject> it = top.eAllContents(); it.hasNext();)
			{
				EObject o = it.next();
				if (o instanceof MdNode)
				{
					redirect((MdNode) o);
				}
			}
		}
	}

	private void redirect(MdNode node)
	{
		for (Attribute a : node.getAttribute())
		{
			MdNode target = a.getRef() instanceof MdNode ? merged.get(a.getRef()) : null;
			if (target != null)
			{
				a.setRef(target);
			}
		}
	}
}
