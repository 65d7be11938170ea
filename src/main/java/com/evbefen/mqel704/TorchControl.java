package com.evbefen.mqel704;

import android.hardware.Camera;

import java.util.List;

/**
 * Switches the light on and off through the camera's torch flash mode.
 */
final class TorchControl implements IRControl {
    final IrisCamera owner;

    TorchControl(IrisCamera owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see com.evbefen.mqel704.IRControl#start()
     */
    @Override
    public final void start() {
        // Torch mode is set only if the camera lists it, but the parameters are applied either
        // way. This overwrites the owner's cached parameters.
        if (owner.mCamera != null) {

            owner.mCameraParams = owner.mCamera.getParameters();
            List<String> flashModes;

            if ((flashModes = owner.mCameraParams.getSupportedFlashModes()) != null) {
                if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    owner.mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }
            }
            owner.mCamera.setParameters(owner.mCameraParams);
        }
    }

    /* (non-Javadoc)
     * @see com.evbefen.mqel704.IRControl#stop()
     */
    @Override
    public final void stop() {
        // Sets flash off without checking that the mode is supported. Does nothing with no camera.
        if (owner.mCamera != null) {
            owner.mCameraParams = owner.mCamera.getParameters();
            owner.mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            owner.mCamera.setParameters(owner.mCameraParams);

        }
    }

}
