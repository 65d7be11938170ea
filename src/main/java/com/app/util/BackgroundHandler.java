/*
 * Gives each Handler its own newly started, named HandlerThread; the private constructor leaves
 * create as the only way to build one.
 */
package com.app.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

public final class BackgroundHandler extends Handler {
    public static final BackgroundHandler create(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();

        return new BackgroundHandler(thread.getLooper());
    }

    private BackgroundHandler(@NonNull Looper looper) {
        super(looper);
    }
}
