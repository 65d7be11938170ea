/*
 * Callback taking a status, an error code and a progress value.
 */
package com.evbefen.android.licenseactivator;

public interface IActivationStatusReporter {
    public void onReportStatus(int status, int errorCode, int progCode);
}
