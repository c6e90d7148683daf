// Stand-in for Google Play services' Api: names a service API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
