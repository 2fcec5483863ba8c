/*
 * Keeps the def type, value, value list, value entries and reference in plain fields whose setters
 * send no change notifications, and eGet answers from them by feature id.
 */
package com.torrimex.md.impl.custom;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdPackage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/** Stand-in for the host: implementation of {@link Attribute}. */
public class AttributeImpl extends MinimalEObjectImpl.Container implements Attribute
{
	private String defType;
	private String value;
	private final EList<String> values = new BasicEList<>();
	private final Map<String, String> valueEntry = new LinkedHashMap<>();
	private EObject ref;

	@Override
	protected EClass eStaticClass()
	{
		return MdPackage.eINSTANCE.getAttribute();
	}

	@Override
	public String getDefType()
	{
		return defType;
	}

	@Override
	public void setDefType(String defType)
	{
		this.defType = defType;
	}

	@Override
	public String getValue()
	{
		return value;
	}

	@Override
	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public EList<String> getValues()
	{
		return values;
	}

	@Override
	public Map<String, String> getValueEntry()
	{
		return valueEntry;
	}

	@Override
	public EObject getRef()
	{
		return ref;
	}

	@Override
	public void setRef(EObject ref)
	{
		this.ref = ref;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType)
	{
		switch (featureID)
		{
			case MdPackage.ATTRIBUTE__DEF_TYPE:
				return defType;
			case MdPackage.ATTRIBUTE__VALUE:
				return value;
			case MdPackage.ATTRIBUTE__VALUES:
				return values;
			default:
				return ref;
		}
	}
}
