// Stand-in for Google Play services' Scope: an OAuth 2.0 scope that a GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Scope {
}
