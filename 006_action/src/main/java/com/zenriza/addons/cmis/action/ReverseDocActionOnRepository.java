/*
 * Rebuilds every type container of one existing repository node and merges the result into it,
 * copying the node's repository id and name so the by-name match pairs the two.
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

public class ReverseDocActionOnRepository extends ReverseDocAction {

  @Override
  public void reverse(MdNode node) throws XPathExpressionException, ExecuteException, ReverseException {
    // The repository id is read from the node's ancestor-or-self chain, which includes the node
    // itself.
    session = ConnectToCMIS.connectToCMIS(node);
    // Built with the repository's container as substitute container, as in the full reverse.
    MdNode repository = reverseRepository((MdNode) node.eContainer());
    repository.setAttribute("cmisRepositoryId", node.getAttributeValueByShortCode("cmisRepositoryId"), false);
    repository.setName(node.getName());

    // merge the reversed nodes into the existing ones with the incremental reverser
    Map<MdNode, MdNode> toReverse = new HashMap<>();
    toReverse.put(repository, node);
    IncrementalReverser ir = new IncrementalReverser(node, toReverse, Collections.EMPTY_LIST, false, null, null,
        IncrementalReverser.DefaulteverseMatchingStrategy.ByName, null, true);
    ir.reverse();
  }
}
