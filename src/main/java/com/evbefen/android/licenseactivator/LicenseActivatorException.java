/*
 * Checked exception thrown when an activation, backup or restore is already running.
 */
package com.evbefen.android.licenseactivator;

public class LicenseActivatorException extends Exception {
    public LicenseActivatorException(String message) {
        super(message);
    }
}
