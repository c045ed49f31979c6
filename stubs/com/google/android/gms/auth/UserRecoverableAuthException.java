// Stand-in for Play services' UserRecoverableAuthException: Google sign-in is a service that is not
// rebuilt here; GoogleAccountCredential catches this type and UserRecoverableAuthIOException
// hands on its intent, though nothing throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException
{
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent)
	{
		super(message);
		this.intent = intent;
	}

	public Intent getIntent()
	{
		return intent;
	}
}
