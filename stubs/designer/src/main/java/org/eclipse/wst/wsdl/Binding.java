package org.eclipse.wst.wsdl;

import javax.wsdl.PortType;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/** Stand-in for Eclipse WST's WSDL model (not served): a binding and its operations. */
public class Binding
{
	private final javax.wsdl.Binding binding;
	private final Definition definition;

	Binding(javax.wsdl.Binding binding, Definition definition)
	{
		this.binding = binding;
		this.definition = definition;
	}

	public PortType getEPortType()
	{
		return binding.getPortType();
	}

	public EList<ExtensibilityElement> getEExtensibilityElements()
	{
		return definition.extensions(binding.getExtensibilityElements(), null);
	}

	/**
	 * Each call gives a new list of new wrappers, not WST's live model list.
	 */
	public EList<BindingOperation> getEBindingOperations()
	{
		EList<BindingOperation> operations = new BasicEList<>();
		for (Object operation : binding.getBindingOperations())
		{
			operations.add(new BindingOperation((javax.wsdl.BindingOperation) operation, definition));
		}
		return operations;
	}
}
