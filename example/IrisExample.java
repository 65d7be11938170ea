/*
 * Runs an app that uses the iris SDK from start to end inside a Robolectric test. It first plays
 * the host: it grants permissions, adds a front camera, and plugs in a USB camera without
 * permission. It then activates the licence, connects the camera once the USB permission answer
 * has been delivered, and captures and enrolls two people from synthetic PGM frames. After that it
 * identifies and verifies a third capture, reports the gallery and licence state, and finally
 * unplugs the device. The shared captureEnded latch links capture() and the capture listener:
 * capture() arms a new latch and waits on it, and the listener releases it when the capture status
 * leaves ready or capturing.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.evbefen.android.licenseactivator.BackupResult;
import com.evbefen.android.licenseactivator.LicenseActivator;
import com.evbefen.irienvoy.IriEnvoyConnectListener;
import com.evbefen.mirisreg704.GalleryInfo;
import com.evbefen.mirisreg704.IrisReg;
import com.evbefen.mirisreg704.MatchResult;
import com.evbefen.mqel704.CaptureSetting;
import com.evbefen.mqel704.CaptureStatus;
import com.evbefen.mqel704.GemResult;
import com.evbefen.mqel704.ImageData;
import com.evbefen.mqel704.Indication;
import com.evbefen.mqel704.IrisCamera;
import com.evbefen.mqel704.IrisCapture;
import com.evbefen.util.MutableBoolean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * The start: plays an app that uses the SDK from start to end, with Robolectric as its host.
 * Run with `mvn -B -q -Pexample test`, optionally `-Diris.camera.frames=<folder of PGM frames>`.
 */
@RunWith(RobolectricTestRunner.class)
public class IrisExample {
    /**
     * Assigned anew by capture() before each startCapture, so a countDown from the listener always
     * applies to the current capture and never to an earlier one.
     */
    private CountDownLatch captureEnded;

    @Test
    public void run() throws Exception {
        // The host's part: a user grants the camera and storage, and plugs in a USB iris camera.
        Application app = RuntimeEnvironment.getApplication();
        // Permissions go first, so the licence and capture calls below see the camera and storage
        // already granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers the front-facing CameraInfo under camera id 3 in Robolectric's camera list.
        ShadowCamera.addCameraInfo(3, info);
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The serial passed to the builder, "0001", is the same value the serial reader below
        // returns, so both ways of asking for the serial agree.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1F63, 0x840F, 0, 0, 0,
                "EvbeFen", "IriEnvoy-MK", "1.0", new UsbConfiguration[0], "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        // Added with permission false, so the first setCamera call has to ask the user for
        // permission.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        String licenseDir = app.getFilesDir().getAbsolutePath();

        // The app's part.
        LicenseActivator activator = LicenseActivator.produceActivator();
        // Only the error code is printed and never checked, so the run carries on whatever
        // activation returns.
        activator.requestLicenseServer(app, licenseDir, "licence-key", "user-key");
        System.out.println("licence activation: code 0x" + Integer.toHexString(activator.getActLSErrorCode()));

        IrisCapture capture = IrisCapture.getInstance(app,
                () -> System.out.println("licence-fail callback: the licence is not valid"),
                "customer", "licence", licenseDir);
        System.out.println("SDK " + IrisCapture.getSdkDescription() + " (" + IrisCapture.getSdkVersion() + ")");
        List<String> devices = new ArrayList<>();
        // scanDevices fills the caller's list, which is then printed.
        capture.scanDevices(devices);
        System.out.println("scanDevices: " + devices);

        IrisCamera camera = new IrisCamera(app);
        camera.open(-1);
        camera.setResolution(640, 480);
        // The device has no USB permission yet, so this call starts a permission request instead
        // of connecting.
        System.out.println("setCamera: " + capture.setCamera(camera) + " (USB permission asked)");
        // The system answers the permission request: the user allows the device.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // Looks up the PendingIntent that UsbMonitor.register created (same action, package,
        // request code 0 and FLAG_MUTABLE). Because of FLAG_NO_CREATE, this returns null if
        // register never ran, so the send below depends on that registration.
        PendingIntent answer = PendingIntent.getBroadcast(app, 0,
                new Intent("com.usb.monitor.USB_PERMISSION").setPackage(app.getPackageName()),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        // The extras are merged into the mutable intent; with EXTRA_PERMISSION_GRANTED set to
        // true, UsbMonitor's receiver takes its onConnect branch.
        answer.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Broadcasts are delivered on the main looper, so it has to be idled before the receiver
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Retried now that the permission answer has been delivered.
        System.out.println("setCamera: " + capture.setCamera(camera));
        CaptureSetting setting = capture.getCaptureSetting();
        IrisCamera.Size preview = capture.getPreviewSize();
        System.out.println("preview " + preview.width + "x" + preview.height + ", eye mode "
                + setting.getCurrentEyeMode() + ", frame mode with " + setting.getCaptureMode().getFrameModeParam() + " frames");

        capture.setCaptureListener((code, value) -> {
            if (code == IrisCapture.OnCaptureListener.MSG_CAPTURE_STATUS_CHANGED) {
                System.out.println("  status " + name(CaptureStatus.class, value));
                // IDDK_READY and IDDK_CAPTURING mean the capture is still under way; any other
                // status ends it and releases capture()'s wait.
                if (value != CaptureStatus.IDDK_READY && value != CaptureStatus.IDDK_CAPTURING) {
                    captureEnded.countDown();
                }
            } else if (code == IrisCapture.OnCaptureListener.MSG_INDICATION) {
                System.out.println("  indication " + name(Indication.class, value));
            } else if (code == IrisCapture.OnCaptureListener.MSG_ENROLL_PERCENTAGE) {
                System.out.println("  enrolled " + value + "%");
            } else {
                // Any other message code is printed with the text that GemResult gives its value.
                System.out.println("  message " + code + ": " + new GemResult(value));
            }
            return 0;
        });
        IrisReg reg = IrisReg.getInstance();
        // Attaches the registry to this capture object; the enrollCapture, identify and
        // verifyCapture calls below come after this.
        System.out.println("attach: " + reg.attach(capture));

        File frames = Files.createTempDirectory("iris").toFile();
        // If the iris.example.frames property is set, both of alice's captures read frames from
        // that folder; bob's frames are always generated.
        String given = System.getProperty("iris.example.frames", "");
        // alice is person 1 with no shift; bob is person 2, so his stripe pattern differs from
        // hers.
        capture(capture, given.isEmpty() ? eyes(new File(frames, "alice"), 1, 0) : new File(given), "alice");
        System.out.println("enrollCapture(alice): " + reg.enrollCapture("alice"));
        capture(capture, eyes(new File(frames, "bob"), 2, 0), "bob");
        System.out.println("enrollCapture(bob): " + reg.enrollCapture("bob"));
        // The same person 1 pattern moved by 3 pixels: a nearby but not identical eye for the
        // identify and verify calls below.
        capture(capture, given.isEmpty() ? eyes(new File(frames, "alice-again"), 1, 3) : new File(given), "alice again");

        ArrayList<MatchResult> matches = new ArrayList<>();
        // Fills matches with the gallery entries compared against the last capture.
        System.out.println("identify: " + reg.identify(matches));
        for (MatchResult m : matches) {
            System.out.println("  " + m.getId() + " distance " + m.getDistance() + " score " + m.getTotalScore());
        }
        MutableBoolean matched = new MutableBoolean(false);
        // matched is an out parameter that verifyCapture sets.
        System.out.println("verifyCapture(alice): " + reg.verifyCapture("alice", matched) + ", matched " + matched.value);
        ArrayList<String> ids = new ArrayList<>();
        reg.getAllIDs(ids);
        System.out.println("getAllIDs: " + ids);
        GalleryInfo gallery = new GalleryInfo();
        reg.getGalleryInfo(gallery);
        System.out.println("gallery: " + gallery.countIrisTplSlots() + " of " + gallery.maxIrisTplSlots() + " templates");
        BackupResult backup = activator.backupLicense(app, licenseDir, "licence-key", "user-key");
        System.out.println("backupLicense: code 0x" + Integer.toHexString(backup.getRetValue())
                + ", isActLicense: " + activator.isActLicense(app, "licence-key", "", licenseDir));
        System.out.println("generateFingerprint: " + activator.generateFingerprint());

        // The user unplugs the camera.
        capture.setIriEnvoyConnectListener(new IriEnvoyConnectListener() {
            public void onAttach() { }
            public void onDetach() { System.out.println("camera detached"); }
            public void onConnect() { }
            public void onDisconnect() { System.out.println("camera disconnected"); }
            public void onCancel() { }
        });
        // Removes the device from the shadow first, then broadcasts the detach. If UsbMonitor
        // holds a control block for the device, its receiver closes it and calls onDisconnect
        // before onDetach.
        shadowOf(usbManager).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads notification slot 0xFF, the slot UsbNotification posts to; if nothing was posted
        // there, getNotification returns null and this line throws.
        System.out.println("notification: " + shadowOf(notifications).getNotification(0xFF).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Runs one enrollment capture from the frames in the given folder, then prints the left and
     * right result images.
     */
    private void capture(IrisCapture capture, File frames, String who) throws InterruptedException {
        System.out.println("capture of " + who + " from " + frames);
        // The frame folder is published through this system property before startCapture, so each
        // capture uses its own folder.
        System.setProperty("iris.camera.frames", frames.getPath());
        captureEnded = new CountDownLatch(1);
        System.out.println("  startCapture: " + capture.startCapture(IrisCapture.CAPTURE_FOR_ENROLLMENT_LIVE, ""));
        // The await result is ignored: after 30 seconds without an ending status, the result
        // images are read anyway.
        captureEnded.await(30, TimeUnit.SECONDS);
        ImageData left = new ImageData();
        ImageData right = new ImageData();
        System.out.println("  getResultImages: " + capture.getResultImages(left, right, null));
        System.out.println("  left " + left.getWidth() + "x" + left.getHeight() + " score " + left.getTotalScore()
                + ", right " + right.getWidth() + "x" + right.getHeight() + " score " + right.getTotalScore());
    }

    /** The name of a constant of those classes. */
    private static String name(Class<?> constants, int value) {
        // Returns the name of the first public field, inherited ones included, whose int value
        // equals value, or the number as text if none matches. For example,
        // name(CaptureStatus.class, CaptureStatus.IDDK_READY) gives "IDDK_READY".
        for (Field field : constants.getFields()) {
            try {
                if (field.getInt(null) == value) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                // Wrapped as an unchecked exception so the listener lambda calling name() need not
                // handle it.
                throw new IllegalStateException(e);
            }
        }
        return String.valueOf(value);
    }

    /** Writes five 640x480 frames of two eyes: a person's own stripes, moved by some pixels. */
    private static File eyes(File dir, int person, int shift) throws IOException {
        // The mkdirs result is ignored; an existing folder is reused and its frames are
        // overwritten.
        dir.mkdirs();
        for (int f = 0; f < 5; f++) {
            byte[] pixels = new byte[640 * 480];
            for (int y = 0; y < 480; y++) {
                for (int x = 0; x < 640; x++) {
                    // person mixes x and y differently: for 1, sin((x+shift+2y)/23)·cos(y/31); for
                    // 2, sin((2(x+shift)+y)/23)·cos(2y/31). shift moves the pattern sideways, and
                    // the result always lies in [-1, 1].
                    double stripes = Math.sin(((x + shift) * person + y * (3 - person)) / 23.0) * Math.cos(y * person / 31.0);
                    // 128 + 70·stripes stays within 58..198, and the noise term adds 0..4 that
                    // changes with f. Every pixel therefore fits one unsigned byte; for example,
                    // x=0, y=0, f=0 gives sin(0)·cos(0)=0, so the pixel is 128.
                    pixels[y * 640 + x] = (byte) (128 + 70 * stripes + (x * 7 + y * 13 + f) % 5);
                }
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, "frame" + f + ".pgm"))) {
                // Binary greyscale PGM header: width 640, height 480, maximum value 255, followed
                // by the raw pixels row by row.
                out.write("P5\n640 480\n255\n".getBytes());
                out.write(pixels);
            }
        }
        return dir;
    }
}
