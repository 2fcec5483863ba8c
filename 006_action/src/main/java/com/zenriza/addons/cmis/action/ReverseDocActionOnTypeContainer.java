package com.zenriza.addons.cmis.action;

import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.custom.exception.ExecuteException;
import com.torrimex.md.custom.exception.ReverseException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

/**
 * Re-reverses a single type container. The node name must be a CMIS type id, since it is passed to
 * getTypeDefinition.
 */
public class ReverseDocActionOnTypeContainer extends ReverseDocAction {
  @Override
  public void reverse(MdNode node) throws XPathExpressionException, ExecuteException, ReverseException {
    session = ConnectToCMIS.connectToCMIS(node);
    MdNode parent = (MdNode) node.eContainer();
    MdNode typeContainer = reverseTypeContainer(parent, node.getName());
    // reverseTypeContainer attaches the rebuilt container to the parent; it is only merged into node.
    parent.getNode().remove(typeContainer);

    // merge the reversed nodes into the existing ones with the incremental reverser
    Map<MdNode, MdNode> toReverse = new HashMap<>();
    // The rebuilt container replaces the existing node; the merge matches them by name.
    toReverse.put(typeContainer, node);
    IncrementalReverser ir = new IncrementalReverser(node, toReverse, Collections.EMPTY_LIST, false, null, null,
        IncrementalReverser.DefaulteverseMatchingStrategy.ByName, null, true);
    ir.reverse();
  }

}
