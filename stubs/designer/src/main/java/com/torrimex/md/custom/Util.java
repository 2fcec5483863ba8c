package com.torrimex.md.custom;

/**
 * Stand-in for the host: helpers of the metadata framework, reduced to the wrapper of a
 * constructor argument handed to a registered wizard (MdWizard.retrieveWizard).
 */
public final class Util
{
	private Util()
	{
	}

	/** One constructor argument: its declared type and its value. */
	public static class ParameterWrapper
	{
		private final Class<?> type;

		private final Object value;

		public ParameterWrapper(Class<?> type, Object value)
		{
			this.type = type;
			this.value = value;
		}

		public Class<?> getType()
		{
			return type;
		}

		public Object getValue()
		{
			return value;
		}
	}
}
