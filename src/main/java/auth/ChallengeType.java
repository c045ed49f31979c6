package auth;

import java.util.Collection;

import client.ResponseContext;

/**
 * A response status that carries authentication challenges, and the header they come in.
 */
public abstract class ChallengeType
{
	private final int status;
	private final String header;

	protected ChallengeType(int status, String header)
	{
		this.status = status;
		this.header = header;
	}

	public int getStatus()
	{
		return status;
	}

	public String getHeader()
	{
		return header;
	}

	abstract Collection getChallenges(ResponseContext ctx);
}
