package com.zenriza.host;

import com.drarara.xdi.designer.core.services.IEvaluationConfigurationService;

/**
 * Stand-in for the host: its evaluation configuration service. The current configuration is the
 * one the designer launcher was given (-c CONFIGURATION), else none.
 */
public class EvaluationConfigurationService implements IEvaluationConfigurationService
{
	static String current;

	@Override
	public String getCurrentConfigurationName()
	{
		return current;
	}
}
