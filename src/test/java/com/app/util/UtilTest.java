/*
 * Tests three helpers under Robolectric. Logger sends info and error to android.util.Log and drops
 * verbose and warn, but while debugEnabled is set all levels go through XLog.
 * BackgroundHandler.create runs posted work on a thread with the given name. SdkVersion.isAtLeast
 * is compared against the running API level.
 */
package com.app.util;

import static org.junit.Assert.*;

import android.util.Log;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.printer.Printer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @After
    public void tearDown() {
        // debugEnabled is static, so it is reset for the tests that expect Android Log.
        Logger.debugEnabled = false;
    }

    @Test
    public void loggerUsesAndroidLogUnlessDebugEnabled() {
        Throwable cause = new IllegalStateException("x");
        Logger.info("Tag", "hello");
        Logger.error("Tag", "failed", cause);
        Logger.verbose("Tag", "dropped");
        Logger.warn("Tag", "dropped");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tag");
        // Two entries, because the verbose and warn calls were dropped and only info and error
        // reached Android Log.
        assertEquals(2, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("hello", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertSame(cause, logs.get(1).throwable);
    }

    @Test
    public void loggerUsesXLogWhenDebugEnabled() {
        final List<String> printed = new ArrayList<>();
        // The printer records the level and the formatted message, which comes out as "[Tag]", two
        // spaces, then the text.
        XLog.init(new LogConfiguration.Builder().logLevel(LogLevel.ALL).build(), new Printer() {
            @Override
            public void println(int logLevel, String tag, String msg) {
                printed.add(logLevel + " " + msg);
            }
        });
        Logger.debugEnabled = true;

        Logger.verbose("Tag", "v");
        Logger.info("Tag", "i");
        Logger.warn("Tag", "w");

        assertEquals(3, printed.size());
        assertEquals(LogLevel.VERBOSE + " [Tag]  v", printed.get(0));
        assertEquals(LogLevel.INFO + " [Tag]  i", printed.get(1));
        assertEquals(LogLevel.WARN + " [Tag]  w", printed.get(2));
        // While debug is on, nothing also goes to Android Log.
        assertTrue(ShadowLog.getLogsForTag("Tag").isEmpty());
    }

    @Test
    public void backgroundHandlerRunsOnItsOwnThread() throws InterruptedException {
        final String[] threadName = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        BackgroundHandler.create("worker").post(new Runnable() {
            @Override
            public void run() {
                threadName[0] = Thread.currentThread().getName();
                done.countDown();
            }
        });

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("worker", threadName[0]);
    }

    @Test
    public void sdkVersionComparesWithTheRunningApiLevel() {
        // Robolectric runs this test at API level 35, so 35 passes and 36 does not.
        assertTrue(SdkVersion.isAtLeast(35));
        assertFalse(SdkVersion.isAtLeast(36));
    }
}
