package com.google.android.gms.common;

/**
 * Stand-in for Google Play services, which no registry here serves: the result a failed
 * connection reports. The stand-in never fails to connect.
 */
public class ConnectionResult {
}
