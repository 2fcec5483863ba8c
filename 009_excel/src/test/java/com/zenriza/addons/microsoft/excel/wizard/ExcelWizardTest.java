/*
 * Drives the Excel connection wizard through its pages by finding SWT widgets and firing their
 * events by hand. It then checks the URL and connection properties the wizard stores on the node,
 * and reopens the wizard to check that the same URL is parsed back into the pages. The `open`
 * helper builds the wizard for the node's level. The `find` helper searches the widget tree
 * breadth-first, and `click` and `edit` turn a selection or a cell entry into the events the
 * wizard listens to. The path checks of the wizard's controller are tested on their own, without
 * any UI.
 */
package com.zenriza.addons.microsoft.excel.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrimex.md.MdNode;
import com.torrimex.md.custom.Util;
import com.torrimex.md.util.MdFactoryHelper;
import com.zenriza.addons.microsoft.excel.Messages;
import com.zenriza.host.DesignerLauncher;
import com.zenriza.host.DesignerLauncher.LauncherDialog;
import com.zenriza.md.ui.editor.ui.MdWizard;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelWizardTest {

	/**
	 * JUnit injects a new empty directory for each test method, so both tests can create their own
	 * sales.xlsx.
	 */
	@TempDir
	Path dir;

	@Test
	void finishStoresTheBuiltUrlAndReopeningParsesItBack() throws Exception {
		// The book must exist, since `checkPath` reports a missing target; an empty file is
		// enough.
		String book = Files.createFile(dir.resolve("sales.xlsx")).toString();
		MdNode node = MdFactoryHelper.createMdNode("com.torrimex.excel.server");

		LauncherDialog dialog = open(node);
		// Picks the file choice on the first page, which the test later expects to be stored as
		// pathType FILE.
		click(find(dialog.getShell(), Button.class, b -> Messages.page1_file.equals(b.getText())));
		dialog.press(IDialogConstants.NEXT_ID);
		Label fileLabel = find(dialog.getShell(), Label.class, l -> Messages.page2_fileLabel.equals(l.getText()));
		// The path field is taken to be the sibling that directly follows the label among its
		// parent's children.
		Control[] row = fileLabel.getParent().getChildren();
		((Text) row[List.of(row).indexOf(fileLabel) + 1]).setText(book);
		Combo style = find(dialog.getShell(), Combo.class, c -> true);
		style.select(style.indexOf("NORMALIZE"));
		// The Modify listeners are notified by hand so that the chosen style reaches the wizard.
		style.notifyListeners(SWT.Modify, new Event());
		dialog.press(IDialogConstants.NEXT_ID);
		// The add tool bar is recognised by its first item's tooltip, and each press of that item
		// adds one row to the table.
		ToolBar toolBar = find(dialog.getShell(), ToolBar.class, t -> Messages.page3_add.equals(t.getItem(0).getToolTipText()));
		toolBar.getItem(0).notifyListeners(SWT.Selection, new Event());
		toolBar.getItem(0).notifyListeners(SWT.Selection, new Event());
		Table table = find(dialog.getShell(), Table.class, t -> true);
		// Only the name of row 0 is set, so its other cells keep their defaults; the expected URL
		// shows them as sales, Sheet1 and A1:B2.
		edit(table, 0, 0, "SALES");
		edit(table, 1, 0, "TOTAL");
		edit(table, 1, 3, "C3:D9");
		dialog.press(IDialogConstants.NEXT_ID);
		dialog.press(IDialogConstants.FINISH_ID);

		// The expected URL holds one definedNamed parameter per table row, in row order, each
		// shaped as "NAME"="book"."sheet$!range".
		String url = "jdbc:drarara:excel://" + book + "?columnNameStyle=NORMALIZE" //$NON-NLS-1$ //$NON-NLS-2$
				+ "&definedNamed:\"SALES\"=\"sales\".\"Sheet1$!A1:B2\"&definedNamed:\"TOTAL\"=\"sales\".\"Sheet1$!C3:D9\""; //$NON-NLS-1$
		assertEquals(url, node.getAttributeValueByShortCode("url")); //$NON-NLS-1$
		assertEquals("FILE", node.getAttributeByShortCode("connectionProperties").getValueEntry().get("pathType")); //$NON-NLS-1$

		// Re-opened, the pages show what the URL holds.
		dialog = open(node);
		// The style combo is the first Combo found, and on reopening it must show NORMALIZE.
		assertEquals("NORMALIZE", find(dialog.getShell(), Combo.class, c -> true).getText()); //$NON-NLS-1$
		table = find(dialog.getShell(), Table.class, t -> true);
		// The four columns of row 1 are joined to compare name, book, sheet and range at once.
		assertEquals("TOTAL sales Sheet1 C3:D9", String.join(" ", table.getItem(1).getText(0), table.getItem(1).getText(1), //$NON-NLS-1$ //$NON-NLS-2$
				table.getItem(1).getText(2), table.getItem(1).getText(3)));
		// Cancelling closes the reopened dialog without finishing it again.
		dialog.press(IDialogConstants.CANCEL_ID);
	}

	@Test
	void reopeningReadsTheStyleInAnyCase() throws Exception {
		String book = Files.createFile(dir.resolve("sales.xlsx")).toString();
		MdNode node = MdFactoryHelper.createMdNode("com.torrimex.excel.server");
		// The stored style is lowercase, so the combo must still match it and show FLAT.
		node.setAttribute("url", "jdbc:drarara:excel://" + book + "?columnNameStyle=flat", false); //$NON-NLS-1$ //$NON-NLS-2$
		LauncherDialog dialog = open(node);
		assertEquals("FLAT", find(dialog.getShell(), Combo.class, c -> true).getText()); //$NON-NLS-1$
		// The remaining pages are passed without changes, so on finish the URL is rebuilt with the
		// style in uppercase.
		dialog.press(IDialogConstants.NEXT_ID);
		dialog.press(IDialogConstants.NEXT_ID);
		dialog.press(IDialogConstants.NEXT_ID);
		dialog.press(IDialogConstants.FINISH_ID);
		assertEquals("jdbc:drarara:excel://" + book + "?columnNameStyle=FLAT", node.getAttributeValueByShortCode("url")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void checkPathTellsWhatIsWrong() throws Exception {
		// The controller is used without any dialog, with the bean set before any check.
		ExcelWizardControler controler = new ExcelWizardControler();
		ExcelWizardBean bean = new ExcelWizardBean();
		controler.setBean(bean);
		bean.setPathType(ExcelWizardBean.PATH_TYPE.FILE);
		// The checks run in this order: no path, then a path that does not exist, then a directory
		// given where a file is expected. A null result means the path is accepted, as the FOLDER
		// type does for the directory.
		assertEquals(Messages.error_noPath, controler.checkPath());
		bean.setFileFolderPath(dir.resolve("missing.xlsx").toString());
		assertEquals(Messages.error_noTarget, controler.checkPath());
		bean.setFileFolderPath(dir.toString());
		assertEquals(Messages.error_file, controler.checkPath());
		bean.setPathType(ExcelWizardBean.PATH_TYPE.FOLDER);
		assertEquals(null, controler.checkPath());
	}

	private static LauncherDialog open(MdNode node) throws Exception {
		// The wizard is looked up by the node's level, with no parameters.
		MdWizard wizard = MdWizard.retrieveWizard(node.getLevel(), new Util.ParameterWrapper[0]);
		return DesignerLauncher.openWizard(wizard, node, null);
	}

	/** Types a value into a cell of the defined-names table, as the cell editor applies it. */
	private static void edit(Table table, int row, int column, String value) {
		// The column's JFace ViewerColumn is stored under this data key, and it gives access to
		// the table's viewer.
		ViewerColumn column0 = (ViewerColumn) table.getColumn(0).getData("org.eclipse.jface.columnViewer"); //$NON-NLS-1$
		column0.getViewer().editElement(table.getItem(row).getData(), column);
		// The cell editor's Text is a child of the table, found as the visible one.
		Text editor = find(table, Text.class, Text::isVisible);
		editor.setText(value);
		// DefaultSelection, which the Enter key sends, makes the editor apply the value.
		editor.notifyListeners(SWT.DefaultSelection, new Event());
	}

	private static void click(Button button) {
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * The list grows while it is walked, so children are visited level by level and the first
	 * match in that order is returned. Predicates that accept anything therefore take the first
	 * widget of that type, and when nothing matches the test fails with an AssertionError.
	 */
	private static <T extends Widget> T find(Composite parent, Class<T> type, java.util.function.Predicate<T> test) {
		List<Control> controls = new ArrayList<>(List.of(parent.getChildren()));
		for (int i = 0; i < controls.size(); i++) {
			Control control = controls.get(i);
			if (type.isInstance(control) && test.test(type.cast(control))) {
				return type.cast(control);
			}
			if (control instanceof Composite) {
				controls.addAll(List.of(((Composite) control).getChildren()));
			}
		}
		throw new AssertionError("No " + type.getSimpleName()); //$NON-NLS-1$
	}
}
