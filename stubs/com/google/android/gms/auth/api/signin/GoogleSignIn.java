// Stand-in for Play services' GoogleSignIn: Google sign-in is a service that is not rebuilt here,
// so signing in always succeeds with the one local account of GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn
{
	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
	{
		return new GoogleSignInClient();
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
	{
		return Tasks.forResult(new GoogleSignInAccount());
	}
}
