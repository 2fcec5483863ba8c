/*
 * A local OAuth server is started once for the whole class on a port it picks itself, and each
 * test points a new security node's endpoints at it. Each test opens the node's dialog, fills
 * fields found by their label text, and presses buttons through helpers shared with other test
 * classes. It then finishes or cancels and checks the stored attributes. MdAttributeReader gives
 * the readable value, while getAttributeValueByShortCode gives the stored form, which must start
 * with "{protected}" for tokens and passwords. The OAuth 2 tests also set the local server's port
 * in the preferences before a flow runs.
 */
package com.zenriza.addons;

import static com.zenriza.addons.SecurityWizardsTest.node;
import static com.zenriza.addons.SecurityWizardsTest.open;
import static com.zenriza.addons.SecurityWizardsTest.textAfter;
import static com.zenriza.addons.httprest.XmlWizardActionTest.find;
import static com.zenriza.addons.httprest.XmlWizardActionTest.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdAttributeReader;
import com.zenriza.addons.httprest.Messages;
import com.zenriza.host.DesignerLauncher.LauncherDialog;
import com.zenriza.stubs.oauth.OAuthServer;
import com.zenriza.ui.conf.custom.Activator;
import com.zenriza.ui.conf.custom.preference.ConfPreferencePage;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The OAuth 1 / Basic and OAuth 2 wizards opened on their node, each flow against the provider stand-in. */
class OAuthWizardsTest {

	/**
	 * Both fields are shared by every test, and url carries the port the server actually bound.
	 */
	private static OAuthServer provider;
	private static String url;

	@BeforeAll
	static void startProvider() throws Exception {
		// Port 0 lets the server choose a free port. The client key and secret and the user and
		// password given here are the values the tests type or set later, so they must stay in
		// step.
		provider = new OAuthServer(0, "app", "app-secret", "alice", "pa55"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		provider.start();
		url = "http://127.0.0.1:" + provider.getPort(); //$NON-NLS-1$
	}

	@AfterAll
	static void stopProvider() {
		provider.stop();
	}

	@Test
	void oauth1GetsTheAccessTokenThroughTheThreeStepsAndKeepsTheCallback() throws Exception {
		MdNode node = node("com.torrimex.security.oauth"); //$NON-NLS-1$
		// Only the three endpoints are preset; the consumer key and secret are typed into the
		// dialog further down.
		AttributeUtil.setAttribute("requestTokenURL", url + "/oauth1/request_token", node, node); //$NON-NLS-1$ //$NON-NLS-2$
		AttributeUtil.setAttribute("authorizationURL", url + "/oauth1/authorize", node, node); //$NON-NLS-1$ //$NON-NLS-2$
		AttributeUtil.setAttribute("accessTokenURL", url + "/oauth1/access_token", node, node); //$NON-NLS-1$ //$NON-NLS-2$
		LauncherDialog dialog = open(node);
		textAfter(dialog, Messages.OAuth1Page_71).setText("app"); //$NON-NLS-1$
		textAfter(dialog, Messages.OAuth1Page_72).setText("app-secret"); //$NON-NLS-1$
		Button callback = find(dialog.getShell(), Button.class, b -> Messages.OAuth1Page_61.equals(b.getText()));
		// In SWT, setSelection alone sends no selection event, so the press that follows is what
		// lets the page react to the checked box.
		callback.setSelection(true);
		press(callback);
		// The callback URL field is found as the control right after the checkbox among its
		// parent's children, so it depends on that layout order.
		List<Control> row = List.of(callback.getParent().getChildren());
		((Text) row.get(row.indexOf(callback) + 1)).setText(url + "/back"); //$NON-NLS-1$
		press(find(dialog.getShell(), Button.class, b -> Messages.OAuth1Page_49.equals(b.getText())));
		// The token field is read straight after the press, so the flow must have filled it by the
		// time press returns.
		String token = textAfter(dialog, Messages.OAuth1Page_50).getText();
		dialog.press(IDialogConstants.FINISH_ID);

		// A token is expected to be 32 lowercase hexadecimal characters; the message shows the
		// value read when it is not.
		assertTrue(token.matches("[0-9a-f]{32}"), token); //$NON-NLS-1$
		assertEquals(token, MdAttributeReader.readAttribute("token", node)); //$NON-NLS-1$
		// The readable token equals the shown one, while the stored token secret must be in
		// protected form.
		assertTrue(node.getAttributeValueByShortCode("tokenSecret").startsWith("{protected}")); //$NON-NLS-1$ //$NON-NLS-2$
		// The signature method and access-token method are never set by the test, so these two
		// values are the ones the dialog stores on its own.
		assertEquals(List.of("app", "HMAC-SHA1", "POST", url + "/back"), List.of(MdAttributeReader.readAttribute("consumerKey", node), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				MdAttributeReader.readAttribute("signatureMethod", node), MdAttributeReader.readAttribute("accessTokenHttpMethod", node), //$NON-NLS-1$ //$NON-NLS-2$
				MdAttributeReader.readAttribute("callbackURL", node))); //$NON-NLS-1$
	}

	@Test
	void oauth1SignsTheRequestTokenParameters() throws Exception {
		// Each pass uses a new node, so the GET and POST runs do not share state. The assertion
		// message names the method, so a failure shows which pass broke.
		for (String method : List.of("GET", "POST")) { //$NON-NLS-1$ //$NON-NLS-2$
			MdNode node = node("com.torrimex.security.oauth"); //$NON-NLS-1$
			AttributeUtil.setAttribute("consumerKey", "app", node, node); //$NON-NLS-1$ //$NON-NLS-2$
			AttributeUtil.setAttribute("consumerSecret", "app-secret", node, node); //$NON-NLS-1$ //$NON-NLS-2$
			AttributeUtil.setAttribute("requestTokenURL", url + "/oauth1/request_token", node, node); //$NON-NLS-1$ //$NON-NLS-2$
			AttributeUtil.setAttribute("requestTokenHttpMethod", method, node, node); //$NON-NLS-1$
			// Unlike the other attributes, the request-token parameter is set from a map holding
			// one scope entry.
			AttributeUtil.setAttribute("requestTokenParameter", Map.of("scope", "read"), node, node); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			AttributeUtil.setAttribute("authorizationURL", url + "/oauth1/authorize", node, node); //$NON-NLS-1$ //$NON-NLS-2$
			AttributeUtil.setAttribute("accessTokenURL", url + "/oauth1/access_token", node, node); //$NON-NLS-1$ //$NON-NLS-2$
			LauncherDialog dialog = open(node);
			press(find(dialog.getShell(), Button.class, b -> Messages.OAuth1Page_49.equals(b.getText())));
			String token = textAfter(dialog, Messages.OAuth1Page_50).getText();
			// Cancel closes the dialog without storing; only the shown token is checked.
			dialog.press(IDialogConstants.CANCEL_ID);

			assertTrue(token.matches("[0-9a-f]{32}"), method + ": " + token); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Test
	void basicStoresTheUserAndThePasswordProtected() throws Exception {
		MdNode node = node("com.torrimex.security.basic"); //$NON-NLS-1$
		LauncherDialog dialog = open(node);
		// The first field sets the node's name, as the assertion below checks.
		textAfter(dialog, Messages.BasicAuthenticationPage_3).setText("Api user"); //$NON-NLS-1$
		textAfter(dialog, Messages.BasicAuthenticationPage_4).setText("alice"); //$NON-NLS-1$
		textAfter(dialog, Messages.BasicAuthenticationPage_5).setText("pa55"); //$NON-NLS-1$
		dialog.press(IDialogConstants.FINISH_ID);

		assertEquals(List.of("Api user", "alice", "pa55"), List.of(node.getName(), MdAttributeReader.readAttribute("userName", node), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				MdAttributeReader.readAttribute("password", node))); //$NON-NLS-1$
		assertTrue(node.getAttributeValueByShortCode("password").startsWith("{protected}")); //$NON-NLS-1$ //$NON-NLS-2$

		// Cleared on a second edit, the password is no longer stored.
		dialog = open(node);
		textAfter(dialog, Messages.BasicAuthenticationPage_5).setText(""); //$NON-NLS-1$
		dialog.press(IDialogConstants.FINISH_ID);
		assertEquals(null, MdAttributeReader.readAttribute("password", node)); //$NON-NLS-1$
	}

	@Test
	void authorizationCodeIsCaughtByTheLocalServerAndExchangedForTheToken() throws Exception {
		// The port has to be set in the preferences before the dialog opens, so that the flow's
		// local server listens where the redirection endpoint points.
		int port = localServerPort();
		MdNode node = oauth2("Authorization Code Grant", Map.of("redirectionEndpoint", "http://localhost:" + port + "/callback")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		getTokenAndFinish(node);

		assertTrue(MdAttributeReader.readAttribute("accessToken", node).matches("[0-9a-f]{32}")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(node.getAttributeValueByShortCode("accessToken").startsWith("{protected}")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(MdAttributeReader.readAttribute("refreshToken", node).matches("[0-9a-f]{32}")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("3600", MdAttributeReader.readAttribute("expiresIn", node)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void theLocalServerAnswersTheRedirectAndEndsTheFlow() throws Exception {
		int port = localServerPort();
		// The browser stays on a page that does not redirect; the redirect reaches the local server only.
		MdNode node = oauth2("Authorization Code Grant", Map.of("redirectionEndpoint", "http://localhost:" + port + "/callback", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"authorizationEndpoint", url + "/oauth1/verifier")); //$NON-NLS-1$ //$NON-NLS-2$
		LauncherDialog dialog = open(node);
		Display display = dialog.getShell().getDisplay();
		CompletableFuture<Integer> answer = new CompletableFuture<>();
		// One-element arrays let the lambdas below write the flag and refer to the redirect
		// runnable from inside itself.
		boolean[] stuck = { false };
		Runnable[] redirect = { null };
		redirect[0] = () -> {
			// This polls every 100 ms for the shell titled AuthorizationCodeGrantFlow_0 until its
			// first child, a Text, holds an address with a query.
			Text address = Stream.of(display.getShells()).filter(s -> Messages.AuthorizationCodeGrantFlow_0.equals(s.getText()))
					.map(s -> (Text) s.getChildren()[0]).filter(t -> t.getText().contains("?")).findFirst().orElse(null); //$NON-NLS-1$
			if (address == null) {
				display.timerExec(100, redirect[0]);
				return;
			}
			// The provider's answer to the same query redirects to the local server.
			HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/oauth2/authorize?" + address.getText().split("\\?", 2)[1])) //$NON-NLS-1$ //$NON-NLS-2$
					.timeout(Duration.ofSeconds(5)).build();
			HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build().sendAsync(request, BodyHandlers.ofString())
					.whenComplete((response, error) -> {
						if (error != null) {
							answer.completeExceptionally(error);
						} else {
							// The future ends with the final status code after the redirects, or
							// with the request's error.
							answer.complete(response.statusCode());
						}
					});
		};
		// If the browser shell is still open after 15 seconds, giveUp closes it and records that
		// the flow got stuck.
		Runnable giveUp = () -> Stream.of(display.getShells()).filter(s -> Messages.AuthorizationCodeGrantFlow_0.equals(s.getText())).forEach(s -> {
			stuck[0] = true;
			s.close();
		});
		display.timerExec(100, redirect[0]);
		display.timerExec(15000, giveUp);
		press(find(dialog.getShell(), Button.class, b -> Messages.AuthorizationCodeGrantPage_34.equals(b.getText())));
		// A negative delay cancels the pending giveUp, so it cannot close a shell of a later test.
		display.timerExec(-1, giveUp);
		String token = textAfter(dialog, Messages.AuthorizationCodeGrantPage_36).getText();
		dialog.press(IDialogConstants.CANCEL_ID);

		// The local server's answer must come back as status 203 within 10 seconds.
		assertEquals(203, answer.get(10, TimeUnit.SECONDS));
		assertFalse(stuck[0], "the browser window stayed open"); //$NON-NLS-1$
		assertTrue(token.matches("[0-9a-f]{32}"), token); //$NON-NLS-1$
	}

	@Test
	void getTokenIsEnabledOnceTheClientIdIsTyped() throws Exception {
		// The client id is preset to an empty string, because the helper's attributes override its
		// defaults; so the button must start disabled.
		MdNode node = oauth2("Authorization Code Grant", Map.of("clientId", "", "redirectionEndpoint", url + "/landing")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		LauncherDialog dialog = open(node);
		Button getToken = find(dialog.getShell(), Button.class, b -> Messages.AuthorizationCodeGrantPage_34.equals(b.getText()));
		// Both states are captured before Cancel and asserted after it, so the dialog is closed
		// even when the assertion fails.
		boolean before = getToken.isEnabled();
		textAfter(dialog, Messages.AuthorizationCodeGrantPage_24).setText("app"); //$NON-NLS-1$
		boolean after = getToken.isEnabled();
		dialog.press(IDialogConstants.CANCEL_ID);

		assertEquals(List.of(false, true), List.of(before, after));
	}

	@Test
	void implicitGrantTakesTheTokenFromTheRedirectFragment() throws Exception {
		// The implicit grant redirects to a landing path on the provider, with the token in the
		// URL fragment.
		MdNode node = oauth2("Implicit Grant", Map.of("redirectionEndpoint", url + "/landing")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		getTokenAndFinish(node);

		assertTrue(MdAttributeReader.readAttribute("accessToken", node).matches("[0-9a-f]{32}")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("3600", MdAttributeReader.readAttribute("expiresIn", node)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void resourceOwnerGetsATokenForTheUserAndStoresTheSettings() throws Exception {
		// The user and password must match those the server was started with, and the client
		// credentials are sent as parameters.
		MdNode node = oauth2("Resource Owner Password Credentials Grant", Map.of("username", "alice", "password", "pa55", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"sendClientCredentialsPolicy", "Client id and secret as parameters")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(getTokenAndFinish(node).matches("[0-9a-f]{32}")); //$NON-NLS-1$

		assertEquals("pa55", MdAttributeReader.readAttribute("password", node)); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(node.getAttributeValueByShortCode("password").startsWith("{protected}")); //$NON-NLS-1$ //$NON-NLS-2$
		// The token endpoint's HTTP method is never set, so POST is the value the dialog stores
		// itself.
		assertEquals("POST", MdAttributeReader.readAttribute("tokenEndpointHttpMethod", node)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void clientCredentialsGetATokenWithTheBasicHeader() throws Exception {
		MdNode node = oauth2("Client Credentials Grant", Map.of("sendClientCredentialsPolicy", "Client id and secret in the Authorization header")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(getTokenAndFinish(node).matches("[0-9a-f]{32}")); //$NON-NLS-1$

		assertEquals(List.of("Client Credentials Grant", "Client id and secret in the Authorization header"), List.of( //$NON-NLS-1$ //$NON-NLS-2$
				MdAttributeReader.readAttribute("flowType", node), MdAttributeReader.readAttribute("sendClientCredentialsPolicy", node))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A free port, set as the port of the flow's local server. */
	private static int localServerPort() throws Exception {
		// Port 0 picks a free port. The socket closes when the try ends, leaving the port free for
		// the flow's local server to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			Activator.getDefault().getPreferenceStore().setValue(ConfPreferencePage.LOCAL_HTTP_SERVER_PORT, free.getLocalPort());
			return free.getLocalPort();
		}
	}

	/** An OAuth 2 node of the provider's client and endpoints, as in a metadata file. */
	private static MdNode oauth2(String flowType, Map<String, String> attributes) {
		MdNode node = node("com.torrimex.security.oauth2"); //$NON-NLS-1$
		node.setName("Provider"); //$NON-NLS-1$
		// The base attributes are set first, and the map is applied after them, so a test can
		// override any of them, as clientId is above.
		AttributeUtil.setAttribute("flowType", flowType, node, node); //$NON-NLS-1$
		AttributeUtil.setAttribute("clientId", "app", node, node); //$NON-NLS-1$ //$NON-NLS-2$
		AttributeUtil.setAttribute("clientSecret", "app-secret", node, node); //$NON-NLS-1$ //$NON-NLS-2$
		AttributeUtil.setAttribute("authorizationEndpoint", url + "/oauth2/authorize", node, node); //$NON-NLS-1$ //$NON-NLS-2$
		AttributeUtil.setAttribute("tokenEndpoint", url + "/oauth2/token", node, node); //$NON-NLS-1$ //$NON-NLS-2$
		attributes.forEach((code, value) -> AttributeUtil.setAttribute(code, value, node, node));
		return node;
	}

	/** Presses Get token, then Finish; the token that the page showed (both OAuth 2 pages have these labels). */
	private static String getTokenAndFinish(MdNode node) throws Exception {
		LauncherDialog dialog = open(node);
		// The same two labels are used for every OAuth 2 flow, so one helper serves all of them.
		press(find(dialog.getShell(), Button.class, b -> Messages.AuthorizationCodeGrantPage_34.equals(b.getText())));
		String token = textAfter(dialog, Messages.AuthorizationCodeGrantPage_36).getText();
		dialog.press(IDialogConstants.FINISH_ID);
		return token;
	}
}
