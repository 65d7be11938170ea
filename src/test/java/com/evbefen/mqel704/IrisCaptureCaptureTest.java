package com.evbefen.mqel704;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evbefen.mqel704.CaptureRig.Events;
import com.evbefen.mqel704.CaptureRig.RecordingCamera;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IrisCaptureCaptureTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final CaptureRig rig = new CaptureRig();
    private final Events events = new Events();
    private final RecordingCamera cam = rig.camera();
    private IrisCapture capture;

    @After
    public void tearDown() {
        if (capture != null)
            capture.stopCapture();
        System.clearProperty("iris.camera.frames");
    }

    @Test
    public void captureReportsStatusesAndIndications() throws Exception {
        CaptureRig.frames(tmp.getRoot(), 8, 2, CaptureRig.ramp(8, 2, 5, 1), CaptureRig.ramp(8, 2, 60, 20),
                CaptureRig.ramp(8, 2, 100, 0), CaptureRig.ramp(8, 2, 230, 1), CaptureRig.ramp(8, 2, 90, 10),
                CaptureRig.ramp(8, 2, 40, 25));
        capture = rig.connected(cam, events);

        assertEquals(GemResult.IDDK_OK, capture.startCapture(IrisCapture.CAPTURE_FOR_VERIFYING, ""));
        assertEquals(CaptureStatus.IDDK_COMPLETE, events.end());

        assertEquals(Arrays.asList(CaptureStatus.IDDK_READY, CaptureStatus.IDDK_CAPTURING, CaptureStatus.IDDK_COMPLETE),
                events.of(IrisCapture.OnCaptureListener.MSG_CAPTURE_STATUS_CHANGED));
        assertEquals(Arrays.asList(Indication.CAPTURE_INDICATION_TOO_DARK, Indication.GOOD, Indication.CAPTURE_NO_EYE,
                Indication.CAPTURE_INDICATION_TOO_BRIGHT, Indication.GOOD, Indication.GOOD),
                events.of(IrisCapture.OnCaptureListener.MSG_INDICATION));
        assertEquals(Arrays.asList(9, 130, 100, 234, 125, 128), cam.means);
        assertEquals(1, cam.irOff);
    }

    @Test
    public void resultImagesAreTheBestFramesHalves() throws Exception {
        File dir = tmp.newFolder("out");
        CaptureRig.frames(tmp.newFolder("in"), 4, 1, new byte[] {50, 60, (byte) 150, (byte) 160},
                new byte[] {10, 20, (byte) 200, (byte) 250}, new byte[] {100, 110, 120, (byte) 130});
        capture = rig.connected(cam, events);
        capture.startCapture(IrisCapture.CAPTURE_FOR_IDENTIFYING, dir.getPath());
        assertEquals(CaptureStatus.IDDK_COMPLETE, events.end());

        ImageData left = new ImageData(), right = new ImageData();
        assertEquals(GemResult.IDDK_OK, capture.getResultImages(left, right, null));
        assertArrayEquals(new byte[] {10, 20}, left.getData());
        assertArrayEquals(new byte[] {(byte) 200, (byte) 250}, right.getData());
        assertEquals(2, right.getWidth());
        assertEquals(1, right.getHeight());
        assertEquals(ImageFormat.IDDK_IFORMAT_MONO_RAW, right.getFormat());
        // standard deviation 106.5 of 127.5
        assertEquals(84, right.getTotalScore());
        assertEquals(Arrays.asList("left.pgm", "right.pgm"), Arrays.asList(dir.list()).stream().sorted().toList());
    }
}
