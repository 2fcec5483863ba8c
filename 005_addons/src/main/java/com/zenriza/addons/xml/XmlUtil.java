package com.zenriza.addons.xml;

import com.torrimex.md.DocumentRoot;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.util.MdFactoryHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDConcreteComponent;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDTerm;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.util.XSDConstants;

/**
 * Reverses XSD components (through the EMF XSD model) into XML metadata nodes: an element
 * declaration into a com.torrimex.xml.element node (namespace; type: the first built-in type of a
 * simple type or simple content; originalType: the name of its type), the attribute uses of its
 * type into attribute nodes, and its content model into sequence, choice and all nodes (minOccurs
 * and maxOccurs when not 1) holding the elements. The namespaces of a schema become namespace
 * nodes (name: the URI; prefix), whose prefixes stay apart from initNamespace to end.
 */
public class XmlUtil {

	/** Reverses a file into a node tree, for {@link XmlUtil#incrementalReverse}. */
	public interface Reverser {
		MdNode reverse(IProgressMonitor monitor) throws Exception;
	}

	/**
	 * Every XML node code is this prefix plus a short name, as in PREFIX + "element".
	 */
	static final String PREFIX = "com.torrimex.xml."; //$NON-NLS-1$

	/** The prefix of each namespace URI, from initNamespace to end. */
	private static final Map<String, String> PREFIX_BY_URI = new HashMap<>();

	private XmlUtil() {
	}

	/** Starts a reverse: the namespaces under root keep their prefixes. */
	public static void initNamespace(MdNode root) {
		// Clears first so that prefixes from an earlier reverse do not carry over. A namespace
		// node without a prefix attribute maps to null, which prefix() treats as having no prefix.
		PREFIX_BY_URI.clear();
		for (MdNode namespace : root.getNodeByCode(PREFIX + "namespace")) { //$NON-NLS-1$
			PREFIX_BY_URI.put(namespace.getName(), namespace.getAttributeValueByShortCode("prefix")); //$NON-NLS-1$
		}
	}

	/** Ends a reverse. */
	public static void end() {
		// The map is static and shared by every reverse. The controller calls this in a finally
		// block, so a failed reverse clears it too.
		PREFIX_BY_URI.clear();
	}

	/** A URL (its scheme has two letters or more) or a file path as a URI. */
	public static URI getURI(String location) {
		return location.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? URI.createURI(location) //$NON-NLS-1$
				: URI.createFileURI(new File(location).getAbsolutePath());
	}

	/**
	 * The prefix of a namespace URI: the one it has, else the suggested one when no other URI has
	 * it, else the first free "nsN"; it is kept for the URI.
	 */
	static String prefix(Map<String, String> prefixByURI, String uri, String suggested) {
		String prefix = prefixByURI.get(uri);
		if (prefix == null) {
			// A null or empty suggestion is never used. A suggestion that another URI already
			// holds is dropped, so two URIs never get the same prefix here.
			prefix = suggested == null || suggested.isEmpty() || prefixByURI.containsValue(suggested) ? null : suggested;
			// Tries ns0, ns1 and so on. With ns0 and ns1 taken and the suggestion taken too, the
			// URI gets ns2. The loop ends because the map is finite.
			for (int i = 0; prefix == null; i++) {
				prefix = prefixByURI.containsValue("ns" + i) ? null : "ns" + i; //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Records the prefix so a later call returns the same one for this URI and no other
			// URI gets it.
			prefixByURI.put(uri, prefix);
		}
		return prefix;
	}

	/** A new namespace node. */
	static MdNode createNamespace(String uri, String prefix) {
		MdNode namespace = MdFactoryHelper.createMdNode(PREFIX + "namespace"); //$NON-NLS-1$
		namespace.setName(uri);
		namespace.setAttribute("prefix", prefix, false); //$NON-NLS-1$
		return namespace;
	}

	/**
	 * Adds to result a namespace node for the target namespace and for each namespace that the
	 * schema declares, but XML Schema's, unless result has it already.
	 */
	public static void reverseNameSpace(XSDSchema schema, MdNode result) {
		// A LinkedHashSet keeps the target namespace first and drops a URI that is declared under
		// several prefixes.
		Set<String> uris = new LinkedHashSet<>();
		if (schema.getTargetNamespace() != null) {
			uris.add(schema.getTargetNamespace());
		}
		uris.addAll(schema.getQNamePrefixToNamespaceMap().values());
		for (String uri : uris) {
			// Skips the XML Schema namespace itself and any URI that result already has, so
			// calling this again adds no duplicates.
			if (!XSDConstants.isSchemaForSchemaNamespace(uri) && result.getNodeByName(PREFIX + "namespace", uri) == null) { //$NON-NLS-1$
				String suggested = null;
				// The last declared prefix for the URI wins. The null key of the default namespace
				// declaration gives no suggestion.
				for (Map.Entry<String, String> declared : schema.getQNamePrefixToNamespaceMap().entrySet()) {
					suggested = uri.equals(declared.getValue()) && declared.getKey() != null ? declared.getKey() : suggested;
				}
				result.getNode().add(createNamespace(uri, prefix(PREFIX_BY_URI, uri, suggested)));
			}
		}
	}

	/**
	 * Fills names with the names of the schema's global elements and returns the real root: the
	 * first global element that no other one holds, else the first; null when there is none.
	 * visited collects the types walked through.
	 */
	public static String getRootElementName(XSDSchema schema, List<String> names, Set<XSDTypeDefinition> visited) {
		// held collects the elements that appear in some global element's content. visited is
		// shared across all the walks, so each type is walked only once and recursive types end.
		Set<XSDElementDeclaration> held = new HashSet<>();
		for (XSDElementDeclaration element : schema.getElementDeclarations()) {
			names.add(element.getName());
			collectElements(element.getTypeDefinition(), held, visited);
		}
		// This second pass runs in declaration order. For global A whose content has B, and global
		// B, held is {B} and A is returned.
		for (XSDElementDeclaration element : schema.getElementDeclarations()) {
			if (!held.contains(element)) {
				return element.getName();
			}
		}
		// Reached when every global element is held by another one, as with two elements that hold
		// each other.
		return names.isEmpty() ? null : names.get(0);
	}

	private static void collectElements(XSDTypeDefinition type, Set<XSDElementDeclaration> held, Set<XSDTypeDefinition> visited) {
		// visited.add is false for a type already walked. Types without a content particle (simple
		// types, empty content) stop here.
		if (type != null && type.getComplexType() != null && visited.add(type)) {
			collectElements(type.getComplexType(), held, visited);
		}
	}

	private static void collectElements(XSDParticle particle, Set<XSDElementDeclaration> held, Set<XSDTypeDefinition> visited) {
		XSDTerm term = particle.getTerm();
		if (term instanceof XSDElementDeclaration) {
			held.add((XSDElementDeclaration) term);
			// Also walks the element's own type, so an element held at any depth counts as held.
			collectElements(((XSDElementDeclaration) term).getTypeDefinition(), held, visited);
		} else if (term instanceof XSDModelGroup) {
			for (XSDParticle child : ((XSDModelGroup) term).getContents()) {
				collectElements(child, held, visited);
			}
		}
	}

	/**
	 * The first built-in type (of the XML Schema namespace) among the type (or its simple content)
	 * and its base types.
	 */
	public static XSDTypeDefinition getFirstXSDTypeDefinition(XSDTypeDefinition type) {
		// A complex type with simple content is judged by its simple type. A null type gives null.
		XSDTypeDefinition first = type != null && type.getSimpleType() != null ? type.getSimpleType() : type;
		while (first != null && !XSDConstants.isSchemaForSchemaNamespace(first.getTargetNamespace()) && first.getBaseType() != null
				&& first.getBaseType() != first) {
			first = first.getBaseType();
		}
		return first;
	}

	/** Sets the node's originalType to the name of the type; an anonymous type sets none. */
	public static void setOriginalType(MdNode node, XSDTypeDefinition type) {
		// An anonymous type has no name and leaves the attribute unset.
		if (type != null && type.getName() != null) {
			node.setAttribute("originalType", type.getName(), false); //$NON-NLS-1$
		}
	}

	/**
	 * Reverses an element declaration into a new element node (the caller adds it), or the content
	 * of a complex type into parent (returned); null for other components. depth is the element's
	 * depth (0: the top element, which takes namespace when its declaration has none); a complex
	 * type is expanded at most maxExpansions times on one path (expansions counts them);
	 * withAttributes reverses attribute uses; a type that the declaration's schema does not resolve
	 * is looked up in the schema of its namespace in schemaPerNamespace.
	 */
	public static MdNode reverseConcreteElement(MdNode parent, XSDConcreteComponent component, int depth, String namespace,
			Map<XSDTypeDefinition, Integer> expansions, int maxExpansions, boolean withAttributes, Map<String, XSDSchema> schemaPerNamespace) {
		// A complex type adds its content straight into parent, with no element node around it.
		if (component instanceof XSDComplexTypeDefinition) {
			reverseType(parent, (XSDTypeDefinition) component, depth, expansions, maxExpansions, withAttributes, schemaPerNamespace);
			return parent;
		}
		if (!(component instanceof XSDElementDeclaration)) {
			return null;
		}
		// A ref particle resolves to the global declaration, so name, namespace and type come from
		// that declaration.
		XSDElementDeclaration declaration = ((XSDElementDeclaration) component).getResolvedElementDeclaration();
		MdNode element = MdFactoryHelper.createMdNode(PREFIX + "element"); //$NON-NLS-1$
		element.setName(declaration.getName());
		// Below the top, a declaration without a target namespace keeps null. Only depth 0 falls
		// back to the given namespace.
		element.setAttribute("namespace", declaration.getTargetNamespace() != null || depth > 0 ? declaration.getTargetNamespace() : namespace, false); //$NON-NLS-1$
		XSDTypeDefinition type = declaration.getTypeDefinition();
		// A type with no container is one the declaring schema left unresolved. It is looked up by
		// namespace and name in schemaPerNamespace. A null map skips the lookup.
		XSDSchema schema = type == null || type.getContainer() != null || schemaPerNamespace == null ? null : schemaPerNamespace.get(type.getTargetNamespace());
		if (schema != null) {
			type = schema.resolveTypeDefinition(type.getTargetNamespace(), type.getName());
		}
		// originalType keeps the declared type name, while "type" holds the built-in one.
		setOriginalType(element, type);
		reverseType(element, type, depth, expansions, maxExpansions, withAttributes, schemaPerNamespace);
		return element;
	}

	private static void reverseType(MdNode node, XSDTypeDefinition type, int depth, Map<XSDTypeDefinition, Integer> expansions, int maxExpansions,
			boolean withAttributes, Map<String, XSDSchema> schemaPerNamespace) {
		if (type == null) {
			return;
		}
		// Simple types and complex types with simple content get the built-in "type".
		if (type.getSimpleType() != null) {
			node.setAttribute("type", getFirstXSDTypeDefinition(type).getName(), false); //$NON-NLS-1$
		}
		// expansions counts how often a type is open on the current path. At maxExpansions the
		// type is not expanded again, which stops recursive types. With 1, an element whose type
		// contains itself yields an inner element node with no content.
		if (!(type instanceof XSDComplexTypeDefinition) || expansions.getOrDefault(type, 0) >= maxExpansions) {
			return;
		}
		// Incremented before descending and decremented at the end, so the count is per path. A
		// type used in two sibling branches is expanded in both.
		expansions.merge(type, 1, Integer::sum);
		if (withAttributes) {
			for (XSDAttributeUse use : ((XSDComplexTypeDefinition) type).getAttributeUses()) {
				MdNode attribute = MdFactoryHelper.createMdNode(PREFIX + "attribute", node); //$NON-NLS-1$
				attribute.setName(use.getAttributeDeclaration().getName());
				attribute.setAttribute("type", getFirstXSDTypeDefinition(use.getAttributeDeclaration().getTypeDefinition()).getName(), false); //$NON-NLS-1$
			}
		}
		if (type.getComplexType() != null) {
			// depth + 1 keeps the child elements off depth 0, so they never take the top element's
			// namespace.
			reverseParticle(node, type.getComplexType(), depth + 1, expansions, maxExpansions, withAttributes, schemaPerNamespace);
		}
		expansions.merge(type, -1, Integer::sum);
	}

	private static void reverseParticle(MdNode parent, XSDParticle particle, int depth, Map<XSDTypeDefinition, Integer> expansions, int maxExpansions,
			boolean withAttributes, Map<String, XSDSchema> schemaPerNamespace) {
		XSDTerm term = particle.getTerm();
		MdNode node;
		if (term instanceof XSDElementDeclaration) {
			// The namespace argument only matters at depth 0, so null is passed here.
			node = reverseConcreteElement(parent, term, depth, null, expansions, maxExpansions, withAttributes, schemaPerNamespace);
		} else if (term instanceof XSDModelGroup) {
			// The compositor literal is sequence, choice or all, which gives codes like
			// com.torrimex.xml.sequence.
			node = MdFactoryHelper.createMdNode(PREFIX + ((XSDModelGroup) term).getCompositor().getLiteral());
			for (XSDParticle child : ((XSDModelGroup) term).getContents()) {
				// A model group keeps the depth of its enclosing element.
				reverseParticle(node, child, depth, expansions, maxExpansions, withAttributes, schemaPerNamespace);
			}
		} else {
			return; // a wildcard
		}
		// Occurrences are recorded only when they differ from the default 1; minOccurs 0 stores
		// "0".
		if (particle.getMinOccurs() != 1) {
			node.setAttribute("minOccurs", String.valueOf(particle.getMinOccurs()), false); //$NON-NLS-1$
		}
		if (particle.getMaxOccurs() != 1) {
			// XSDParticle.UNBOUNDED becomes the literal "unbounded".
			node.setAttribute("maxOccurs", particle.getMaxOccurs() == XSDParticle.UNBOUNDED ? "unbounded" : String.valueOf(particle.getMaxOccurs()), false); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The node is added only after its occurrence attributes are set. A wildcard adds nothing.
		parent.getNode().add(node);
	}

	/**
	 * Runs the reverser in a progress dialog on the shell (in another thread when fork) and merges
	 * a copy of the tree it returns into the document's root node of the same type and name:
	 * attributes and nodes that the reverse no longer has are deleted when told, the excluded
	 * attributes are not updated. A problem is shown on the shell with the path reversed.
	 */
	public static void incrementalReverse(Shell shell, String path, Reverser reverser, DocumentRoot documentRoot, boolean deleteUnexistingAttributes,
			boolean deleteUnexistingNodes, List<String> excludeAttributeToUpdate, boolean fork) {
		// A one-slot array lets the lambda hand the tree back.
		MdNode[] result = new MdNode[1];
		try {
			// The dialog cannot be cancelled. When fork is set, the reverser runs off the UI
			// thread.
			new ProgressMonitorDialog(shell).run(fork, false, monitor -> {
				try {
					result[0] = reverser.reverse(monitor);
				} catch (Exception e) {
					// run only lets InvocationTargetException through, so the reverser's exception
					// is wrapped here and unwrapped in the catch below.
					throw new InvocationTargetException(e);
				} finally {
					// Runs even when the reverse fails.
					monitor.done();
				}
			});
			Map<MdNode, MdNode> reversedMap = new HashMap<>();
			// A null result throws here and is shown in the error dialog like any other failure.
			reversedMap.put(result[0].copy(Integer.MAX_VALUE), null); // the reverser's tree stays whole
			new IncrementalReverser(documentRoot, reversedMap, excludeAttributeToUpdate, deleteUnexistingAttributes, null, null,
					IncrementalReverser.DefaulteverseMatchingStrategy.ByName, null, deleteUnexistingNodes).reverse();
		} catch (Exception e) {
			// Unwraps so the dialog shows the reverser's own message.
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			MessageDialog.openError(shell, Messages.XmlUtil_title, NLS.bind(Messages.XmlUtil_error, path, cause.getMessage()));
		}
	}
}
