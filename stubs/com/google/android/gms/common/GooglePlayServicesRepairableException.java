/*
 * Stand-in for Google Play services' exception: Play services are there but need an update or
 * to be enabled. The stand-in client never throws it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
