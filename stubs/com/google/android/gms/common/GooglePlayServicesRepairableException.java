/*
 * Stand-in for Google Play services' exception: Play services are there but need an update or
 * to be enabled.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
