/*
 * Compares the running device's API level against a minimum, inclusively.
 */
package com.app.util;

import android.os.Build;

public final class SdkVersion {

    public static final boolean isAtLeast(int api_version) {
        return Build.VERSION.SDK_INT >= api_version;
    }
}
