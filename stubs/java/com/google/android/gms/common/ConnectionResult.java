package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult (com.google.android.gms.common.ConnectionResult):
 * its status code for "available".
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
