package com.drarara.xdi.base.core.auth;

/**
 * Stand-in for the host: OAuth 2 settings shared by the wizards and the authentication.
 */
public final class OAuth2
{
	/** How the client id and secret are sent to the token endpoint; the label is what a node stores. */
	public enum CredentialMode
	{
		NONE("None"), PARAMETER_CLIENT_ID("Client id as parameter"), PARAMETER_CLIENT_ID_AND_SECRET("Client id and secret as parameters"),
		AUTH_HEADER_CLIENT_ID_AND_SECRET("Client id and secret in the Authorization header");

		private final String label;

		CredentialMode(String label)
		{
			this.label = label;
		}

		public String getLabel()
		{
			return label;
		}

		/** The mode of that label (or constant name); NONE for any other text. */
		public static CredentialMode fromLabel(String label)
		{
			for (CredentialMode mode : values())
			{
				if (mode.label.equals(label) || mode.name().equals(label))
				{
					return mode;
				}
			}
			return NONE;
		}
	}

	private OAuth2()
	{
	}
}
