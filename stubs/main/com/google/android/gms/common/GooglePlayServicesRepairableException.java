// Stand-in for Play services' GooglePlayServicesRepairableException: only the members this project calls.
package com.google.android.gms.common;

/**
 * Only caught by the project; this host has no Play services that could need a repair, so nothing throws it.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
