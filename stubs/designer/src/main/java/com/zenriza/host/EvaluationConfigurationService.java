package com.zenriza.host;

import com.drarara.xdi.designer.core.services.IEvaluationConfigurationService;

/** Stand-in for the host: the evaluation configuration is the launcher's current one (-c). */
public class EvaluationConfigurationService implements IEvaluationConfigurationService
{
	@Override
	public String getCurrentConfigurationName()
	{
		return DesignerLauncher.currentConfiguration;
	}
}
