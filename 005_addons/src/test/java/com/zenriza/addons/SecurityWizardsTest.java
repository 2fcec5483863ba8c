/*
 * Drives the security wizards the way the designer launcher opens them. Each test builds a
 * metadata node under a security folder and opens its wizard with open. It fills fields found by
 * their label or group title, presses Finish or Cancel, and reads the node's attributes back.
 * After Finish the typed values must be on the node: passwords and secrets are stored with a
 * {protected} prefix, yet readAttribute gives them back in plain, and a reopened wizard shows them
 * again. The JWS tests also rebuild the token with the JDK's Base64 and HMAC, so the token format
 * itself is checked.
 */
package com.zenriza.addons;

import static com.zenriza.addons.httprest.HttpRestWizardsTest.toolItem;
import static com.zenriza.addons.httprest.XmlWizardActionTest.button;
import static com.zenriza.addons.httprest.XmlWizardActionTest.find;
import static com.zenriza.addons.httprest.XmlWizardActionTest.press;
import static com.zenriza.addons.httprest.XmlWizardActionTest.when;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrimex.md.MdNode;
import com.torrimex.md.custom.Util;
import com.torrimex.md.util.MdAttributeReader;
import com.torrimex.md.util.MdFactoryHelper;
import com.zenriza.addons.httprest.Messages;
import com.zenriza.addons.jws.JWSLinker;
import com.zenriza.host.DesignerLauncher;
import com.zenriza.host.DesignerLauncher.LauncherDialog;
import com.zenriza.md.ui.editor.ui.MdWizard;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;

/** The security wizards opened on their node as the designer launcher opens them. */
class SecurityWizardsTest {

	/**
	 * One signature with an HS256 protected header is prepared, a payload and key are typed, and
	 * the JWSPage_42 button is pressed. The mode combo is switched to its second entry and the
	 * wizard is finished. The saved token is then checked part by part, and the signature is
	 * recomputed independently.
	 */
	@Test
	void jwsGeneratesAVerifiableCompactTokenAndKeepsTheJsonMode() throws Exception {
		MdNode node = node("com.torrimex.wsdl.jws"); //$NON-NLS-1$
		// The signature is the node's first child, which is how the last assertion of this block
		// finds it again after Finish.
		MdNode signature = MdFactoryHelper.createMdNode("com.torrimex.wsdl.jws.signature", node); //$NON-NLS-1$
		signature.setName("first"); //$NON-NLS-1$
		AttributeUtil.setAttribute("protectedHeader", java.util.Map.of("alg", "HS256"), signature, node); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		LauncherDialog dialog = open(node);
		textAfter(dialog, Messages.JWSPage_19).setText("{\"sub\":\"42\"}"); //$NON-NLS-1$
		textAfter(dialog, Messages.JWSPage_20).setText("k3y"); //$NON-NLS-1$
		press(find(dialog.getShell(), Button.class, b -> Messages.JWSPage_42.equals(b.getText())));
		// The first combo found in the shell is taken as the mode. SWT's select does not send a
		// Selection event, so the listeners are notified by hand; otherwise the page would not see
		// the change and would not save the mode.
		Combo mode = find(dialog.getShell(), Combo.class, c -> true);
		mode.select(1);
		mode.notifyListeners(SWT.Selection, new Event());
		dialog.press(IDialogConstants.FINISH_ID);

		// split takes a regular expression, so the dot is escaped. A compact token such as "h.p.s"
		// gives three parts: header, payload and signature.
		String[] token = MdAttributeReader.readAttribute("jwsToken", node).split("\\."); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("{\"alg\":\"HS256\"}", new String(Base64.getUrlDecoder().decode(token[0]), StandardCharsets.UTF_8)); //$NON-NLS-1$
		assertEquals("{\"sub\":\"42\"}", new String(Base64.getUrlDecoder().decode(token[1]), StandardCharsets.UTF_8)); //$NON-NLS-1$
		// The signing input is the header and payload parts as sent, joined by a dot, keyed with
		// the same UTF-8 key. Any change in encoding or padding of either part makes the arrays
		// differ.
		Mac mac = Mac.getInstance("HmacSHA256"); //$NON-NLS-1$
		mac.init(new SecretKeySpec("k3y".getBytes(StandardCharsets.UTF_8), "HmacSHA256")); //$NON-NLS-1$ //$NON-NLS-2$
		assertArrayEquals(mac.doFinal((token[0] + "." + token[1]).getBytes(StandardCharsets.UTF_8)), Base64.getUrlDecoder().decode(token[2])); //$NON-NLS-1$
		assertEquals("k3y", MdAttributeReader.readAttribute("secret", node)); //$NON-NLS-1$ //$NON-NLS-2$
		// The raw attribute value carries the {protected} prefix, while readAttribute just above
		// returns the typed key. This shows the secret is stored protected and read back
		// transparently.
		assertTrue(node.getAttributeValueByShortCode("secret").startsWith("{protected}")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("HS256", node.getNode().get(0).getAttributeByShortCode("protectedHeader").getValueEntry().get("alg")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// Re-opened, the page shows what was saved, the JSON mode included.
		dialog = open(node);
		// Index 1 chosen before Finish must come back as the text JSON after reopening, so the
		// mode is saved and restored, not only shown.
		assertEquals("JSON", find(dialog.getShell(), Combo.class, c -> true).getText()); //$NON-NLS-1$
		assertEquals("{\"sub\":\"42\"}", textAfter(dialog, Messages.JWSPage_19).getText()); //$NON-NLS-1$
		dialog.press(IDialogConstants.CANCEL_ID);
	}

	/**
	 * With alg NONE and no key typed, the token must end in the dot after the payload.
	 * String.split drops trailing empty strings, so "h.p." splits into exactly two parts; a
	 * non-empty signature would give three.
	 */
	@Test
	void jwsLeavesTheSignatureOfAnUnsecuredTokenEmpty() throws Exception {
		MdNode node = node("com.torrimex.wsdl.jws"); //$NON-NLS-1$
		MdNode signature = MdFactoryHelper.createMdNode("com.torrimex.wsdl.jws.signature", node); //$NON-NLS-1$
		signature.setName("first"); //$NON-NLS-1$
		AttributeUtil.setAttribute("protectedHeader", Map.of("alg", "NONE"), signature, node); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		LauncherDialog dialog = open(node);
		textAfter(dialog, Messages.JWSPage_19).setText("{\"sub\":\"42\"}"); //$NON-NLS-1$
		press(find(dialog.getShell(), Button.class, b -> Messages.JWSPage_42.equals(b.getText())));
		dialog.press(IDialogConstants.FINISH_ID);

		String token = MdAttributeReader.readAttribute("jwsToken", node); //$NON-NLS-1$
		assertTrue(token.endsWith(".") && token.split("\\.").length == 2, token); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The node starts in JSON mode with typ in the protected header and kid in the unprotected
	 * one. Each header is renamed through its dialog, and the add dialog is opened and cancelled.
	 * After Finish only the renamed keys differ, and the values and alg are kept as they were.
	 */
	@Test
	void jwsHeaderDialogRenamesAHeaderAndRefusesAnEmptyOne() throws Exception {
		MdNode node = node("com.torrimex.wsdl.jws"); //$NON-NLS-1$
		AttributeUtil.setAttribute("serializationMode", "JSON", node, node); //$NON-NLS-1$ //$NON-NLS-2$
		MdNode signature = MdFactoryHelper.createMdNode("com.torrimex.wsdl.jws.signature", node); //$NON-NLS-1$
		signature.setName("first"); //$NON-NLS-1$
		AttributeUtil.setAttribute("protectedHeader", Map.of("alg", "HS256", "typ", "JWT"), signature, node); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		AttributeUtil.setAttribute("unprotectedHeader", Map.of("kid", "k1"), signature, node); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		LauncherDialog dialog = open(node);
		Table signatures = table(dialog, Messages.JWSPage_21);
		// setSelection alone notifies no listeners, so the Selection event is sent by hand with
		// the row as its item, as a click would. The header tables are used only after that.
		Event select = new Event();
		select.item = signatures.getItem(0);
		signatures.setSelection(0);
		signatures.notifyListeners(SWT.Selection, select);
		rename(table(dialog, Messages.JWSPage_31), "typ", "cty"); //$NON-NLS-1$ //$NON-NLS-2$
		rename(table(dialog, Messages.JWSPage_36), "kid", "x5u"); //$NON-NLS-1$ //$NON-NLS-2$
		// The tool item is looked up before the dialog opens, because the lambda fires it from
		// inside onHeaderDialog.
		ToolItem add = toolItem(dialog, Messages.JWSPage_32);
		onHeaderDialog(() -> add.notifyListeners(SWT.Selection, new Event()), d -> {
			assertFalse(d.getShell().getDefaultButton().isEnabled()); // OK, with nothing typed yet
			press(button(d, IDialogConstants.CANCEL_LABEL));
		});
		dialog.press(IDialogConstants.FINISH_ID);

		assertEquals(Map.of("alg", "HS256", "cty", "JWT"), signature.getAttributeByShortCode("protectedHeader").getValueEntry()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(Map.of("x5u", "k1"), signature.getAttributeByShortCode("unprotectedHeader").getValueEntry()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Setting the same node a second time must not add its signatures again. The bean still holds
	 * one signature, and updateMdNode writes back a single child node rather than two.
	 */
	@Test
	void jwsLinkerSetAgainReadsTheSignaturesOnce() throws Exception {
		MdNode node = node("com.torrimex.wsdl.jws"); //$NON-NLS-1$
		MdFactoryHelper.createMdNode("com.torrimex.wsdl.jws.signature", node).setName("first"); //$NON-NLS-1$ //$NON-NLS-2$
		JWSLinker linker = new JWSLinker();
		linker.setNode(node);
		linker.getBean();
		linker.setNode(node);
		assertEquals(1, linker.getBean().getSignatures().size());
		linker.updateMdNode();
		assertEquals(1, node.getNode().size());
	}

	/** The table of the group with that text. */
	private static Table table(LauncherDialog dialog, String group) {
		// The predicate casts every table's parent to Group, so each Table in the shell must sit
		// directly inside a Group.
		return find(dialog.getShell(), Table.class, t -> group.equals(((Group) t.getParent()).getText()));
	}

	/** Double-clicks the header's row and renames it in the header dialog. */
	private static void rename(Table headers, String header, String newName) {
		// Finds the row whose first column equals the header; get throws NoSuchElementException if
		// none matches. DefaultSelection is the event a double-click sends. In the dialog, the
		// first combo takes the new name and the default button confirms it.
		TableItem row = Stream.of(headers.getItems()).filter(i -> header.equals(i.getText(0))).findFirst().get();
		headers.setSelection(row);
		Event doubleClick = new Event();
		doubleClick.item = row;
		onHeaderDialog(() -> headers.notifyListeners(SWT.DefaultSelection, doubleClick), d -> {
			find(d.getShell(), Combo.class, c -> true).setText(newName);
			press(d.getShell().getDefaultButton());
		});
	}

	/** Runs the steps on the header dialog that the action opens. */
	private static void onHeaderDialog(Runnable action, Consumer<Dialog> steps) {
		// The watcher is registered before the action runs, since the action is what opens the
		// dialog. It is matched by its simple class name NewHeaderDialog. An error from the steps
		// comes back through the one-slot failure array and is rethrown here as AssertionError, so
		// the test fails on its own thread.
		Throwable[] failure = new Throwable[1];
		when(Dialog.class, d -> "NewHeaderDialog".equals(d.getClass().getSimpleName()), steps, failure); //$NON-NLS-1$
		action.run();
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	/**
	 * The first NTLM field sets the node's name; the others set the user name, password and
	 * domain. The password is stored with the {protected} prefix and shown in plain when the
	 * wizard is reopened.
	 */
	@Test
	void ntlmStoresTheCredentialsWithThePasswordProtected() throws Exception {
		MdNode node = node("com.torrimex.security.ntlm"); //$NON-NLS-1$
		LauncherDialog dialog = open(node);
		textAfter(dialog, com.zenriza.addons.ntlm.wizard.Messages.NTLMWizard_1).setText("Windows"); //$NON-NLS-1$
		textAfter(dialog, com.zenriza.addons.ntlm.wizard.Messages.NTLMWizard_2).setText("alice"); //$NON-NLS-1$
		textAfter(dialog, com.zenriza.addons.ntlm.wizard.Messages.NTLMWizard_3).setText("pa55"); //$NON-NLS-1$
		textAfter(dialog, com.zenriza.addons.ntlm.wizard.Messages.NTLMWizard_4).setText("CORP"); //$NON-NLS-1$
		dialog.press(IDialogConstants.FINISH_ID);

		assertEquals(List.of("Windows", "alice", "pa55", "CORP"), List.of(node.getName(), MdAttributeReader.readAttribute("userName", node), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				MdAttributeReader.readAttribute("password", node), MdAttributeReader.readAttribute("domain", node))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(node.getAttributeValueByShortCode("password").startsWith("{protected}")); //$NON-NLS-1$ //$NON-NLS-2$

		dialog = open(node);
		assertEquals("pa55", textAfter(dialog, com.zenriza.addons.ntlm.wizard.Messages.NTLMWizard_3).getText()); //$NON-NLS-1$
		dialog.press(IDialogConstants.CANCEL_ID);
	}

	/**
	 * The token is saved through the wizard, stored protected, and shown again in plain on reopen.
	 */
	@Test
	void bearerTokenStoresTheTokenProtected() throws Exception {
		MdNode node = node("com.torrimex.security.bearerToken"); //$NON-NLS-1$
		LauncherDialog dialog = open(node);
		textAfter(dialog, com.zenriza.addons.tokenBearer.wizard.Messages.tokenBearerWizardTokenBearer).setText("abc.def"); //$NON-NLS-1$
		dialog.press(IDialogConstants.FINISH_ID);

		assertEquals("abc.def", MdAttributeReader.readAttribute("bearerToken", node)); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(node.getAttributeValueByShortCode("bearerToken").startsWith("{protected}")); //$NON-NLS-1$ //$NON-NLS-2$

		dialog = open(node);
		assertEquals("abc.def", textAfter(dialog, com.zenriza.addons.tokenBearer.wizard.Messages.tokenBearerWizardTokenBearer).getText()); //$NON-NLS-1$
		dialog.press(IDialogConstants.CANCEL_ID);
	}

	/** A node of that type in a security folder, as in a metadata file. */
	static MdNode node(String defType) {
		// A fresh security folder is created for each node, so tests share no metadata.
		return MdFactoryHelper.createMdNode(defType, MdFactoryHelper.createMdNode("com.torrimex.security")); //$NON-NLS-1$
	}

	static LauncherDialog open(MdNode node) throws Exception {
		// Display.getDefault makes the display on this thread before the wizard's shell is built.
		// The wizard is looked up from the node's level with no parameters, and the returned
		// dialog is then driven by pressing its buttons.
		Display.getDefault(); // the UI thread, as the launcher makes it
		return DesignerLauncher.openWizard(MdWizard.retrieveWizard(node.getLevel(), new Util.ParameterWrapper[0]), node, null);
	}

	/** The text field that follows the label of that text. */
	static Text textAfter(LauncherDialog dialog, String label) {
		// This relies on the field being the label's next sibling in its parent's child order.
		// Otherwise the cast or the index fails.
		Label l = find(dialog.getShell(), Label.class, x -> label.equals(x.getText()));
		List<Control> row = List.of(l.getParent().getChildren());
		return (Text) row.get(row.indexOf(l) + 1);
	}
}
