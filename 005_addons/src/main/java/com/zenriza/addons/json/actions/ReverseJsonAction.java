package com.zenriza.addons.json.actions;

import com.zenriza.addons.json.JSONReverser;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.exception.ExecuteException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reverses JSON data (a request or response content) into the JSON root node that the caller made
 * for it (com.torrimex.json.rootObject, rootArray or rootValue): object members become child nodes
 * named by their key, the items of an array one "item" child, values get their type (see
 * {@link JSONReverser}). Nodes deeper than the given depth below the root are left out.
 */
public class ReverseJsonAction {

	public static void reverse(MdNode root, int depth, String data, boolean merge) throws ExecuteException {
		reverse(root, depth, data, merge, null);
	}

	/**
	 * With merge, what the root holds already is kept and same-named members are merged into it;
	 * without, the root's children are replaced. The server node is the root of the model that
	 * the content belongs to; the nodes are built from the data alone.
	 */
	public static void reverse(MdNode root, int depth, String data, boolean merge, MdNode server) throws ExecuteException {
		if (!merge) {
			root.getNode().clear();
		}
		try {
			new JSONReverser().reverse(root, new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), "UTF-8"); //$NON-NLS-1$
		} catch (Exception e) {
			throw new ExecuteException(e);
		}
		prune(root, depth);
	}

	private static void prune(MdNode node, int depth) {
		if (depth <= 0) {
			node.getNode().clear();
			return;
		}
		for (MdNode child : node.getNode()) {
			prune(child, depth - 1);
		}
	}
}
