package com.zenriza.md.ui.editor.reverse;

import com.torrimex.md.MdNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Stand-in for the host: the check-tree of a reverse diff ({@link MdDiffNode} rows: name, type and
 * state), with a search bar, an option to hide unchanged rows and a toolbar (check all, uncheck
 * all, expand all). Checking a row checks its subtree; like check all, only the rows that the viewer
 * shows (a caller's filter may hide some). {@link #computeDiffState} builds the tree
 * the user chose: a checked row takes the reversed side, an unchecked one keeps the existing side;
 * a checked removed row of a deletable def type is dropped, an unchecked new row is left out unless
 * one of its descendants is checked. The handler visits each created node with its row.
 */
public class MdDiffNodeUI
{
	/** Visits each node that computeDiffState creates, with the row it comes from. */
	public interface IVisitorHandler
	{
		void handleVisited(MdDiffNode diff, MdNode createdNode);
	}

	/** The result of computeDiffState. */
	public static class DiffState
	{
		private final MdNode resultingMdNode;

		DiffState(MdNode resultingMdNode)
		{
			this.resultingMdNode = resultingMdNode;
		}

		public MdNode getResultingMdNode()
		{
			return resultingMdNode;
		}
	}

	/** The input and the check states of the tree. */
	public class ViewerHelper
	{
		/** The root row (its children are the top rows), or an array holding the root row (shown as the top row). */
		public void setInput(Object input)
		{
			root = (MdDiffNode) (input instanceof Object[] ? ((Object[]) input)[0] : input);
			checked.clear();
			viewer.setInput(input);
		}

		public void setAllChecked(boolean state)
		{
			checked.clear();
			if (state && root != null)
			{
				checked.addAll(shown(root, null, new ArrayList<>()));
			}
			viewer.refresh();
		}

		public Object[] getCheckedElements()
		{
			return checked.toArray();
		}
	}

	private final TabbedPropertySheetWidgetFactory widgetFactory;
	private final ViewerHelper viewerHelper = new ViewerHelper();
	private final Set<MdDiffNode> checked = Collections.newSetFromMap(new IdentityHashMap<>());
	private CheckboxTreeViewer viewer;
	private MdDiffNode root;
	private String search = ""; //$NON-NLS-1$
	private boolean showUnchanged = true;

	public MdDiffNodeUI(TabbedPropertySheetWidgetFactory widgetFactory)
	{
		this.widgetFactory = widgetFactory;
	}

	public ViewerHelper getViewerHelper()
	{
		return viewerHelper;
	}

	public Composite createSearchBar(Composite parent)
	{
		Composite bar = widgetFactory.createComposite(parent);
		bar.setLayout(new GridLayout(2, false));
		widgetFactory.createLabel(bar, "Search:"); //$NON-NLS-1$
		Text text = widgetFactory.createText(bar, "", SWT.SEARCH); //$NON-NLS-1$
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.addModifyListener(e -> {
			search = text.getText().toLowerCase();
			refresh();
		});
		return bar;
	}

	public Composite createOptionComposite(Composite parent)
	{
		Composite options = widgetFactory.createComposite(parent);
		options.setLayout(new RowLayout());
		Button unchanged = widgetFactory.createButton(options, "Show unchanged nodes", SWT.CHECK); //$NON-NLS-1$
		unchanged.setSelection(true);
		unchanged.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			showUnchanged = unchanged.getSelection();
			refresh();
		}));
		return options;
	}

	public Composite createToolbar(Composite parent)
	{
		Composite toolbar = widgetFactory.createComposite(parent);
		toolbar.setLayout(new RowLayout());
		widgetFactory.createButton(toolbar, "Check all", SWT.PUSH) //$NON-NLS-1$
				.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> viewerHelper.setAllChecked(true)));
		widgetFactory.createButton(toolbar, "Uncheck all", SWT.PUSH) //$NON-NLS-1$
				.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> viewerHelper.setAllChecked(false)));
		widgetFactory.createButton(toolbar, "Expand all", SWT.PUSH) //$NON-NLS-1$
				.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> viewer.expandAll()));
		return toolbar;
	}

	public CheckboxTreeViewer createViewer(Composite parent)
	{
		viewer = new CheckboxTreeViewer(widgetFactory.createTree(parent, SWT.CHECK | SWT.BORDER));
		viewer.setContentProvider(new ITreeContentProvider()
		{
			@Override
			public Object[] getElements(Object input)
			{
				return input instanceof Object[] ? (Object[]) input : ((MdDiffNode) input).getChildren().toArray();
			}

			@Override
			public Object[] getChildren(Object element)
			{
				return ((MdDiffNode) element).getChildren().toArray();
			}

			@Override
			public Object getParent(Object element)
			{
				return ((MdDiffNode) element).getParent();
			}

			@Override
			public boolean hasChildren(Object element)
			{
				return !((MdDiffNode) element).getChildren().isEmpty();
			}
		});
		viewer.setLabelProvider(LabelProvider.createTextProvider(e -> label((MdDiffNode) e)));
		viewer.setCheckStateProvider(new ICheckStateProvider()
		{
			@Override
			public boolean isChecked(Object element)
			{
				return checked.contains(element);
			}

			@Override
			public boolean isGrayed(Object element)
			{
				return false;
			}
		});
		viewer.addCheckStateListener(event -> {
			MdDiffNode row = (MdDiffNode) event.getElement();
			for (MdDiffNode d : shown(row, row.getParent(), new ArrayList<>()))
			{
				if (event.getChecked())
				{
					checked.add(d);
				}
				else
				{
					checked.remove(d);
				}
			}
			viewer.refresh();
		});
		viewer.addFilter(new ViewerFilter()
		{
			@Override
			public boolean select(Viewer v, Object parentElement, Object element)
			{
				return visible((MdDiffNode) element);
			}
		});
		return viewer;
	}

	public DiffState computeDiffState(IVisitorHandler handler, List<String> toDelete)
	{
		return new DiffState(create(root, handler, toDelete));
	}

	private MdNode create(MdDiffNode diff, IVisitorHandler handler, List<String> toDelete)
	{
		boolean take = checked.contains(diff);
		MdNode side;
		switch (diff.getState())
		{
			case NEW:
				if (!take && rows(diff, new ArrayList<>()).stream().noneMatch(checked::contains))
				{
					return null;
				}
				side = diff.getNewNode();
				break;
			case OLD:
				if (take && toDelete.contains(diff.getOldNode().getDefType()))
				{
					return null;
				}
				side = diff.getOldNode();
				break;
			default:
				side = take ? diff.getNewNode() : diff.getOldNode();
		}
		MdNode created = side.copy(1);
		handler.handleVisited(diff, created);
		for (MdDiffNode child : diff.getChildren())
		{
			MdNode c = create(child, handler, toDelete);
			if (c != null)
			{
				created.getNode().add(c);
			}
		}
		return created;
	}

	/** The row and all the rows below it. */
	private static List<MdDiffNode> rows(MdDiffNode diff, List<MdDiffNode> rows)
	{
		rows.add(diff);
		for (MdDiffNode child : diff.getChildren())
		{
			rows(child, rows);
		}
		return rows;
	}

	/** The row and the rows below it that the viewer shows: those that its filters (the caller's too) let through. */
	private List<MdDiffNode> shown(MdDiffNode diff, Object parent, List<MdDiffNode> rows)
	{
		for (ViewerFilter filter : viewer.getFilters())
		{
			if (!filter.select(viewer, parent, diff))
			{
				return rows;
			}
		}
		rows.add(diff);
		for (MdDiffNode child : diff.getChildren())
		{
			shown(child, diff, rows);
		}
		return rows;
	}

	private boolean visible(MdDiffNode diff)
	{
		MdNode node = diff.getNewNode() != null ? diff.getNewNode() : diff.getOldNode();
		String name = node.getName() == null ? "" : node.getName().toLowerCase(); //$NON-NLS-1$
		if (name.contains(search) && (showUnchanged || diff.getState() != MdDiffNode.State.UNCHANGED))
		{
			return true;
		}
		return diff.getChildren().stream().anyMatch(this::visible);
	}

	private static String label(MdDiffNode diff)
	{
		MdNode node = diff.getNewNode() != null ? diff.getNewNode() : diff.getOldNode();
		String type = node.getDefType() == null ? "" : node.getDefType().substring(node.getDefType().lastIndexOf('.') + 1); //$NON-NLS-1$
		String state = diff.getState() == MdDiffNode.State.NEW ? "added" : diff.getState() == MdDiffNode.State.OLD ? "removed" //$NON-NLS-1$ //$NON-NLS-2$
				: diff.getState() == MdDiffNode.State.CHANGED ? "changed" : "unchanged"; //$NON-NLS-1$ //$NON-NLS-2$
		return (node.getName() == null ? "" : node.getName()) + " (" + type + ") " + state; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private void refresh()
	{
		if (viewer != null)
		{
			viewer.refresh();
		}
	}
}
