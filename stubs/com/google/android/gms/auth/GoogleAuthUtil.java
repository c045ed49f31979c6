// Stand-in for Play services' GoogleAuthUtil: Google sign-in is a service that is not rebuilt here.
// google-api-client-android's GoogleAccountCredential calls getToken for every request and
// clearToken after a 401; the local account's token is fixed.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil
{
	public static String getToken(Context context, String accountName, String scope)
	{
		return "local-token-" + accountName;
	}

	public static void clearToken(Context context, String token)
	{
	}
}
