package com.zenriza.addons.httprest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrimex.md.MdNode;
import com.zenriza.addons.xml.Messages;
import com.zenriza.host.DesignerLauncher;
import com.zenriza.host.MetadataFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XmlWizardAction run by the designer launcher on a REST content node, the wizard driven as a user does. */
public class XmlWizardActionTest {

	private static final String NS = "http://example.com/people"; //$NON-NLS-1$

	@TempDir
	Path dir;

	@Test
	void reversesAnXsdThenAnXmlFileIntoElementNodes() throws Exception {
		Path md = metadata();
		Path xsd = Files.writeString(dir.resolve("people.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:p='" + NS //$NON-NLS-1$ //$NON-NLS-2$
				+ "' targetNamespace='" + NS + "' elementFormDefault='qualified'><xs:element name='person' type='p:PersonType'/>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<xs:complexType name='PersonType'><xs:sequence><xs:element name='name' type='xs:string'/><xs:element name='age' type='xs:int'/>" //$NON-NLS-1$
				+ "</xs:sequence><xs:attribute name='id' type='xs:long'/></xs:complexType></xs:schema>"); //$NON-NLS-1$
		// The XSD keeps the namespace, the original complex type name and typed children: id long,
		// age int.
		run(md, dialog -> reverse(dialog, false, xsd.toString()));
		MdNode person = content(md).getNodeByName("com.torrimex.xml.element", "person"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(NS, person.getAttributeValueByShortCode("namespace")); //$NON-NLS-1$
		assertEquals("PersonType", person.getAttributeValueByShortCode("originalType")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("long", person.getNodeByName("com.torrimex.xml.attribute", "id").getAttributeValueByShortCode("type")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		MdNode sequence = person.getNodeByCode("com.torrimex.xml.sequence").get(0); //$NON-NLS-1$
		assertEquals("int", sequence.getNodeByName("com.torrimex.xml.element", "age").getAttributeValueByShortCode("type")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The namespace node is saved in the file with the schema's prefix p.
		assertEquals("p", MetadataFile.load(md.toFile()).getNodeByName("com.torrimex.xml.namespace", NS).getAttributeValueByShortCode("prefix")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// The same element from an XML file: merged into the existing one, whose sequence is gone.
		Path xml = Files.writeString(dir.resolve("person.xml"), "<p:person xmlns:p='" + NS + "' id='1'><p:name>Ada</p:name><p:age>36</p:age></p:person>"); //$NON-NLS-1$ //$NON-NLS-2$
		// From an instance document every value is typed string, and the attribute comes before
		// the elements.
		run(md, dialog -> reverse(dialog, true, xml.toString()));
		MdNode content = content(md);
		// One element only: the XML merges into the person element instead of adding a second one.
		assertEquals(1, content.getNode().size());
		List<String> children = new ArrayList<>();
		for (MdNode child : content.getNode().get(0).getNode()) {
			children.add(child.getName() + ":" + child.getAttributeValueByShortCode("type")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		assertEquals(List.of("id:string", "name:string", "age:string"), children); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	void aMissingFileGivesTheWizardsErrorAndNoChange() throws Exception {
		Path md = metadata();
		String missing = dir.resolve("missing.xsd").toString(); //$NON-NLS-1$
		String[] error = new String[1];
		boolean[] next = new boolean[1];
		run(md, dialog -> {
			// Typing the path alone sets the page's error; Next stays disabled without pressing
			// anything.
			find(dialog.getShell(), Text.class, t -> t.isVisible() && t.getEditable()).setText(missing);
			error[0] = dialog.getCurrentPage().getErrorMessage();
			next[0] = button(dialog, IDialogConstants.NEXT_LABEL).isEnabled();
			press(button(dialog, IDialogConstants.CANCEL_LABEL));
		});
		assertEquals(NLS.bind(Messages.XmlWizard_noFile, missing), error[0]);
		assertFalse(next[0]);
		// Cancelling after the error leaves the content node with no children.
		assertTrue(content(md).getNode().isEmpty());
	}

	private Path metadata() throws Exception {
		return Files.writeString(dir.resolve("rest.xml"), "<node type='com.torrimex.http.rest' name='People'>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<node type='com.torrimex.http.rest.operation' name='POST'><node type='com.torrimex.http.rest.content' name='xml'/></node></node>"); //$NON-NLS-1$
	}

	private static MdNode content(Path md) throws Exception {
		return MetadataFile.load(md.toFile()).evaluateMdNode("//content"); //$NON-NLS-1$
	}

	/** Chooses the file on the first page, then checks everything in the diff and finishes. */
	private static void reverse(WizardDialog dialog, boolean xml, String file) {
		// SWT's setSelection does not clear the other radio button, so both are set explicitly.
		find(dialog.getShell(), Button.class, b -> Messages.XmlWizard_xml.equals(b.getText())).setSelection(xml);
		find(dialog.getShell(), Button.class, b -> Messages.XmlWizard_xsd.equals(b.getText())).setSelection(!xml);
		find(dialog.getShell(), Text.class, t -> t.isVisible() && t.getEditable()).setText(file);
		press(button(dialog, IDialogConstants.NEXT_LABEL));
		press(button(dialog, "Check all")); //$NON-NLS-1$
		press(button(dialog, IDialogConstants.FINISH_LABEL));
	}

	/** Runs the action through the launcher; the steps drive the wizard once it is open. */
	private static void run(Path md, Consumer<WizardDialog> steps) throws Exception {
		// 0 means the wizard was finished.
		assertEquals(0, launch(WizardDialog.class, steps, md.toString(), "//content", "action")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Runs the designer launcher with these arguments; the steps drive the first window of that type that opens. */
	public static <W extends Window> int launch(Class<W> type, Consumer<W> steps, String... args) throws Exception {
		Throwable[] failure = new Throwable[1];
		// Posted before launch because the launcher blocks while it runs the event loop; the
		// posted runnable runs inside that loop.
		when(type, window -> true, steps, failure);
		int status = DesignerLauncher.launch(args);
		// A failure in the steps is rethrown on the test thread once the launcher has returned.
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
		return status;
	}

	/** Once a window of that type that passes the test is open, runs the steps on it (a failure closes it). */
	public static <W extends Window> void when(Class<W> type, Predicate<W> test, Consumer<W> steps, Throwable[] failure) {
		Display display = Display.getDefault();
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					// The JFace Window is the shell's data; a hidden shell is skipped so the steps
					// do not run before it opens.
					if (type.isInstance(shell.getData()) && shell.isVisible() && test.test(type.cast(shell.getData()))) {
						try {
							steps.accept(type.cast(shell.getData()));
						} catch (Throwable t) {
							failure[0] = t;
							((Window) shell.getData()).close();
						}
						return;
					}
				}
				// Re-posted until a matching window shows; it keeps polling for as long as none
				// does.
				display.asyncExec(this);
			}
		});
	}

	public static Button button(Window window, String text) {
		// Only visible buttons count, so a button with the same text on a hidden page is not
		// taken.
		return find(window.getShell(), Button.class, b -> text.equals(b.getText()) && b.isVisible());
	}

	public static void press(Button button) {
		// Listeners are called directly; no mouse event is sent and the button's own state is not
		// changed.
		button.notifyListeners(SWT.Selection, new Event());
	}

	public static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
		// The first match in findAll order; none gives an AssertionError naming the type.
		return findAll(parent, type).stream().filter(test).findFirst().orElseThrow(() -> new AssertionError("No " + type.getSimpleName())); //$NON-NLS-1$
	}

	/** The controls of that type under the parent, nearest first. */
	public static <T extends Control> List<T> findAll(Composite parent, Class<T> type) {
		// The list doubles as a queue: children are appended as each composite is reached, so the
		// search is breadth-first and nearer controls come first.
		List<Control> controls = new ArrayList<>(List.of(parent.getChildren()));
		List<T> found = new ArrayList<>();
		for (int i = 0; i < controls.size(); i++) {
			if (type.isInstance(controls.get(i))) {
				found.add(type.cast(controls.get(i)));
			}
			if (controls.get(i) instanceof Composite) {
				controls.addAll(List.of(((Composite) controls.get(i)).getChildren()));
			}
		}
		return found;
	}
}
