package com.zenriza.addons.xml.wizard;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdFactoryHelper;
import com.zenriza.addons.xml.Messages;
import com.zenriza.addons.xml.XmlStreamReverser;
import com.zenriza.addons.xml.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;

/**
 * Reverses the XSD file (from its root element) or the XML file of the bean into a new tree for
 * the node being edited: a com.torrimex.xml.root node holding the namespace nodes and the top node
 * (of the def type that the subclass gives) with its structure. Namespaces that the tree of the
 * edited node knows keep their prefixes.
 */
public abstract class XmlWizardControler {

	/** What the wizard's file page sets: the XSD path or the XML path, and the XSD's root element. */
	public static class Bean {
		private String xsdPath;
		private String xmlPath;
		private String rootElement;

		public String getXsdPath() {
			return xsdPath;
		}

		public void setXsdPath(String xsdPath) {
			this.xsdPath = xsdPath;
		}

		public String getXmlPath() {
			return xmlPath;
		}

		public void setXmlPath(String xmlPath) {
			this.xmlPath = xmlPath;
		}

		public String getRootElement() {
			return rootElement;
		}

		public void setRootElement(String rootElement) {
			this.rootElement = rootElement;
		}
	}

	private final MdNode node;
	private final Bean bean = new Bean();

	public XmlWizardControler(MdNode node) {
		this.node = node;
	}

	public Bean getBean() {
		return bean;
	}

	/** The node the reverse is for. */
	public MdNode getReversedMd() {
		return node;
	}

	public abstract File getXSDFile() throws Exception;

	public abstract File getXMLFile() throws Exception;

	/** The def type of the reversed top node. */
	protected abstract String getReverseXMLNodeDefType();

	/** The XSD's global element names (filled) and the real root element among them. */
	public String getRootElementNames(List<String> names) throws Exception {
		return XmlUtil.getRootElementName(loadSchema(), names, new HashSet<>());
	}

	private XSDSchema loadSchema() throws Exception {
		ResourceSet resourceSet = new ResourceSetImpl();
		// The default extension maps every file extension to the XSD factory, so a schema loads
		// whatever its name.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(Resource.Factory.Registry.DEFAULT_EXTENSION, new XSDResourceFactoryImpl());
		// A new ResourceSet each time means nothing is cached between loads. Loading with true
		// throws when the file cannot be read.
		return ((XSDResourceImpl) resourceSet.getResource(XmlUtil.getURI(getXSDFile().getPath()), true)).getSchema();
	}

	/** The reversed tree; a file that cannot be read or reversed throws an IllegalStateException. */
	public MdNode createNewMd() {
		MdNode top = node;
		// Climbs to the outermost node, whose namespace nodes supply the known prefixes.
		while (top.getContainer() instanceof MdNode) {
			top = (MdNode) top.getContainer();
		}
		MdNode result = MdFactoryHelper.createMdNode("com.torrimex.xml.root"); //$NON-NLS-1$
		MdNode reversed;
		try {
			if (bean.getXsdPath() != null) {
				XSDSchema schema = loadSchema();
				String rootName = bean.getRootElement() != null ? bean.getRootElement()
						: XmlUtil.getRootElementName(schema, new ArrayList<>(), new HashSet<>());
				XSDElementDeclaration root = null;
				// Picks the first global element with that name; later duplicates are ignored.
				for (XSDElementDeclaration element : schema.getElementDeclarations()) {
					root = root == null && element.getName().equals(rootName) ? element : root;
				}
				if (root == null) {
					throw new IllegalStateException(Messages.XmlWizard_noElement);
				}
				// end() runs in the finally block, so the static prefix map is cleared even when
				// the reverse fails.
				XmlUtil.initNamespace(top);
				try {
					XmlUtil.reverseNameSpace(schema, result);
					// Depth 0 uses the target namespace. A recursive type is expanded once per
					// path, attributes are reversed, and the empty map leaves unresolved types as
					// they are.
					reversed = XmlUtil.reverseConcreteElement(result, root, 0, schema.getTargetNamespace(), new HashMap<>(), 1, true, new HashMap<>());
				} finally {
					XmlUtil.end();
				}
			} else {
				// The stream reverser gets its own prefix map instead of XmlUtil's static one.
				Map<String, String> prefixByURI = new HashMap<>();
				for (MdNode namespace : top.getNodeByCode("com.torrimex.xml.namespace")) { //$NON-NLS-1$
					prefixByURI.put(namespace.getName(), namespace.getAttributeValueByShortCode("prefix")); //$NON-NLS-1$
				}
				try (InputStream in = new FileInputStream(getXMLFile())) {
					reversed = new XmlStreamReverser(prefixByURI).reverse(result, in);
				}
				// The namespace nodes found by the stream reverser are also listed under result,
				// beside the top node.
				result.getNode().addAll(reversed.getNodeByCode("com.torrimex.xml.namespace")); //$NON-NLS-1$
				reversed.setSubstituteContainer(null);
			}
		} catch (IllegalStateException e) {
			// Rethrown unchanged so messages such as XmlWizard_noElement reach the page without
			// wrapping.
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		// the top node and its attributes take the def type given
		for (Attribute a : reversed.getAttribute()) {
			// Keeps the part from the last dot onward: "a.b.name" with def type "x.y" becomes
			// "x.y.name". Every attribute def type must contain a dot.
			a.setDefType(getReverseXMLNodeDefType() + a.getDefType().substring(a.getDefType().lastIndexOf('.')));
		}
		reversed.setDefType(getReverseXMLNodeDefType());
		// The root node takes the name of the top node.
		result.setName(reversed.getName());
		result.getNode().add(reversed);
		return result;
	}
}
