package com.drarara.xdi.designer.core.services;

/** Stand-in for the host: the service that names the configuration in which values are evaluated. */
public interface IEvaluationConfigurationService
{
	String getCurrentConfigurationName();
}
