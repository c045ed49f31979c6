/*
 * Challenge type for HTTP 401 with the WWW-Authenticate header, reading its challenges from the
 * response context's WWW-Authenticate list.
 */
package auth;

import java.util.Collection;

import client.ResponseContext;

public class Unauthorized extends ChallengeType
{
	public static final Unauthorized UNAUTHORIZED = new Unauthorized();

	public Unauthorized()
	{
		super(401, "WWW-Authenticate");
	}

	@Override Collection getChallenges(ResponseContext ctx)
	{
		return ctx.getWwwAuthenticateChallenges();
	}
}
