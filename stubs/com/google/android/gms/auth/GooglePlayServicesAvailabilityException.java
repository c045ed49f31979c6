// Stand-in for Play services' GooglePlayServicesAvailabilityException: Play services are not
// rebuilt here; GoogleAccountCredential catches this type, so it must load, though nothing throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException
{
	GooglePlayServicesAvailabilityException(String message, Intent intent)
	{
		super(message, intent);
	}
}
