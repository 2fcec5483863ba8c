/*
 * Re-reads a single CMIS type and its subtypes for an existing document node and merges the result
 * into that node, using the session described by the node's ancestors.
 */
package com.zenriza.addons.cmis.action;

import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.custom.exception.ExecuteException;
import com.torrimex.md.custom.exception.ReverseException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

public class ReverseDocActionOnDocument extends ReverseDocAction {

  @Override
  public void reverse(MdNode node) throws XPathExpressionException, ExecuteException, ReverseException {
    session = ConnectToCMIS.connectToCMIS(node);
    // The node's own cmisObjectTypeId names the type to fetch from the server.
    String documentTypeId = node.getAttributeValueByShortCode("cmisObjectTypeId");
    if (documentTypeId == null)
      documentTypeId = node.getName();// fall back to the node name
    MdNode parent = (MdNode) node.eContainer();
    // The base type id is the name of the ancestor object matched by this path; it decides which
    // internal properties and type properties reverseDocument keeps.
    String baseTypeId = node.evaluate("ancestor-or-self::object[exists(../../repository)]/@name");
    // Built against the parent, so the ancestor property lookup matches the one made for the
    // existing node.
    MdNode document = reverseDocument(parent, documentTypeId, baseTypeId);

    // merge the reversed nodes into the existing ones with the incremental reverser
    Map<MdNode, MdNode> toReverse = new HashMap<>();
    toReverse.put(document, node);
    IncrementalReverser ir = new IncrementalReverser(parent, toReverse, Collections.EMPTY_LIST, false, null, null,
        IncrementalReverser.DefaulteverseMatchingStrategy.ByName, null, true);
    ir.reverse();
  }
}
