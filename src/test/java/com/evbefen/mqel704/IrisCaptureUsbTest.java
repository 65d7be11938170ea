/*
 * Exercises IrisCapture's USB handling against Robolectric's shadow UsbManager. It covers scanning
 * attached devices, the permission steps that setCamera walks through, and how attach and detach
 * broadcasts reach the IriEnvoyConnectListener, stop a capture and post a notification. Devices
 * are plugged in through the rig. Every listener call is recorded in order in told, so the tests
 * compare whole sequences.
 */
package com.evbefen.mqel704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.evbefen.irienvoy.IriEnvoyConnectListener;
import com.evbefen.mqel704.CaptureRig.Events;
import com.evbefen.mqel704.CaptureRig.RecordingCamera;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IrisCaptureUsbTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final CaptureRig rig = new CaptureRig();
    private final RecordingCamera cam = rig.camera();
    /**
     * A duplicate or missing listener call changes the sequence and fails the comparison.
     */
    private final List<String> told = new ArrayList<>();
    private final IriEnvoyConnectListener listener = new IriEnvoyConnectListener() {
        public void onAttach() { told.add("attach"); }
        public void onDetach() { told.add("detach"); }
        public void onConnect() { told.add("connect"); }
        public void onDisconnect() { told.add("disconnect"); }
        public void onCancel() { told.add("cancel"); }
    };

    @After
    public void tearDown() {
        System.clearProperty("iris.camera.frames");
    }

    /**
     * sendBroadcast only queues delivery on the main looper; idling the looper runs the receivers
     * before the test asserts.
     */
    private void broadcast(Intent intent) {
        rig.app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanDevicesListsSupportedCamerasWithTheirPlace() throws Exception {
        IrisCapture capture = rig.singleton(null);
        rig.plug("/dev/bus/usb/001/007", 0x1F63, 0x840F, false);
        rig.plug("/dev/bus/usb/001/005", 0x046D, 0x0825, false);
        rig.plug("/dev/bus/usb/002/003", 0x8001, 0x018D, false);
        // The list starts with a stale entry, and the result shows that scanDevices replaces the
        // contents rather than appending.
        List<String> found = new ArrayList<>(Arrays.asList("stale"));
        assertEquals(0, capture.scanDevices(found));
        // UsbManager lists them in this order; the unsupported second one is counted too
        assertEquals(Arrays.asList("/dev/bus/usb/002/003", "/dev/bus/usb/001/005", "/dev/bus/usb/001/007"),
                new ArrayList<>(rig.usb.getDeviceList().keySet()));
        // Each entry reads USB:vendor:product:path:place, where place is the device's 1-based
        // position in UsbManager's listing. The unsupported device at 2 leaves a gap between 1 and
        // 3.
        assertEquals(Arrays.asList("USB:8001:018D:/dev/bus/usb/002/003:1", "USB:1F63:840F:/dev/bus/usb/001/007:3"), found);

        // A null list, and an instance made with the constructor rather than getInstance, both
        // return 1, where the singleton's scan returned 0.
        assertEquals(1, capture.scanDevices(null));
        assertEquals(1, new IrisCapture(rig.app).scanDevices(found));
    }

    @Test
    public void setCameraAsksForPermissionsThenConnects() throws Exception {
        IrisCapture capture = rig.singleton(null);
        capture.setIriEnvoyConnectListener(listener);
        // Each setup stage that setCamera reaches gives its own code: no device, then a device
        // without CAMERA permission, then a USB permission request not yet answered.
        assertEquals(234881025, capture.setCamera(cam));
        UsbDevice device = rig.plug("/dev/bus/usb/001/002", 0x1BCF, 0x2CD1, false);
        assertEquals(234881026, capture.setCamera(cam));
        shadowOf(rig.app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(234881027, capture.setCamera(cam));

        // the system answers the monitor's permission request
        PendingIntent answer = PendingIntent.getBroadcast(rig.app, 0, new Intent("com.usb.monitor.USB_PERMISSION")
                .setPackage(rig.app.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // FLAG_NO_CREATE returns the PendingIntent the monitor already made for its request, so
        // answering through it reaches the monitor's receiver. The denial is reported as cancel.
        answer.send(rig.app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow is given the device's permission before the granted answer, which then
        // reports connect.
        shadowOf(rig.usb).addOrUpdateUsbDevice(device, true);
        answer.send(rig.app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("cancel", "connect"), told);

        // With both permissions in place setCamera succeeds and the preview size becomes the
        // camera's resolution; releaseCamera clears it again.
        assertEquals(GemResult.IDDK_OK, capture.setCamera(cam));
        assertEquals(cam.getResolution(), capture.getPreviewSize());
        capture.releaseCamera();
        assertNull(capture.getPreviewSize());
        // a setup that throws is the sensor's open failure
        assertEquals(GemResult.IDDK_SENSOR_OPEN_FAILED, capture.setCamera(null));
    }

    @Test
    public void detachStopsTheCaptureAndTellsTheUser() throws Exception {
        // Sixty dark frames keep the capture running until the detach arrives.
        byte[][] dark = new byte[60][];
        Arrays.fill(dark, CaptureRig.ramp(8, 2, 0, 1));
        CaptureRig.frames(tmp.getRoot(), 8, 2, dark);
        Events events = new Events();
        IrisCapture capture = rig.connected(cam, events);
        capture.setIriEnvoyConnectListener(listener);
        capture.startCapture(IrisCapture.CAPTURE_FOR_VERIFYING, "");

        // An attach only tells the listener. A detach of the same device reports disconnect and
        // detach, aborts the running capture and posts a notification with id 0xFF.
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, rig.device));
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, rig.device));
        assertEquals(Arrays.asList("attach", "disconnect", "detach"), told);
        assertEquals(CaptureStatus.IDDK_ABORT, events.end());
        NotificationManager nm = (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getNotification(0xFF);
        assertEquals("IriEnvoy is disconnected", posted.extras.getString(Notification.EXTRA_TEXT));

        // without its control block a second detach only tells of the detach
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, rig.device));
        assertEquals(Arrays.asList("attach", "disconnect", "detach", "detach"), told);

        // events come once, through the monitor moved to the activity
        capture.updateUSBMonitor(Robolectric.buildActivity(Activity.class).get());
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, rig.device));
        assertEquals(Arrays.asList("attach", "disconnect", "detach", "detach", "attach"), told);

        // a second activity's calls move the monitor once, so it keeps the camera's control block
        Activity second = Robolectric.buildActivity(Activity.class).get();
        IrisCapture.getInstance(second, null, null, null, null);
        assertEquals(GemResult.IDDK_OK, capture.setCamera(cam));
        IrisCapture.getInstance(second, null, null, null, null);
        // Clearing told keeps only the last detach's calls. Disconnect shows up again because the
        // control block set by setCamera is present.
        told.clear();
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, rig.device));
        assertEquals(Arrays.asList("disconnect", "detach"), told);
    }
}
