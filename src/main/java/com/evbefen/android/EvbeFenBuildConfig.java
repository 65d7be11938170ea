/*
 * Native library names per module; LicenseActivator reads the LSA list reflectively, and an empty
 * list makes it load none itself.
 */
package com.evbefen.android;

public class EvbeFenBuildConfig {
    EvbeFenBuildConfig() {
    }

    public static final String[] MQEL_LOADED_AT_JV_LIBS = {"iroid-jni"};
    public static final String[] MIRISREG_LOADED_AT_JV_LIBS = {"iroid-jni"};
    public static final String[] LSA_LOADED_AT_JV_LIBS = {
           
    };
}
