/*
 * Tests the IriEnvoy driver's UsbLog and UsbNotification. UsbLog writes only while enabled, to one
 * daily file under external storage at evbefen/logs. Each line is prefixed with a time, lines are
 * filtered by the logLevel bit mask, and the file can be cleared. UsbNotification posts every
 * message to the single slot 0xFF on the "evbefen" channel. tearDown restores the static log
 * switch, the log level and the default time zone, all of which the tests change.
 */
package com.evbefen.irienvoy.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    private final File logDir = new File(Environment.getExternalStorageDirectory(), "evbefen/logs");
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        UsbLog.disableLog();
        UsbLog.logLevel = UsbLog.LEVEL_ALL;
        TimeZone.setDefault(zone);
    }

    private String logText() throws Exception {
        File[] files = logDir.listFiles();
        // Exactly one daily file is expected; logText fails if there are none or several.
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void usbLogWritesAndClearsTheDailyFileOnlyWhileEnabled() throws Exception {
        UsbLog.writeToFile("before", UsbLog.LEVEL_DRIVER);
        // While disabled, writing does not even create the log folder.
        assertFalse(logDir.exists());

        UsbLog.enableLog();
        UsbLog.writeToFile("first", UsbLog.LEVEL_DRIVER);
        UsbLog.writeToFile(42, UsbLog.LEVEL_APPLICATION);
        // Each line is "h:m:s:" plus the message; the int 42 is written as its text.
        assertTrue(logText().matches("\\d+:\\d+:\\d+:first\n\\d+:\\d+:\\d+:42\n"));

        UsbLog.clearFile();
        // clearFile empties the file but keeps it in place.
        assertEquals("", logText());

        UsbLog.disableLog();
        UsbLog.writeToFile("after", UsbLog.LEVEL_DRIVER);
        // Once disabled, writes are dropped and the cleared file stays empty.
        assertEquals("", logText());
    }

    @Test
    public void usbLogNamesTheDailyFileByMonthAndTheLineByHourOfDay() throws Exception {
        // a zone in which it is now 18 o'clock, the 12-hour field's 6
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Since 54 ≡ 6 (mod 24), this offset lands the local time on 18. For example, at 10 UTC
        // the offset is 44 % 24 - 12 = 8, so GMT+8 and local 18; at 0 UTC it is 6 - 12 = -6, so
        // GMT-6 and local 18 of the day before.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (54 - utcHour) % 24 - 12)));
        UsbLog.enableLog();
        UsbLog.writeToFile("evening", UsbLog.LEVEL_DRIVER);
        Date now = new Date();

        // The file name uses day, month and year without zero padding, for example
        // Log_5_3_2024.txt.
        assertEquals(new SimpleDateFormat("'Log_'d_M_yyyy'.txt'").format(now), logDir.list()[0]);
        // The line starts with the 24-hour hour, 18, which tells it apart from the 12-hour field's
        // 6.
        assertEquals(new SimpleDateFormat("H").format(now), logText().split(":")[0]);
    }

    @Test
    public void usbLogLevelIsABitMask() throws Exception {
        UsbLog.enableLog();
        // LEVEL_STN is not in the mask, so only the firmware line is written.
        UsbLog.logLevel = UsbLog.LEVEL_DRIVER | UsbLog.LEVEL_FIRMWARE;
        UsbLog.writeToFile("stn", UsbLog.LEVEL_STN);
        UsbLog.writeToFile("firmware", UsbLog.LEVEL_FIRMWARE);
        assertTrue(logText().matches("\\d+:\\d+:\\d+:firmware\n"));
    }

    @Test
    public void notificationsShareOneSlotAndAreCancelledTogether() throws Exception {
        Field instance = UsbNotification.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Resets the singleton so getInstance binds to this test's application.
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager system = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager manager = shadowOf(system);
        UsbNotification notification = UsbNotification.getInstance(context);
        Uri sound = Uri.parse("content://sounds/beep");

        notification.createNotification("plugged");
        notification.createNotification("ring", sound);

        // Both messages go to one slot, so only the later one, "ring", remains.
        assertEquals(1, manager.size());
        Notification posted = manager.getNotification(0xFF);
        assertEquals("ring", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("evbefen", posted.getChannelId());
        assertNotNull(system.getNotificationChannel("evbefen"));

        notification.cancelNofitications();
        // Cancelling removes the shared slot, leaving no notifications.
        assertEquals(0, manager.size());
    }
}
