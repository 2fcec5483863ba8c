package com.zenriza.md.ui.editor.ui;

import com.torrimex.md.MdNode;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Stand-in for the host: binds controls to a node. A text field shows the attribute of a short
 * code or, without one, the node's name; a label of kind LABEL names the attribute (the code
 * capitalised). init() fills the controls from the node; then each edit of a text field sets the
 * node and tells the listeners.
 */
public class MdControlManager
{
	/** Tells of an edit of a bound control (the source). */
	public static class MdControlEvent extends EventObject
	{
		private static final long serialVersionUID = 1L;

		public MdControlEvent(Control source)
		{
			super(source);
		}
	}

	/** Listens to the edits of the bound controls. */
	public interface MdControlListener
	{
		void modifyValue(MdControlEvent event);
	}

	public static final int LABEL = 0;

	private static class Binding
	{
		Control control;
		MdNode node;
		String shortCode;
		int kind;
	}

	private final List<Binding> bindings = new ArrayList<>();

	private final List<MdControlListener> listeners = new ArrayList<>();

	/**
	 * Binds the control to the node's attribute of that short code, or to its name when the code is
	 * null; kind LABEL labels the attribute (other kinds show the value); a control is enabled or not;
	 * expressions in the value are left to the caller.
	 */
	public void addControl(Control control, MdNode node, String shortCode, int kind, boolean enabled, boolean expression)
	{
		Binding b = new Binding();
		b.control = control;
		b.node = node;
		b.shortCode = shortCode;
		b.kind = kind;
		control.setEnabled(enabled);
		bindings.add(b);
	}

	public void addListener(MdControlListener listener)
	{
		listeners.add(listener);
	}

	public void init()
	{
		for (Binding b : bindings)
		{
			if (b.control instanceof Label && b.kind == LABEL)
			{
				((Label) b.control).setText(Character.toUpperCase(b.shortCode.charAt(0)) + b.shortCode.substring(1));
			}
			else if (b.control instanceof Text)
			{
				Text text = (Text) b.control;
				String value = b.shortCode == null ? b.node.getName() : b.node.getAttributeValueByShortCode(b.shortCode);
				text.setText(value == null ? "" : value); //$NON-NLS-1$
				text.addModifyListener(e -> {
					String edited = text.getText().isEmpty() ? null : text.getText();
					if (b.shortCode == null)
					{
						b.node.setName(edited);
					}
					else
					{
						b.node.setAttribute(b.shortCode, edited, true);
					}
					for (MdControlListener listener : new ArrayList<>(listeners))
					{
						listener.modifyValue(new MdControlEvent(text));
					}
				});
			}
		}
	}
}
