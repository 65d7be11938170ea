/*
 * Mutable pair of a return code and a message, filled by the native backup or, on failure, by
 * LicenseActivator with an error code and an empty message.
 */
package com.evbefen.android.licenseactivator;

public class BackupResult {
    private int retValue;
    private String message;

    public BackupResult() {
        retValue = 0;
        message = "";
    }

    public BackupResult(int _retValue, String _message) {
        retValue = _retValue;
        message = _message;
    }

    public void setRetValue(int _retValue) {
        retValue = _retValue;
    }

    public void setMessage(String _message) {
        message = _message;
    }

    public int getRetValue() {
        return retValue;
    }

    public String getMessage() {
        return message;
    }
}
