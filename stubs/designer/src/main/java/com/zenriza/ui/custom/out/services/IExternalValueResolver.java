package com.zenriza.ui.custom.out.services;

/**
 * Stand-in for the host: resolves the values of the metadata that refer to values held outside
 * it (the stand-in's: ${NAME}, an environment variable or system property), inside a secured run.
 */
public interface IExternalValueResolver
{
	/** What runs with the resolved values; its failure is what a failed run reports. */
	interface SecuredRunner
	{
		void run() throws Exception;

		Exception getFailure();
	}

	boolean needResolution(String... values);

	String resolve(String value);

	void executeSecured(SecuredRunner runner) throws Exception;
}
