/*
 * Stand-in for the Samsung Health data SDK (see HealthDataStore): the error of a failed connection.
 */
package com.samsung.android.sdk.healthdata;

public class HealthConnectionErrorResult {
}
