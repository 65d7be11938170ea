/*
 * Drives IrisCapture end to end under Robolectric against CaptureRig's recording camera, using
 * frames written to a temporary folder. It checks what reaches the listener, what the camera is
 * told and what the result images hold. Each capture test builds its frames first, then connects
 * the capture to the camera and an Events listener, starts a capture and waits on events.end() for
 * the final status before asserting. The other tests call the settings, preview and command
 * methods on a capture that has no camera.
 */
package com.evbefen.mqel704;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.evbefen.mqel704.CaptureRig.Events;
import com.evbefen.mqel704.CaptureRig.RecordingCamera;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IrisCaptureCaptureTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One rig per test instance: the camera comes from it and the listener is handed to it. Tests
     * that need a second listener make a fresh Events so earlier messages don't mix in.
     */
    private final CaptureRig rig = new CaptureRig();
    private final Events events = new Events();
    private final RecordingCamera cam = rig.camera();
    private IrisCapture capture;

    @After
    public void tearDown() {
        // Stops a capture that a test left running, such as one over 60 dark frames, so its thread
        // does not outlive the test.
        if (capture != null)
            capture.stopCapture();
        // Cleared so that a later test, such as timeoutWithoutGoodFrame, which expects no frames
        // at all, does not find a frames source left by this one.
        System.clearProperty("iris.camera.frames");
    }

    @Test
    public void captureReportsStatusesAndIndications() throws Exception {
        // Seven 8x2 frames whose pixels rise by the step along each row. Start 60 with step 20
        // spans 60 to 200, mean 130; start 5 with step 1 spans 5 to 12, mean 8.5; start 100 with
        // step 0 is flat.
        CaptureRig.frames(tmp.getRoot(), 8, 2, CaptureRig.ramp(8, 2, 5, 1), CaptureRig.ramp(8, 2, 60, 20),
                CaptureRig.ramp(8, 2, 100, 0), CaptureRig.ramp(8, 2, 230, 1), CaptureRig.ramp(8, 2, 90, 10),
                CaptureRig.ramp(8, 2, 1, 11), CaptureRig.ramp(8, 2, 40, 25));
        capture = rig.connected(cam, events);

        // An empty path is accepted. startCapture returns at once while the capture runs on its
        // own thread, so the test waits for the last status through events.end().
        assertEquals(GemResult.IDDK_OK, capture.startCapture(IrisCapture.CAPTURE_FOR_VERIFYING, ""));
        assertEquals(CaptureStatus.IDDK_COMPLETE, events.end());

        // Each status arrives once and in this order; the final COMPLETE is also what end()
        // returned.
        assertEquals(Arrays.asList(CaptureStatus.IDDK_READY, CaptureStatus.IDDK_CAPTURING, CaptureStatus.IDDK_COMPLETE),
                events.of(IrisCapture.OnCaptureListener.MSG_CAPTURE_STATUS_CHANGED));
        // the sixth frame's mean, 39.5, is too dark though the camera is told 40
        assertEquals(Arrays.asList(Indication.CAPTURE_INDICATION_TOO_DARK, Indication.GOOD, Indication.CAPTURE_NO_EYE,
                Indication.CAPTURE_INDICATION_TOO_BRIGHT, Indication.GOOD, Indication.CAPTURE_INDICATION_TOO_DARK,
                Indication.GOOD), events.of(IrisCapture.OnCaptureListener.MSG_INDICATION));
        // The camera records each frame's mean rounded half up, so 8.5 gives 9 and 233.5 gives
        // 234. Read together with the indications above, the flat frame at 100 counts as no eye,
        // means from 125 to 130 are good and 233.5 is too bright.
        assertEquals(Arrays.asList(9, 130, 100, 234, 125, 40, 128), cam.means);
        // After the capture ends, the camera's irOff count is exactly 1.
        assertEquals(1, cam.irOff);
    }

    @Test
    public void resultImagesAreTheBestFramesHalves() throws Exception {
        File dir = tmp.newFolder("out");
        // Three 4x1 frames with standard deviations of about 50.2, 106.5 and 11.2. The best is the
        // second, {10, 20, 200, 250}, and it is split into left and right halves.
        CaptureRig.frames(tmp.newFolder("in"), 4, 1, new byte[] {50, 60, (byte) 150, (byte) 160},
                new byte[] {10, 20, (byte) 200, (byte) 250}, new byte[] {100, 110, 120, (byte) 130});
        capture = rig.connected(cam, events);
        // Identifying with an output path also writes the two halves there, as the file check at
        // the end shows.
        capture.startCapture(IrisCapture.CAPTURE_FOR_IDENTIFYING, dir.getPath());
        assertEquals(CaptureStatus.IDDK_COMPLETE, events.end());

        // The right image's score, checked below, is 100 times the frame's deviation over 127.5,
        // the largest deviation byte values can have. 106.54 / 127.5 is 0.836, which gives 84.
        ImageData left = new ImageData(), right = new ImageData();
        // A null third image skips the whole-frame result without failing the call.
        assertEquals(GemResult.IDDK_OK, capture.getResultImages(left, right, null));
        assertArrayEquals(new byte[] {10, 20}, left.getData());
        assertArrayEquals(new byte[] {(byte) 200, (byte) 250}, right.getData());
        // Each half keeps the frame's height, 1, and takes half its width, 2.
        assertEquals(2, right.getWidth());
        assertEquals(1, right.getHeight());
        assertEquals(ImageFormat.IDDK_IFORMAT_MONO_RAW, right.getFormat());
        // the left side's failure stays when the next image is filled
        assertEquals(GemResult.IDDK_IMAGE_FORMAT_NOT_SUPPORTED, capture.getResultImages(
                new ImageData(ImageKind.IDDK_IKIND_K2, ImageFormat.IDDK_IFORMAT_MONO_JPEG, 0, 0, null), new ImageData(), null));
        // standard deviation 106.5 of 127.5
        assertEquals(84, right.getTotalScore());
        // File.list gives no fixed order, so the names are sorted before comparing.
        assertEquals(Arrays.asList("left.pgm", "right.pgm"), Arrays.asList(dir.list()).stream().sorted().toList());
    }

    @Test
    public void previewLayoutAndSize() throws Exception {
        // With a connected camera, the preview size is the camera's resolution and flipping can be
        // switched on.
        capture = rig.connected(cam, events);
        assertEquals(cam.getResolution(), capture.getPreviewSize());
        assertEquals(GemResult.IDDK_OK, capture.setFlipImages(true));
        // Robolectric's SurfaceView holder has no Surface, which attaching a camera needs
        capture = new IrisCapture(rig.app);
        FrameLayout layout = new FrameLayout(rig.app);
        assertEquals(GemResult.IDDK_OK, capture.setPreviewLayout(layout));
        // Setting a layout adds two child views to it. setAutoViewVisibility then sets the
        // visibility of mRealPreviewView.
        assertEquals(2, layout.getChildCount());
        assertNotNull(capture.getPreviewSurfaceHolder());
        capture.setAutoViewVisibility(View.INVISIBLE);
        assertEquals(View.INVISIBLE, capture.mRealPreviewView.getVisibility());
        // A null layout is accepted as well.
        assertEquals(GemResult.IDDK_OK, capture.setPreviewLayout(null));
    }

    @Test
    public void captureSettings() {
        capture = new IrisCapture(rig.app);
        CaptureSetting setting = capture.getCaptureSetting();
        CaptureSetting.CaptureMode mode = setting.getCaptureMode();
        // A new capture starts in frame mode with 3 frames. Each setter switches currentMode and
        // keeps its own parameter, so the time value set here survives the return to frame mode.
        assertEquals(mode.FRAME_MODE, mode.currentMode());
        assertEquals(3, mode.getFrameModeParam());
        assertEquals(GemResult.IDDK_OK, mode.setTimeMode(1500));
        assertEquals(mode.TIME_MODE, mode.currentMode());
        assertEquals(1500, mode.getTimeModeParam());
        assertEquals(GemResult.IDDK_OK, mode.setFrameMode(5));
        assertEquals(5, mode.getFrameModeParam());
        assertEquals(mode.FRAME_MODE, mode.currentMode());

        assertArrayEquals(new CaptureSetting.EYE_MODE[] {CaptureSetting.EYE_MODE.EM_MONO_EYE,
                CaptureSetting.EYE_MODE.EM_DUAL_EYES}, setting.getSupportedEyeModes());
        // Mono is listed before dual, and dual is the default.
        assertEquals(CaptureSetting.EYE_MODE.EM_DUAL_EYES, setting.getCurrentEyeMode());
        assertEquals(GemResult.IDDK_OK, setting.setEyeMode(CaptureSetting.EYE_MODE.EM_MONO_EYE));
        assertEquals(CaptureSetting.EYE_MODE.EM_MONO_EYE, setting.getCurrentEyeMode());
        // setBinocular changes the same setting object fetched earlier, so reading the eye mode
        // from it gives dual again.
        assertEquals(GemResult.IDDK_OK, capture.setBinocular(true));
        assertEquals(CaptureSetting.EYE_MODE.EM_DUAL_EYES, setting.getCurrentEyeMode());
        // Both times are accepted here; the next test shows that a first value of 0 is refused.
        assertEquals(GemResult.IDDK_OK, setting.setTimeout(2000, 3000));
    }

    @Test
    public void invalidSettingsAreRefusedAndChangeNothing() throws Exception {
        capture = new IrisCapture(rig.app);
        CaptureSetting setting = capture.getCaptureSetting();
        CaptureSetting.CaptureMode mode = setting.getCaptureMode();
        // Refused setters return INVALID_PARAM and keep the earlier values: frame mode, 3 frames
        // and the default time of 10000.
        assertEquals(GemResult.IDDK_INVALID_PARAM, mode.setTimeMode(0));
        assertEquals(GemResult.IDDK_INVALID_PARAM, mode.setFrameMode(-2));
        assertEquals(mode.FRAME_MODE, mode.currentMode());
        assertEquals(3, mode.getFrameModeParam());
        assertEquals(10000, mode.getTimeModeParam());
        assertEquals(GemResult.IDDK_INVALID_PARAM, setting.setTimeout(0, 100));

        // A direct little-endian buffer holding the int 2. The same buffer is reused below and
        // rewritten to 3.
        ByteBuffer two = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 2);
        // Command 20 refuses the value 2, while command 99 is not known at all, so the two codes
        // differ.
        assertEquals(GemResult.IDDK_INVALID_PARAM, capture.doCommand(20, two));
        assertEquals(GemResult.IDDK_NOT_SUPPORTED, capture.doCommand(99, two));
        // The native context is private, so it is read by reflection and wrapped in a
        // NativeHelperImpl to send commands straight through doJniCommand.
        Field handle = IrisCapture.class.getDeclaredField("mJniContext");
        handle.setAccessible(true);
        NativeHelperImpl helper = new NativeHelperImpl(handle.getLong(capture));
        two.putInt(0, 3);
        assertEquals(GemResult.IDDK_INVALID_PARAM, helper.doJniCommand(3, two));
        // The eye mode is read after the refused command to show that nothing changed.
        assertEquals(CaptureSetting.EYE_MODE.EM_DUAL_EYES, setting.getCurrentEyeMode());
        assertEquals(GemResult.IDDK_NOT_SUPPORTED, helper.doJniCommand(6, two));
        // no camera: no preview size
        assertNull(capture.getPreviewSize());
    }

    @Test
    public void startRefusals() throws Exception {
        CaptureRig.frames(tmp.getRoot(), 8, 2, CaptureRig.ramp(8, 2, 60, 20));
        Events first = new Events();
        capture = rig.connected(cam, first);
        capture.startCapture(IrisCapture.CAPTURE_FOR_VERIFYING, "");
        assertEquals(CaptureStatus.IDDK_COMPLETE, first.end());
        // A new listener after the first capture, so the final check sees only what the refused
        // starts send.
        capture.setCaptureListener(events);
        // Mode 2 is refused with INVALID_PARAM.
        assertEquals(GemResult.IDDK_INVALID_PARAM, capture.startCapture(2, ""));
        cam.close();
        // IrisCamera.startPreview's own code for a closed camera; the last result stays
        assertEquals(4, capture.startCapture(IrisCapture.CAPTURE_FOR_VERIFYING, ""));
        // The completed capture's result is still there after the failed start.
        assertEquals(GemResult.IDDK_OK, capture.getResultImages(new ImageData(), null, null));
        capture.releaseCamera();
        // Once the camera is released, starting reports that the sensor is not open.
        assertEquals(GemResult.IDDK_SENSOR_NOT_OPEN, capture.startCapture(IrisCapture.CAPTURE_FOR_VERIFYING, ""));
        // None of the refused starts sent any message to the listener.
        assertTrue(events.all.isEmpty());
    }

    @Test
    public void busyThenAbortedByStopCapture() throws Exception {
        // Sixty frames spanning 0 to 7, mean 3.5, all too dark. No good frame comes, so the
        // capture is still running when the second start arrives.
        byte[][] dark = new byte[60][];
        Arrays.fill(dark, CaptureRig.ramp(8, 2, 0, 1));
        CaptureRig.frames(tmp.getRoot(), 8, 2, dark);
        capture = rig.connected(cam, events);
        assertEquals(GemResult.IDDK_OK, capture.startCapture(IrisCapture.CAPTURE_FOR_VERIFYING, ""));
        assertEquals(GemResult.IDDK_CAPTURE_BUSY, capture.startCapture(IrisCapture.CAPTURE_FOR_VERIFYING, ""));
        // the capture thread keeps its own camera when the native one is dropped
        capture.releaseCamera();
        // stopCapture ends the capture with ABORT, switches the IR off once and leaves frames
        // unread.
        assertEquals(GemResult.IDDK_OK, capture.stopCapture());
        assertEquals(CaptureStatus.IDDK_ABORT, events.end());
        assertEquals(1, cam.irOff);
        assertTrue(cam.means.size() < 60);
        // An aborted capture leaves no result.
        assertEquals(GemResult.IDDK_NO_CAPTURE, capture.getResultImages(new ImageData(), null, null));
    }

    @Test
    public void timeoutWithoutGoodFrame() throws Exception {
        capture = rig.connected(cam, events);
        // no frames folder: the frames run out at once
        assertEquals(GemResult.IDDK_OK, capture.startCapture(IrisCapture.CAPTURE_FOR_VERIFYING, ""));
        assertEquals(CaptureStatus.IDDK_TIMEOUT, events.end());
        assertTrue(events.of(IrisCapture.OnCaptureListener.MSG_INDICATION).isEmpty());

        // Thirty frames spanning 240 to 247, mean 243.5, all too bright.
        byte[][] bright = new byte[30][];
        Arrays.fill(bright, CaptureRig.ramp(8, 2, 240, 1));
        CaptureRig.frames(tmp.getRoot(), 8, 2, bright);
        Events second = new Events();
        capture.setCaptureListener(second);
        // A 100 ms timeout ends the capture before all 30 frames are judged, so fewer than 30
        // indications arrive.
        capture.getCaptureSetting().setTimeout(100, 100);
        capture.startCapture(IrisCapture.CAPTURE_FOR_VERIFYING, "");
        assertEquals(CaptureStatus.IDDK_TIMEOUT, second.end());
        assertTrue(second.of(IrisCapture.OnCaptureListener.MSG_INDICATION).size() < 30);
        // The null left image is skipped, and the right side has no result to fill.
        assertEquals(GemResult.IDDK_NO_CAPTURE, capture.getResultImages(null, new ImageData(), null));
    }

    @Test
    public void unreadableFrameIsAnError() throws Exception {
        byte[] good = CaptureRig.ramp(8, 2, 60, 20);
        File dir = CaptureRig.frames(tmp.getRoot(), 8, 2, good, good, good, good);
        // One of the four files is rewritten with a header for 8x2, that is sixteen bytes of
        // pixels, but only three data bytes follow it.
        Files.write(new File(dir, "002.pgm").toPath(), "P5\n8 2\n255\n123".getBytes());
        capture = rig.connected(cam, events);
        capture.startCapture(IrisCapture.CAPTURE_FOR_VERIFYING, "");
        assertEquals(CaptureStatus.IDDK_COMPLETE, events.end());
        // The short frame is reported once as an error and skipped. The capture still completes,
        // and only the three readable frames get indications.
        assertEquals(Arrays.asList(GemResult.IDDK_SENSOR_UNSUPPORTED_IMAGE_FORMAT),
                events.of(IrisCapture.OnCaptureListener.MSG_ERROR));
        assertEquals(3, events.of(IrisCapture.OnCaptureListener.MSG_INDICATION).size());
    }

    @Test
    public void monoResultIsTheWholeFrameFlipped() throws Exception {
        CaptureRig.frames(tmp.getRoot(), 4, 1, new byte[] {10, 20, (byte) 200, (byte) 250});
        capture = rig.connected(cam, events);
        // In mono mode with flipping, the result is the whole frame reversed end to end, and no
        // left or right halves exist.
        capture.setBinocular(false);
        capture.setFlipImages(true);
        capture.startCapture(IrisCapture.CAPTURE_FOR_VERIFYING, "");
        assertEquals(CaptureStatus.IDDK_COMPLETE, events.end());

        assertEquals(GemResult.IDDK_NO_CAPTURE, capture.getResultImages(new ImageData(), new ImageData(), null));
        // a failed side is not hidden by a filled image after it
        assertEquals(GemResult.IDDK_NO_CAPTURE, capture.getResultImages(new ImageData(), null, new ImageData()));
        ImageData whole = new ImageData();
        assertEquals(GemResult.IDDK_OK, capture.getResultImages(null, null, whole));
        assertArrayEquals(new byte[] {(byte) 250, (byte) 200, 20, 10}, whole.getData());
        // A JPEG request for the whole image is refused, just as the JPEG left image is refused in
        // the halves test.
        ImageData jpeg = new ImageData(ImageKind.IDDK_IKIND_K2, ImageFormat.IDDK_IFORMAT_MONO_JPEG, 0, 0, null);
        assertEquals(GemResult.IDDK_IMAGE_FORMAT_NOT_SUPPORTED, capture.getResultImages(null, null, jpeg));
    }

    @Test
    public void modesEndTheCapture() throws Exception {
        byte[][] good = new byte[10][];
        Arrays.fill(good, CaptureRig.ramp(8, 2, 60, 20));
        CaptureRig.frames(tmp.getRoot(), 8, 2, good);
        capture = rig.connected(cam, events);
        CaptureSetting.CaptureMode mode = capture.getCaptureSetting().getCaptureMode();
        // In frame mode 2, each good frame of an enrollment capture adds 100 / 2 = 50 percent, and
        // the capture completes after the second frame.
        mode.setFrameMode(2);
        capture.startCapture(IrisCapture.CAPTURE_FOR_ENROLLMENT_LIVE, "");
        assertEquals(CaptureStatus.IDDK_COMPLETE, events.end());
        assertEquals(Arrays.asList(50, 100), events.of(IrisCapture.OnCaptureListener.MSG_ENROLL_PERCENTAGE));

        Events timed = new Events();
        capture.setCaptureListener(timed);
        // A 200 ms time mode ends the identifying capture before all ten frames are used.
        // Identifying sends no enroll percentages.
        mode.setTimeMode(200);
        capture.startCapture(IrisCapture.CAPTURE_FOR_IDENTIFYING, "");
        assertEquals(CaptureStatus.IDDK_COMPLETE, timed.end());
        assertTrue(timed.of(IrisCapture.OnCaptureListener.MSG_INDICATION).size() < 10);
        assertTrue(timed.of(IrisCapture.OnCaptureListener.MSG_ENROLL_PERCENTAGE).isEmpty());
    }
}
