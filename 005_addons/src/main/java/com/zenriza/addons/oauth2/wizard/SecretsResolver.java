/*
 * Resolves secret references in string values through the IExternalValueResolver service obtained
 * at construction. When the service reports that the values need resolution, each one is resolved
 * inside its secured runner, index for index, into a new array. Otherwise the input array itself
 * is returned.
 */
package com.zenriza.addons.oauth2.wizard;

import com.zenriza.ui.custom.out.services.IExternalValueResolver;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.engine.common.exceptions.SecretStatementException;

class SecretsResolver {
	
	IExternalValueResolver resolver;
	
	public SecretsResolver(){
		resolver = E4InjectorHelper.getService(IExternalValueResolver.class);
	}
	
	String[] resolveSecrets(final String...values) throws Exception{
		if (resolver.needResolution(values)){
			final String[] resolvedValues= new String[values.length];
			resolver.executeSecured(new IExternalValueResolver.SecuredRunner() {
				
				@Override
				public void run() throws Exception {
					for (int i=0;i<values.length;i++) {
						resolvedValues[i] = resolver.resolve(values[i]);
					}
				}
				
				@Override
				public Exception getFailure() {
					return new SecretStatementException();
				}

			});
			return resolvedValues;
			
		}
		
		return values;
	}
}
