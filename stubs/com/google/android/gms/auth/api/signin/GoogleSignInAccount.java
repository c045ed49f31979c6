// Stand-in for Play services' GoogleSignInAccount: Google sign-in is a service that is not rebuilt
// here; every sign-in yields this one local account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount
{
	public Account getAccount()
	{
		return new Account("user@localhost", "com.google");
	}
}
