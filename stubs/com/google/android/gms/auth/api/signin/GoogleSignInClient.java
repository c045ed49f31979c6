// Stand-in for Play services' GoogleSignInClient: Google sign-in is a service that is not rebuilt
// here, so silent sign-in always succeeds with the one local account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient
{
	public Task<GoogleSignInAccount> silentSignIn()
	{
		return Tasks.forResult(new GoogleSignInAccount());
	}

	/** Only needed when silent sign-in fails, which it never does here. */
	public Intent getSignInIntent()
	{
		return new Intent();
	}
}
