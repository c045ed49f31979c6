// Stand-in for Play services' GoogleSignInOptions: Google sign-in is a service that is not rebuilt
// here, and the local sign-in needs no options, so the builder only keeps the calls compiling.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions
{
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	public static final class Builder
	{
		public Builder(GoogleSignInOptions options)
		{
		}

		public Builder requestScopes(Scope scope, Scope... scopes)
		{
			return this;
		}

		public Builder requestEmail()
		{
			return this;
		}

		public GoogleSignInOptions build()
		{
			return DEFAULT_SIGN_IN;
		}
	}
}
