/*
 * Protocol exception carrying the AuthParams of a failed authentication, returned unchanged by
 * getParameters and not checked for null.
 */
package auth;

import protocol.AuthParams;
import protocol.ProtocolException;

public class AuthException extends ProtocolException
{
	private final AuthParams parameters;

	public AuthException(String message, AuthParams parameters)
	{
		super(message);
		this.parameters = parameters;
	}

	public AuthParams getParameters()
	{
		return parameters;
	}
}
