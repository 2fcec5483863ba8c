package com.zenriza.host;

import com.drarara.xdi.designer.core.utils.EnvironmentVariableHelper;
import com.zenriza.ui.custom.out.services.IExternalValueResolver;

/**
 * Stand-in for the host: its external value resolver service. A value refers to external values
 * through ${NAME} (an environment variable or system property); a protected value stays protected,
 * for its caller reveals it.
 */
public class ExternalValueResolver implements IExternalValueResolver
{
	@Override
	public boolean needResolution(String... values)
	{
		for (String value : values)
		{
			if (value != null && value.contains("${")) //$NON-NLS-1$
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String resolve(String value)
	{
		return EnvironmentVariableHelper.resolveEnvironmentVariables(value, EnvironmentVariableHelper.Mode.MdModel);
	}

	@Override
	public void executeSecured(SecuredRunner runner) throws Exception
	{
		try
		{
			runner.run();
		}
		catch (Exception e)
		{
			Exception failure = runner.getFailure();
			failure.initCause(e);
			throw failure;
		}
	}
}
