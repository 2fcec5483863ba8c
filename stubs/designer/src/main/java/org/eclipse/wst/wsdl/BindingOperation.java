/*
 * Unlike WST's model objects, the input, output and faults here are new wrappers built on each
 * call, so two calls give objects that are not identical.
 */
package org.eclipse.wst.wsdl;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/** Stand-in for Eclipse WST's WSDL model (not served): an operation of a binding, with its input, output and faults. */
public class BindingOperation
{
	private final javax.wsdl.BindingOperation operation;
	private final Definition definition;

	BindingOperation(javax.wsdl.BindingOperation operation, Definition definition)
	{
		this.operation = operation;
		this.definition = definition;
	}

	public String getName()
	{
		return operation.getName();
	}

	public EList<ExtensibilityElement> getEExtensibilityElements()
	{
		return definition.extensions(operation.getExtensibilityElements(), null);
	}

	/** The binding input, or null. */
	public BindingInput getEBindingInput()
	{
		javax.wsdl.Input input = operation.getOperation() == null ? null : operation.getOperation().getInput();
		return operation.getBindingInput() == null ? null
				: new BindingInput(operation.getBindingInput(), input == null ? null : input.getMessage(), definition);
	}

	/** The binding output, or null. */
	public BindingOutput getEBindingOutput()
	{
		javax.wsdl.Output output = operation.getOperation() == null ? null : operation.getOperation().getOutput();
		return operation.getBindingOutput() == null ? null
				: new BindingOutput(operation.getBindingOutput(), output == null ? null : output.getMessage(), definition);
	}

	public EList<BindingFault> getEBindingFaults()
	{
		EList<BindingFault> faults = new BasicEList<>();
		for (Object fault : operation.getBindingFaults().values())
		{
			javax.wsdl.BindingFault bindingFault = (javax.wsdl.BindingFault) fault;
			javax.wsdl.Fault operationFault = operation.getOperation() == null ? null : operation.getOperation().getFault(bindingFault.getName());
			faults.add(new BindingFault(bindingFault, operationFault == null ? null : operationFault.getMessage(), definition));
		}
		return faults;
	}
}
