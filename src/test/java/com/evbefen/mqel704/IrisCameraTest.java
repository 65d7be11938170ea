/*
 * Tests IrisCamera on Robolectric's camera shadow: which camera open picks, the display
 * orientation and resolutions it sets, starting and stopping preview, and close resetting its
 * state. It also covers the native messages the camera answers. Each test registers its cameras
 * with addCamera, and tearDown clears ShadowCamera's list so ids from one test do not reach the
 * next.
 */
package com.evbefen.mqel704;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class IrisCameraTest {
    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void opensTheFirstCameraOfItsListAndSetsItsResolution() {
        addCamera(3, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        IrisCamera camera = new IrisCamera(RuntimeEnvironment.getApplication());

        // open(-1) takes the first camera in the list, which here is the only one, id 3.
        assertEquals(0, camera.open(-1));
        assertEquals(3, ShadowCamera.getLastOpenedCameraId());
        assertTrue(camera.isOpened());
        assertTrue(camera.isFront());
        // front camera at 270 degrees on an unrotated display
        assertEquals(90, shadowOf(camera.mCamera).getDisplayOrientation());
        assertEquals(Arrays.asList(new IrisCamera.Size(320, 240), new IrisCamera.Size(640, 480)),
                camera.getSupportedResolutions());

        assertEquals(0, camera.setResolution(640, 480));
        assertEquals(new IrisCamera.Size(640, 480), camera.getResolution());
        assertEquals(0, camera.startPreview());
        assertTrue(shadowOf(camera.mCamera).isPreviewing());
        camera.stopPreview();
        assertFalse(shadowOf(camera.mCamera).isPreviewing());

        // With no open camera, the resolution reads 0 x 0, setResolution returns 4 and no
        // resolutions are listed.
        assertEquals(0, camera.close());
        assertFalse(camera.isOpened());
        assertEquals(new IrisCamera.Size(0, 0), camera.getResolution());
        assertEquals(4, camera.setResolution(640, 480));
        assertTrue(camera.getSupportedResolutions().isEmpty());
    }

    @Test
    public void opensAGivenIdAndKeepsABackCameraBack() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        IrisCamera camera = new IrisCamera(RuntimeEnvironment.getApplication());

        assertEquals(0, camera.open(0));
        // isFront follows the camera's facing and is false for a back camera.
        assertFalse(camera.isFront());
        assertEquals(90, shadowOf(camera.mCamera).getDisplayOrientation());
    }

    @Test
    public void reportsItsInfoAndSwitchesTheIrLightThroughNativeMessages() {
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 0);
        IrisCamera camera = new IrisCamera(RuntimeEnvironment.getApplication());
        camera.open(1);
        camera.setResolution(640, 480);

        ByteBuffer info = ByteBuffer.allocate(32);
        // Message 1 fills the buffer with three little-endian ints (NV21, then the width and
        // height set by setResolution) and returns 0.
        assertEquals(0, camera.onNativeMsg(1, info));
        info.order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(android.graphics.ImageFormat.NV21, info.getInt(0));
        assertEquals(640, info.getInt(4));
        assertEquals(480, info.getInt(8));

        ByteBuffer led = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 7);
        // Message 2 reads a little-endian int from the buffer and stores it as mLedMode.
        camera.onNativeMsg(2, led);
        assertEquals(7, camera.mLedMode);

        Camera.Parameters params = camera.mCamera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.mCamera.setParameters(params);
        // Message 3 needs no buffer and turns the flash off. The flash is set to torch first so
        // that the change can be seen.
        camera.onNativeMsg(3, null);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.mCamera.getParameters().getFlashMode());
    }
}
