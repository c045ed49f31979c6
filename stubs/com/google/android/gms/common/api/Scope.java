// Stand-in for Play services' Scope: Google sign-in is a service that is not rebuilt here, and the
// local sign-in grants every scope, so the scope's name is not kept.
package com.google.android.gms.common.api;

public final class Scope
{
	public Scope(String scopeUri)
	{
	}
}
