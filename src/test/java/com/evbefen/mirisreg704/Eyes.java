/*
 * Builds a Robolectric setting in which IrisCapture takes captures from PGM files and IrisReg
 * registers them, and makes the synthetic eye frames the registration tests use. The constructor
 * clears the IrisCapture singleton, plugs a permitted USB device and grants the camera permission.
 * It then opens an IrisCamera and releases IrisReg, so every test starts from an empty gallery.
 * see writes a frame to a new folder, points the iris.camera.frames property at it, runs one
 * enrollment capture to completion and attaches it to IrisReg. templates and enrol build on see,
 * and close undoes the property and the singleton.
 */
package com.evbefen.mirisreg704;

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

import com.evbefen.mqel704.CaptureStatus;
import com.evbefen.mqel704.GemResult;
import com.evbefen.mqel704.IrisCamera;
import com.evbefen.mqel704.IrisCapture;
import com.evbefen.util.DataBuffer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Made-up eyes seen by a USB iris camera, captured through IrisCapture as an app does it, and a
 * fresh IrisReg state (empty gallery, threshold 0.32, de-duplication off).
 */
final class Eyes {
    /** Two people, and the first one seen again with other sensor noise. */
    static final byte[] A = person(1, 10), B = person(2, 10), A2 = person(1, 11);

    /**
     * IrisReg.getInstance returns a shared instance, so reg and set carry over from test to test;
     * the release and settings calls in the constructor are what reset them.
     */
    final IrisReg reg = IrisReg.getInstance();
    final IRegSetting set = reg.getIRegSetting();
    final IrisCapture capture;
    private final File dir;
    /**
     * Numbers the folders frames0, frames1 and so on, so each call to see writes into a folder of
     * its own.
     */
    private int frames;

    Eyes(File dir) throws Exception {
        this.dir = dir;
        Application app = RuntimeEnvironment.getApplication();
        forgetCapture(); // a singleton left by an earlier test is bound to that test's app
        // The licence directory is null and the licence-failure callback does nothing; getInstance
        // builds a new instance only because forgetCapture cleared the field just before.
        capture = IrisCapture.getInstance(app, () -> { }, "customer", "licence", null);
        UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1F63, 0x840F, 0, 0, 0, "EvbeFen",
                "IriEnvoy", "1.0", new UsbConfiguration[0], "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        // The true argument registers the device as already permitted for the app, so setCamera
        // can use it.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Camera 0 must be in Robolectric's camera list before IrisCamera.open(0) can return 0.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        IrisCamera irisCamera = new IrisCamera(app);
        assertEquals(0, irisCamera.open(0));
        assertEquals(GemResult.IDDK_OK, capture.setCamera(irisCamera));
        // Order matters: the settings come after release, so each test starts with threshold 0.32
        // and de-duplication off, whatever release does to them.
        reg.release();
        set.setGenuineThreshold(0.32f);
        set.enableDeduplication(false);
    }

    /**
     * A 128 x 32 frame of both eyes, each a 32 x 16 grid of 2 x 2 blocks of the person's own
     * grey levels, plus per-pixel noise of up to 12 either way.
     */
    static byte[] person(long who, long noise) {
        // Two separate generators. eye depends only on who, so one person always gets the same
        // block levels, and sensor depends only on noise, so person(1, 10) and person(1, 11)
        // differ only in their per-pixel noise.
        Random eye = new Random(who), sensor = new Random(noise);
        // 2 eyes x 32 x 16 blocks = 1024 levels, each in 50..199 because nextInt(150) gives
        // 0..149.
        int[] blocks = new int[2 * 32 * 16];
        for (int i = 0; i < blocks.length; i++)
            blocks[i] = 50 + eye.nextInt(150);
        byte[] px = new byte[128 * 32];
        // Pixel (x, y) reads eye x / 64, block row y / 2 and block column (x % 64) / 2. For
        // example, x = 70, y = 5 reads blocks[512 + 64 + 3] = blocks[579]. Adding nextInt(25) - 12
        // adds -12..12, so values stay in 38..211 and fit an unsigned byte.
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 128; x++)
                px[y * 128 + x] = (byte) (blocks[(x / 64) * 512 + (y / 2) * 32 + (x % 64) / 2] + sensor.nextInt(25) - 12);
        return px;
    }

    /** Captures the frame (one frame, so it is the result) and attaches the capture. */
    void see(byte[] frame) throws Exception {
        File folder = new File(dir, "frames" + frames++);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "001.pgm"))) {
            // Binary PGM header for 128 x 32 pixels with maxval 255, followed by the 4096 raw
            // frame bytes.
            out.write("P5\n128 32\n255\n".getBytes());
            out.write(frame);
        }
        // Must be set before startCapture, because the camera reads its frames from the folder
        // this property names.
        System.setProperty("iris.camera.frames", folder.getPath());
        CountDownLatch done = new CountDownLatch(1);
        // Only a status change to IDDK_COMPLETE releases the latch, so a capture that ends any
        // other way fails the await after 10 seconds.
        capture.setCaptureListener((code, value) -> {
            if (code == IrisCapture.OnCaptureListener.MSG_CAPTURE_STATUS_CHANGED && value == CaptureStatus.IDDK_COMPLETE)
                done.countDown();
            return 0;
        });
        assertEquals(GemResult.IDDK_OK, capture.startCapture(IrisCapture.CAPTURE_FOR_ENROLLMENT_LIVE, ""));
        assertEquals(true, done.await(10, TimeUnit.SECONDS));
        // The capture is stopped before attach. attach returning 0 links IrisReg to this capture's
        // result, which enrollCapture, identify and getResultTemplates then use.
        capture.stopCapture();
        assertEquals(0, reg.attach(capture));
    }

    /** The frame's captured templates: left eye, right eye. */
    DataBuffer[] templates(byte[] frame) throws Exception {
        see(frame);
        DataBuffer left = new DataBuffer(), right = new DataBuffer();
        // The third buffer is null, so no unknown-eye template is requested.
        assertEquals(GemResult.IDDK_OK, reg.getResultTemplates(left, right, null));
        return new DataBuffer[] {left, right};
    }

    /** Enrols the frame's capture under the label and gives back the enrollee's full template. */
    byte[] enrol(String label, byte[] frame) throws Exception {
        see(frame);
        assertEquals(GemResult.IDDK_OK, reg.enrollCapture(label));
        DataBuffer full = new DataBuffer();
        assertEquals(GemResult.IDDK_OK, reg.getEnrolleeTemplate(label, full));
        // The gallery's full template for the label, both eyes, which tests compare against or
        // enrol again.
        return full.getData();
    }

    /**
     * Must run after every test so the next Eyes starts with no running capture, an empty gallery,
     * no frames property and no singleton.
     */
    void close() throws Exception {
        capture.stopCapture();
        reg.release();
        System.clearProperty("iris.camera.frames");
        forgetCapture();
    }

    private static void forgetCapture() throws Exception {
        // sInstance is IrisCapture's private static instance; setting it to null makes the next
        // getInstance build a new one.
        Field single = IrisCapture.class.getDeclaredField("sInstance");
        single.setAccessible(true);
        single.set(null, null);
    }
}
