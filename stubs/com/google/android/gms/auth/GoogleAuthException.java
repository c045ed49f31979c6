// Stand-in for Play services' GoogleAuthException: Google sign-in is a service that is not rebuilt
// here; GoogleAccountCredential catches this type, so it must exist, though nothing throws it.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
	public GoogleAuthException(String message)
	{
		super(message);
	}
}
