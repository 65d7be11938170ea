/*
 * Shared fixtures for the capture tests, built on Robolectric shadows. singleton clears
 * IrisCapture's static instance and makes a new one whose licence-failure callback appends to
 * licenceFails. plug registers a USB device with UsbManager, camera opens a RecordingCamera, and
 * connected joins them in the order setCamera needs. ramp and frames write PGM files and point the
 * iris.camera.frames property at their folder. Events collects listener notifications so a test
 * can wait for a capture's end and read what was reported.
 */
package com.evbefen.mqel704;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A plugged-in USB iris camera, PGM frames and a listener that records what the SDK tells. */
final class CaptureRig {
    final Application app = RuntimeEnvironment.getApplication();
    final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    /**
     * Gets one entry per licence-failure callback from the instance made by singleton, so tests
     * can count them.
     */
    final List<String> licenceFails = new ArrayList<>();
    /**
     * The device most recently plugged by connected; null until connected runs.
     */
    UsbDevice device;

    /** The IrisCapture singleton made anew for this test's application. */
    IrisCapture singleton(String licenseDir) throws Exception {
        Field f = IrisCapture.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        // licenseDir may be null, which is what connected passes.
        return IrisCapture.getInstance(app, () -> licenceFails.add("fail"), "customer", "licence", licenseDir);
    }

    UsbDevice plug(String name, int vid, int pid, boolean permitted) {
        // The builder's serial is SN plus the name's hash, while the serial reader answers SN.
        // permitted decides whether UsbManager reports the app as allowed to use the device.
        UsbDevice d = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "EvbeFen", "IriEnvoy", "1.0",
                new UsbConfiguration[0], "SN" + name.hashCode(), false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN";
                    }
                });
        shadowOf(usb).addOrUpdateUsbDevice(d, permitted);
        return d;
    }

    /** An opened camera that records the native side's messages to it. */
    RecordingCamera camera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Front facing. It is registered as camera 0 so that open(0) finds it and returns 0.
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        RecordingCamera cam = new RecordingCamera(app);
        assertEquals(0, cam.open(0));
        return cam;
    }

    /** The singleton connected to a plugged, permitted camera, with a recorded listener. */
    IrisCapture connected(RecordingCamera cam, Events events) throws Exception {
        // Order: a fresh instance first, then the plugged, permitted device and the CAMERA
        // permission, then setCamera, which must return 0. The listener is set last.
        IrisCapture capture = singleton(null);
        device = plug("/dev/bus/usb/001/002", 0x1F63, 0x840F, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, capture.setCamera(cam));
        capture.setCaptureListener(events);
        return capture;
    }

    /** A frame whose pixel at column x is base + step * x. */
    static byte[] ramp(int w, int h, int base, int step) {
        byte[] px = new byte[w * h];
        for (int i = 0; i < px.length; i++)
            px[i] = (byte) (base + step * (i % w));
        return px;
    }

    /** Writes the frames as 001.pgm, 002.pgm ... and makes the folder the camera's. */
    static File frames(File dir, int w, int h, byte[]... frames) throws IOException {
        for (int i = 0; i < frames.length; i++) {
            // Files are numbered from 001 in argument order; the third frame becomes 003.pgm.
            try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%03d.pgm", i + 1)))) {
                out.write(("P5\n" + w + " " + h + "\n255\n").getBytes());
                out.write(frames[i]);
            }
        }
        System.setProperty("iris.camera.frames", dir.getPath());
        return dir;
    }

    static class RecordingCamera extends IrisCamera {
        final List<Integer> means = new ArrayList<>();
        volatile int irOff;

        RecordingCamera(Context context) {
            super(context);
        }

        @Override
        protected int onNativeMsg(int type, ByteBuffer buffer) {
            if (type == 4)
                means.add(buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0));
            if (type == 3)
                irOff++;
            return super.onNativeMsg(type, buffer);
        }
    }

    /** Records onCaptureNotify as "code:value" strings. */
    static class Events implements IrisCapture.OnCaptureListener {
        final List<String> all = new ArrayList<>();

        @Override
        public synchronized int onCaptureNotify(int code, int value) {
            all.add(code + ":" + value);
            notifyAll();
            return 0;
        }

        /** Waits for the capture's last status (complete, abort or timeout) and returns it. */
        synchronized int end() throws InterruptedException {
            // Looks for code 4 with value 3, 5 or 6 and returns that value. wait(100) releases the
            // lock so onCaptureNotify can add events, and after 10 seconds with none the test
            // fails, listing what was seen.
            long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (System.nanoTime() < until) {
                for (String e : all)
                    if (e.equals("4:3") || e.equals("4:5") || e.equals("4:6"))
                        return Integer.parseInt(e.substring(2));
                wait(100);
            }
            throw new AssertionError("no end of capture in " + all);
        }

        /**
         * Values of every event with this code, in arrival order; for example, events 4:1, 2:7,
         * 4:3 give [1, 3]. The colon in the prefix keeps code 4 from matching 40.
         */
        synchronized List<Integer> of(int code) {
            List<Integer> values = new ArrayList<>();
            for (String e : all)
                if (e.startsWith(code + ":"))
                    values.add(Integer.parseInt(e.substring(e.indexOf(':') + 1)));
            return values;
        }
    }
}
