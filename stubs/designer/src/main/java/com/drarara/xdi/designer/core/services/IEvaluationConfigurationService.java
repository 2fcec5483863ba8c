package com.drarara.xdi.designer.core.services;

/**
 * Stand-in for the host: the Designer's service that tells which configuration the metadata is
 * evaluated in (implemented by com.zenriza.host.EvaluationConfigurationService).
 */
public interface IEvaluationConfigurationService
{
	/** The name of the current configuration, or null for none. */
	String getCurrentConfigurationName();
}
