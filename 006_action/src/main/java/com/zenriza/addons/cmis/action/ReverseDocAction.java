/*
 * Rebuilds the model of a CMIS server's type system and merges it into an existing model tree.
 * reverse lists the repositories reachable with the connection attributes on the node, opens one
 * session per repository into the shared session field, and builds a repository node holding one
 * container per base type: folder, document, secondary and relationship. reverseTypeContainer and
 * reverseDocument call each other recursively to turn each type and its subtypes into document
 * nodes with positioned property children. The rebuilt nodes are then handed to
 * IncrementalReverser, which matches them by name against the existing ones.
 */
package com.zenriza.addons.cmis.action;

import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IExecute;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.custom.exception.ExecuteException;
import com.torrimex.md.custom.exception.ReverseException;
import com.torrimex.md.util.MdFactoryHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Action entry point: run receives the selected node, and subclasses override reverse to rebuild
 * only part of the tree.
 */
public class ReverseDocAction implements IExecute {
  
  private final Logger logger = LogManager.getLogger(this.getClass());

  @Override
  public Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException {
    // The object argument must be an MdNode; configuration and params are not used.
    MdNode node = (MdNode) object;
    try {
      // ExecuteException keeps its own type and any other exception from reversing is wrapped, so
      // callers see a single exception type.
      reverse(node);
    } catch (ExecuteException e) {
      throw e;
    } catch (Exception e) {
      throw new ExecuteException(e);
    }

    // The action yields no value; its effect is the updated model.
    return null;
  }

  /**
   * Session read by reverseTypeContainer and reverseDocument; reverse, or a subclass override,
   * must set it before either is called, and each repository in the loop replaces it.
   */
  Session        session;
  /**
   * Counts of display names already used within the document being built, reset by reverseDocument
   * and read by generateName.
   */
  Map<String, Integer> names = new HashMap<>();

  public void reverse(MdNode node) throws XPathExpressionException, ExecuteException, ReverseException {

    List<MdNode> nodes = new ArrayList<>();

    String url = node.evaluate("ancestor-or-self::*/@cmisUrl");
    String user = node.evaluate("ancestor-or-self::*/@cmisUser");
    String password = node.evaluate("ancestor-or-self::*/@cmisPassword");

    SessionFactory factory = SessionFactoryImpl.newInstance();
    Map<String, String> parameter = new HashMap<String, String>();
    // Same decoding as ConnectToCMIS: only non-empty passwords are decoded, and the stored value
    // is kept on failure.
    if (password != null && !password.isEmpty()) {
      try {
        SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
        semaphoreManager.getIsSemaphore("Incorrect Semaphore");
        String decrypt = semaphoreManager.getStringAsciiInfo(password);
        password = decrypt;
      } catch (Exception e) {
        logger.warn("Error while decrypting password", e);
      }
    }
    
    parameter.put(SessionParameter.USER, user);
    parameter.put(SessionParameter.PASSWORD, password);

    // connection settings
    parameter.put(SessionParameter.ATOMPUB_URL, url);
    parameter.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
    parameter.put(SessionParameter.READ_TIMEOUT, "10000");
    // Listing repositories needs no repository id, so REPOSITORY_ID is not set here; each
    // repository gets its own session below.
    List<Repository> repositories = factory.getRepositories(parameter);
    Map<MdNode, MdNode> toReverse = new HashMap<>();

    for (Repository repo : repositories) {
      // Session for this repository; the recursive type walk reads it from the field.
      session = ConnectToCMIS.connectToCMIS(node, repo.getId());
      // The repository node is only given the selected node as substitute container, not added to
      // it; the merge below places it.
      MdNode repositoryNode = reverseRepository(node);
      repositoryNode.setAttribute("cmisRepositoryId", repo.getId(), false);
      if(repo.getName() == null || repo.getName().isEmpty())//only the name is not mandatory
        repositoryNode.setName(repo.getId());
      else
        repositoryNode.setName(repo.getName());
      nodes.add(repositoryNode);
      // Pairs each rebuilt repository with the existing node that the selected node returns for
      // the same definition type and name.
      toReverse.put(repositoryNode, node.getNodeByName(repositoryNode.getDefType(), repositoryNode.getName()));
    }
    // merge the reversed nodes into the existing ones with the incremental reverser
    IncrementalReverser ir = new IncrementalReverser(node, toReverse, Collections.EMPTY_LIST, false, null, null,
            IncrementalReverser.DefaulteverseMatchingStrategy.ByName, null, true);
    ir.reverse();
  }

  /**
   * Reverse all document types and their child documents types
   * 
   * @param parentNode
   *          : container for the repository node (object node, document node...)
   * @return repository node with all document types
   * @throws XPathExpressionException
   */
  public MdNode reverseRepository(MdNode parentNode) throws XPathExpressionException {

    MdNode repositoryNode = MdFactoryHelper.createMdNode("com.torrimex.cmis.repository");
    repositoryNode.setSubstituteContainer(parentNode);

    // Root types are fixed to the four CMIS base types, each walked with its whole subtype tree.
    MdNode container = reverseTypeContainer(repositoryNode, "cmis:folder");
    repositoryNode.getNode().add(container);

    container = reverseTypeContainer(repositoryNode, "cmis:document");
    repositoryNode.getNode().add(container);

    container = reverseTypeContainer(repositoryNode, "cmis:secondary");
    repositoryNode.getNode().add(container);

    container = reverseTypeContainer(repositoryNode, "cmis:relationship");
    repositoryNode.getNode().add(container);

    return repositoryNode;
  }

  /**
   * Reverse the root document types, and its children
   * 
   * @param parentNode
   *          : container for type container node (repository node, document node...)
   * @param typeId
   *          : root type id to reverse
   * @return document type container with the root document type
   * @throws XPathExpressionException
   */
  public MdNode reverseTypeContainer(MdNode parentNode, String typeId) throws XPathExpressionException {
    // The definition's base type id is passed down, so every subtype is shaped by its base kind.
    ObjectType rootDocumentType = session.getTypeDefinition(typeId);
    MdNode current = reverseDocument(parentNode, rootDocumentType.getId(), rootDocumentType.getBaseTypeId().value());
    // The new node is attached here, so callers receive it already added to parentNode.
    parentNode.getNode().add(current);
    return current;
  }

  /**
   * Reverse a document and all of his child documents types (and so on)
   * 
   * @param parentNode
   *          : document node or document type container node
   * @param documentTypeId
   *          : the given document type to reverse
   * @return The document node given resulting of reverse of documentTypeId parameter
   * @throws XPathExpressionException
   */
  public MdNode reverseDocument(MdNode parentNode, String documentTypeId, String baseTypeId)
      throws XPathExpressionException {

    MdNode documentNode = MdFactoryHelper.createMdNode("com.torrimex.cmis.document");
    documentNode.setSubstituteContainer(parentNode);

    // Reset per document so cmisName suffixes count only within one type; the child types reversed
    // at the end clear it again after this type's properties are already named.
    names.clear();
    ObjectType rootDocumentType = session.getTypeDefinition(documentTypeId);
    Map<String, PropertyDefinition<?>> propertyDefinitions = rootDocumentType.getPropertyDefinitions();
    int position = 0;
    // Positions 0 and 1 are reserved for cmis:name and cmis:objectId, so those two come first when
    // present, whatever order the definitions map yields.
    int namePos = position++;
    int objectIdPos = position++;

    // adding attributes for handling documents files handling
    List<String> internalPropertyNames = new ArrayList<>();
    // File-handling fields exist only on document types.
    if (baseTypeId.equals("cmis:document")) {
      internalPropertyNames.add("Local Folder Path");
      internalPropertyNames.add("Local File Name");
      internalPropertyNames.add("Mime Type");
    }

    // adding attributes for handling torrimex exchange state
    if (baseTypeId.equals("cmis:document") || baseTypeId.equals("cmis:folder")) {
      internalPropertyNames.add("Remote New Name");
      internalPropertyNames.add("Remote Folder Path");
      internalPropertyNames.add("Remote Folder Id");
      internalPropertyNames.add("Remote New Folder Path");
      internalPropertyNames.add("Remote New Folder Id");
      internalPropertyNames.add("Version State");
      internalPropertyNames.add("Operation");
      internalPropertyNames.add("Exchange State");
      internalPropertyNames.add("Exchange Message");
      internalPropertyNames.add("Where Clause");
    }
    for (Object name : internalPropertyNames.toArray()) {
      MdNode iproperty = MdFactoryHelper.createMdNode("com.torrimex.cmis.document.internalProperty");
      iproperty.setName((String) name);
      iproperty.setPosition(BigInteger.valueOf(position++));
      documentNode.getNode().add(iproperty);
    }

    // Property ids already declared on ancestor object nodes are skipped, so they are not repeated
    // on this document.
    List<String> propertyNames = parentNode.evaluateMdStringList("ancestor-or-self::object/property/@name");
    // Add all properties of the type
    for (PropertyDefinition proDef : propertyDefinitions.values()) {
      // all properties of document and folder types, source and target of relationships, custom properties otherwise
      if (!propertyNames.contains(proDef.getId()) && (baseTypeId.equals("cmis:document") || baseTypeId.equals("cmis:folder")
              || (baseTypeId.equals("cmis:relationship") && (proDef.getId().equals("cmis:targetId") || proDef.getId().equals("cmis:sourceId")))
              || (!proDef.getId().startsWith("cmis:") && !proDef.getId().startsWith("alfcmis:")))) {
        // For base types other than document and folder, only ids without the cmis: or alfcmis:
        // prefix pass, plus cmis:sourceId and cmis:targetId on relationships.
        MdNode property;
        // Multi-valued properties get an extra child item node for the list entries; apart from
        // that, both branches set the same attributes.
        if (proDef.getCardinality().toString().equals("MULTI")) {
          property = MdFactoryHelper.createMdNode("com.torrimex.cmis.document.property");// the property for multiple list
          property.setSubstituteContainer(documentNode);
          property.setName(proDef.getId());
          property.setAttribute("cmisPropertyId", proDef.getId(), false);
          // cmisName is the display name made unique within this document by generateName.
          property.setAttribute("cmisName", generateName(proDef.getDisplayName()), false);
          property.setAttribute("type", proDef.getPropertyType().toString().toLowerCase(), false);
          property.setAttribute("cmisUpdatability", proDef.getUpdatability().toString().toUpperCase(), false);
          documentNode.getNode().add(property);

          MdNode propertyItem = MdFactoryHelper.createMdNode("com.torrimex.cmis.document.propertyItem");// the property item for multiple list
          property.getNode().add(propertyItem);
          propertyItem.setName("item");

        } else {
          property = MdFactoryHelper.createMdNode("com.torrimex.cmis.document.property");
          property.setSubstituteContainer(documentNode);
          property.setName(proDef.getId());
          property.setAttribute("cmisPropertyId", proDef.getId(), false);
          property.setAttribute("cmisName", generateName(proDef.getDisplayName()), false);
          property.setAttribute("type", proDef.getPropertyType().toString().toLowerCase(), false);
          property.setAttribute("cmisUpdatability", proDef.getUpdatability().toString().toUpperCase(), false);
          documentNode.getNode().add(property);
        }

        // If the type has no cmis:name or cmis:objectId, that reserved position stays unused;
        // other properties take the next free positions in map iteration order.
        if (proDef.getId().equals("cmis:name")) {
          property.setPosition(BigInteger.valueOf(namePos));
        } else if (proDef.getId().equals("cmis:objectId")) {
          property.setPosition(BigInteger.valueOf(objectIdPos));
        } else {
          property.setPosition(BigInteger.valueOf(position++));
        }
      }
    }

    // The node is named by type id, while cmisName keeps the display name unchanged.
    documentNode.setName(rootDocumentType.getId());
    documentNode.setAttribute("cmisName", rootDocumentType.getDisplayName(), false);
    documentNode.setAttribute("cmisObjectTypeId", rootDocumentType.getId(), false);
    documentNode.setAttribute("cmisQueryName", rootDocumentType.getQueryName(), false);
    // Get children types of the root document type
    ItemIterable<ObjectType> listTypes = rootDocumentType.getChildren();
    Iterator<ObjectType> typeIt = listTypes.iterator();
    // Each subtype becomes a nested document node under this one, and the recursion ends at types
    // with no children.
    while (typeIt.hasNext()) {
      ObjectType type = typeIt.next();
      reverseTypeContainer(documentNode, type.getId()); // reverse each child type under this document node
    }
    return documentNode;
  }

  /**
   * Returns the name unchanged on first use and appends a count afterwards: Title, then Title 2,
   * then Title 3.
   */
  public String generateName(final String currentName) {
    String nameToReturn = currentName;
    if (names.containsKey(nameToReturn)) {
      int nb = names.get(nameToReturn) + 1;
      names.put(nameToReturn, nb);
      nameToReturn = nameToReturn + " " + nb;
    } else
      names.put(nameToReturn, 1);
    return nameToReturn;
  }
}
