package com.torrimex.md;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Stand-in for the host: the EMF package of the metadata model, built at run time. Feature ids
 * follow the order of the constants below.
 */
public final class MdPackage
{
	public static final MdPackage eINSTANCE = new MdPackage();

	public static final int MD_NODE__DEF_TYPE = 0;
	public static final int MD_NODE__NAME = 1;
	public static final int MD_NODE__ID = 2;
	public static final int MD_NODE__POSITION = 3;
	public static final int MD_NODE__ATTRIBUTE = 4;
	public static final int MD_NODE__SUBSTITUTE_CONTAINER = 5;
	public static final int MD_NODE__LEVEL = 6;
	public static final int MD_NODE__NODE = 7;
	public static final int ATTRIBUTE__DEF_TYPE = 0;
	public static final int ATTRIBUTE__VALUE = 1;
	public static final int ATTRIBUTE__VALUES = 2;
	public static final int ATTRIBUTE__REF = 3;
	public static final int DOCUMENT_ROOT__NODE = 0;

	private final EPackage ePackage;
	private final EClass mdNode;
	private final EClass mdRootNode;
	private final EClass attribute;
	private final EClass documentRoot;
	private final EReference mdNodeNode;

	private MdPackage()
	{
		EcoreFactory f = EcoreFactory.eINSTANCE;
		EcorePackage e = EcorePackage.eINSTANCE;
		ePackage = f.createEPackage();
		ePackage.setName("md");
		ePackage.setNsPrefix("md");
		ePackage.setNsURI("http://www.torrimex.com/md");
		mdNode = eClass("MdNode");
		attribute = eClass("Attribute");
		documentRoot = eClass("DocumentRoot");
		mdRootNode = eClass("MdRootNode");
		mdRootNode.getESuperTypes().add(mdNode);
		attr(mdNode, "defType", e.getEString());
		attr(mdNode, "name", e.getEString());
		attr(mdNode, "id", e.getEString());
		attr(mdNode, "position", e.getEBigInteger());
		ref(mdNode, "attribute", attribute, true, true);
		ref(mdNode, "substituteContainer", e.getEObject(), false, false).setTransient(true);
		EReference level = ref(mdNode, "level", e.getEObject(), false, false);
		level.setTransient(true);
		level.setDerived(true);
		level.setVolatile(true);
		level.setChangeable(false);
		mdNodeNode = ref(mdNode, "node", mdNode, true, true);
		attr(attribute, "defType", e.getEString());
		attr(attribute, "value", e.getEString());
		attr(attribute, "values", e.getEString()).setUpperBound(-1);
		ref(attribute, "ref", e.getEObject(), false, false);
		ref(documentRoot, "node", mdNode, true, true);
		EPackage.Registry.INSTANCE.put(ePackage.getNsURI(), ePackage);
	}

	private EClass eClass(String name)
	{
		EClass c = EcoreFactory.eINSTANCE.createEClass();
		c.setName(name);
		ePackage.getEClassifiers().add(c);
		return c;
	}

	private static EAttribute attr(EClass owner, String name, EClassifier type)
	{
		EAttribute a = EcoreFactory.eINSTANCE.createEAttribute();
		a.setName(name);
		a.setEType(type);
		owner.getEStructuralFeatures().add(a);
		return a;
	}

	private static EReference ref(EClass owner, String name, EClass type, boolean containment, boolean many)
	{
		EReference r = EcoreFactory.eINSTANCE.createEReference();
		r.setName(name);
		r.setEType(type);
		r.setContainment(containment);
		r.setUpperBound(many ? -1 : 1);
		owner.getEStructuralFeatures().add(r);
		return r;
	}

	public EClass getMdNode()
	{
		return mdNode;
	}

	/** The containment feature of a node's child nodes. */
	public EReference getMdNode_Node()
	{
		return mdNodeNode;
	}

	public EClass getMdRootNode()
	{
		return mdRootNode;
	}

	public EClass getAttribute()
	{
		return attribute;
	}

	public EClass getDocumentRoot()
	{
		return documentRoot;
	}
}
