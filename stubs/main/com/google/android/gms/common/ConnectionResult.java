// Stand-in for Play services' ConnectionResult: only the members this project calls.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    public static final int SERVICE_INVALID = 9;
}
