package com.evbefen.mqel704;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one camera for iris capture, picking per device the facing, mirroring, display orientation
 * and the control that switches the IR light.
 */
public class IrisCamera {
	private long mJniCamera;
	protected int mOrientation = 0;
	Context mContext;
	IRControl mIrControl = null;
	private boolean mIsPreviewing = false;
	private int mPreviewFrameCount = 0;
	protected Camera mCamera = null;
	protected Camera.Parameters mCameraParams = null;
	protected SurfaceHolder mSurface = null;
	protected static final int DEFAULT_SUPPORTED_IMAGE_WIDTH = 640;
	protected static final int DEFAULT_SUPPORTED_IMAGE_HEIGHT = 480;
	protected int mPreviewWidth = 640;
	protected int mPreviewHeight = 480;
	protected List<Camera.Size> mSupportedSizes = null;
	protected boolean mIsMirror = false;
	protected boolean mIsFront = true;
	protected IrisCapture.CameraPreviewCallback mPreviewCallback;
	protected int mLedMode = 0;

	/**
	 * Four preview buffers, filled by setResolution and handed back to the camera after each
	 * frame, so several frames can be pending at once.
	 */
	private ByteBuffer[] mCallbackBuffers = { null, null, null, null };

	public static final int CAMERA_FACING_BACK = 0;
	public static final int CAMERA_FACING_FRONT = 1;
	private final boolean mIsEnabled = true;

	// Camera ids tried in turn when no id is given to open().
	private int[] mCameraIds = new int[] { 3, 2, 1, 0 };
	/**
	 * Kept between calls, so a later open() with no id starts from the last id that opened.
	 */
	private int mCameraIdIndex = 0;

	public IrisCamera(Context context) {
		mContext = context;
	}

	public int open(int cameraId) {
		// Stays the failure code until a camera has been opened.
		int result = GemResult.IDDK_SENSOR_OPEN_FAILED;

		try {
			if (cameraId < 0) {
				if (Build.BRAND.toLowerCase().compareTo("infocus") == 0) {
					mCameraIdIndex = 3;
				}

				// Each failed Camera.open moves the index on one step. An opened id leaves it in
				// place, which the check below detects. Example: index 0 fails on id 3, so the
				// index moves to 1 and id 2 is tried next. The loop stops once the index wraps
				// back to where it started.
				int origIndex = mCameraIdIndex;

				do {
					try {
						cameraId = mCameraIds[mCameraIdIndex];
						mCamera = Camera.open(cameraId);
					} catch (RuntimeException e) {
						mCameraIdIndex = (mCameraIdIndex + 1)
								% mCameraIds.length;
						e.printStackTrace();
					}
					if (cameraId == mCameraIds[mCameraIdIndex]) {
						result = 0;
						break;
					}
				} while (origIndex != mCameraIdIndex);

				// Every id failed, so the failure code is returned before any setup.
				if (cameraId != mCameraIds[mCameraIdIndex]) {
					return result;
				}
			} else {
				mCamera = Camera.open(cameraId);
				result = 0;
			}
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, cameraInfo);
			mOrientation = cameraInfo.orientation;
			mIsFront = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

			// The first size the camera reports becomes the default preview size. An empty list
			// throws here, and the rest of the setup is skipped by the catch below.
			IrisCamera.Size maxSize = getSupportedResolutions().get(0);
			mPreviewWidth = maxSize.width;
			mPreviewHeight = maxSize.height;

			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			int deviceRotation = 0;

			switch (wm.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
				deviceRotation = 0;
				break;
			case Surface.ROTATION_90:
				deviceRotation = 90;
				break;
			case Surface.ROTATION_180:
				deviceRotation = 180;
				break;
			case Surface.ROTATION_270:
				deviceRotation = 270;
				break;
			}
			mIrControl = new TorchControl(this);

			if (Build.BOARD.compareTo("K706") == 0) {
				mIsFront = true;
			} else {
				if (Build.BRAND.toLowerCase().compareTo("infocus") == 0) {
					mPreviewWidth = 1280;
					mPreviewHeight = 720;
					mIsFront = false;
					mIsMirror = false;
				} else {
					if (Build.MANUFACTURER.toLowerCase().compareTo("coppernic") == 0) {
						mOrientation = 0;
						deviceRotation = 0;
						mIrControl = new IdleIrControl(this);
					} else {
						if (Build.MANUFACTURER.toLowerCase().compareTo("gen2wave") == 0) {
							mIsFront = false;
							mIsMirror = false;
						} else {
							// Facing and orientation are forced to front and 0 for the boards
							// matched below, and are put back only when none of them match.
							int orientation = mOrientation;
							boolean isFront = mIsFront;

							mOrientation = 0;
							mIsFront = true;
							if (Build.BOARD.compareTo("msm8916") == 0
									&& cameraId > 1) {
								mIrControl = new IrLedBroadcastControl(this);
							} else {
								if (Build.BOARD.compareTo("msm8996") == 0) {	
								} else {
									if (Build.PRODUCT.toLowerCase().compareTo("ch501") == 0) {
										mIrControl = new SysfsLedControl(this);
									} else {
										if (Build.HARDWARE.compareTo("mt6799") == 0) {
											mIsMirror = true;
											mIrControl = new MeizuFlashControl(
													this);
										} else {
											if (Build.BOARD.toLowerCase()
													.compareTo(
															"msm8909") == 0) {
												mIrControl = new StubIrControl(
														this);
											} else {
												mIsFront = isFront;
												mOrientation = orientation;
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// Example, front camera with sensor orientation 270 and display at 0: (270+0)%360=270,
			// then (360-270)%360=90. Example, back camera with orientation 90 and display at 90:
			// (90-90+360)%360=0.
			if (mIsFront) {
				deviceRotation = (mOrientation + deviceRotation) % 360;

				deviceRotation = (360 - deviceRotation) % 360;

			} else {
				deviceRotation = (mOrientation - deviceRotation + 360) % 360;
			}
			// From here mOrientation holds the display rotation, not the sensor orientation, and
			// that is the value writeCameraInfo reports.
			mOrientation = deviceRotation;
			mCamera.setDisplayOrientation(deviceRotation);

			if (mPreviewCallback != null) {
				mPreviewCallback.onCameraConfigured(this);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		return result;
	}

	public boolean isOpened() {
		if (mCamera != null) {
			return true;
		}

		return false;
	}

	/**
	 * Releases the camera but does not stop the IR light. Always returns 0.
	 */
	public synchronized int close() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}

		return 0;
	}

	/**
	 * Returns FIC_SENSOR_NOT_FOUND with no camera, and IDDK_SENSOR_DISCONNECTED when any step
	 * throws. setResolution must have run first so the callback buffers exist.
	 */
	protected int startPreview() {
		int result = 0;

		if (mCamera != null) {
			try {
				startIR();
				mPreviewFrameCount = 0;
				if (Build.MANUFACTURER.toLowerCase().compareTo("coppernic") == 0) {
					mCameraParams.setExposureCompensation(1);
					mCamera.setParameters(mCameraParams);
				} else {
					if (Build.MANUFACTURER.toLowerCase().compareTo("gen2wave") == 0) {
						mCameraParams.set("analog_gain", 0);
						mCameraParams.setExposureCompensation(100);
						if (mCamera != null) {
							mCamera.setParameters(mCameraParams);
						}
					}
				}
				mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
					public final void onPreviewFrame(byte[] data, Camera camera) {
						int bufferIndex = 0;
						if (Build.MODEL.compareTo("TPS900") == 0
								&& mPreviewFrameCount == 0) {
							mCameraParams.set("shutter-speed", 1300);
							mCameraParams.set("analog-gain", 0);
							mCamera.setParameters(mCameraParams);
						}

						// Finds which buffer the camera filled, by array identity. If none
						// matches, buffer 0 is passed on.
						for (int i = 0; i < mCallbackBuffers.length; i++) {
							if (mCallbackBuffers[i].array() == data) {
								bufferIndex = i;
								break;
							}
						}
						mPreviewCallback.onPreviewFrame(
								mCallbackBuffers[bufferIndex], null);
						// The buffer is queued again only after the callback returns, so the
						// callback must finish with it before returning.
						camera.addCallbackBuffer(mCallbackBuffers[bufferIndex]
								.array());
						mPreviewFrameCount += 1;
					}
				});
				mCamera.setPreviewDisplay(mSurface);
				mCamera.startPreview();

				mIsPreviewing = true;
			} catch (Exception e) {
				Log.e("mqel704",
						"IrisCamera.startPreview(): exception was catched!");
				e.printStackTrace();
				result = GemResult.IDDK_SENSOR_DISCONNECTED;
			}
		} else {
			result = GemResult.FIC_SENSOR_NOT_FOUND;
		}

		return result;
	}

	public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
		mSurface = surfaceHolder;

		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(mSurface);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected synchronized int stopPreview() {
		if (mCamera != null) {
			try {
				// The IR light is switched off before the preview stops. If stop() throws,
				// mIsPreviewing stays true and the preview is not stopped.
				mIrControl.stop();
				mIsPreviewing = false;
				mCamera.stopPreview();
			} catch (Exception e) {
				Log.e("IrisCamera", "IrisCamera: stopPreview() throw exception");
				e.printStackTrace();
			}
		}

		return 0;
	}

	/**
	 * Type 1 fills the buffer with camera info, type 2 reads the LED mode, type 3 switches IR off,
	 * and type 4 adjusts exposure from an average. Always returns 0.
	 */
	protected int onNativeMsg(int messageType, ByteBuffer buffer) {
		switch (messageType) {
		case 1:
			writeCameraInfo(buffer);
			break;
		case 2:
			// The int is read at absolute offset 0, whatever the buffer's position.
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			mLedMode = buffer.getInt(0);
			break;
		case 3:
			stopIR();
			break;
		case 4:
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			int avgExposure = buffer.getInt(0);
			if (mCamera != null) {
				try {
					if (Build.MANUFACTURER.toLowerCase().compareTo("gen2wave") == 0) {

						mCameraParams = mCamera.getParameters();
						int minExposure = mCameraParams
								.getMinExposureCompensation();
						int maxExposure = mCameraParams
								.getMaxExposureCompensation();
						int currentExposure = mCameraParams
								.getExposureCompensation();
						float step = mCameraParams
								.getExposureCompensationStep();

						int changeValue = 0;
						// Mapping: above 150 gives 100, below 60 gives 300, then 220, 190, 160 and
						// 120 for each step of 10 up to 99. The range 100 to 150 leaves exposure
						// unchanged. Example: an average of 75 gives 190.
						if (avgExposure > 150) {

							changeValue = 100;
						} else {

							if (avgExposure < 60) {

								changeValue = 300;
							} else {

								if (avgExposure < 70) {

									changeValue = 220;
								} else {
									if (avgExposure < 80) {

										changeValue = 190;
									} else {
										if (avgExposure < 90) {

											changeValue = 160;
										} else {
											if (avgExposure < 100)
												changeValue = 120;
										}
									}
								}
							}
						}
						if (changeValue != 0) {
							mCameraParams.set("analog_gain", 0);
							mCameraParams.setExposureCompensation(changeValue);
							if (mCamera != null) {
								mCamera.setParameters(mCameraParams);
							}
						}
					}
				} catch (RuntimeException e) {
					e.printStackTrace();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}

		return 0;
	}

	/**
	 * Writes eight little-endian ints at the buffer's position, 32 bytes: format, width, height,
	 * frame rate, mirror, orientation, device id, AE-lock flag. If fewer bytes remain, the write
	 * stops partway and the exception is only logged.
	 */
	private int writeCameraInfo(ByteBuffer data) {
		try {
			data.order(ByteOrder.LITTLE_ENDIAN);
			Parameters params = getCameraParams();
			// Reported as 1 when no camera parameters can be read.
			int autoExposureLock = 1;
			data.putInt(params.format);
			data.putInt(params.width);
			data.putInt(params.height);
			data.putInt(params.previewFrameRate);
			data.putInt(mIsMirror ? 1 : 0);
			data.putInt(mOrientation);
			int deviceId = 0;
			if (Build.MANUFACTURER.toLowerCase().compareTo("coppernic") == 0) {
				deviceId = 121;
			} else {
				if (Build.MANUFACTURER.toLowerCase().compareTo("gen2wave") == 0) {
					deviceId = 135;
				}
			}
			data.putInt(deviceId);
			if (mCamera != null) {
				mCameraParams = mCamera.getParameters();
				if (mCameraParams != null) {
					autoExposureLock = mCameraParams
							.isAutoExposureLockSupported() ? 1 : 0;
					if (Build.MANUFACTURER.toLowerCase().compareTo("gen2wave") == 0) {
						autoExposureLock = 0;
					}
				}
			}
			data.putInt(autoExposureLock);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Throws if no camera is open. Also refreshes the cached mCameraParams.
	 */
	protected Parameters getCameraParams() {
		mCameraParams = mCamera.getParameters();

		Camera.Size cs = mCameraParams.getPreviewSize();

		return new Parameters(cs.width, cs.height,
				mCameraParams.getPreviewFormat(),
				mCameraParams.getPreviewFrameRate());
	}

	protected void startIR() {
		mIrControl.start();
	}

	protected synchronized void stopIR() {
		mIrControl.stop();
	}

	public List<IrisCamera.Size> getSupportedResolutions() {
		List<IrisCamera.Size> resolutions = new ArrayList<IrisCamera.Size>();
		if (mCamera == null) {
			return resolutions;
		}

		// Returns an empty list when no camera is open.
		List<Camera.Size> sizes = mCamera.getParameters()
				.getSupportedPreviewSizes();

		for (int i = 0; i < sizes.size(); i++) {
			resolutions.add(new Size(sizes.get(i).width, sizes.get(i).height));
		}

		return resolutions;
	}

	public int setResolution(int width, int height) {
		if (mCamera == null) {
			return GemResult.FIC_SENSOR_NOT_FOUND;
		}

		// Returns FIC_SENSOR_NOT_FOUND with no camera, 1 if the parameters are rejected, and 0 once
		// they are applied.
		int result = 1;
		try {
			mCameraParams = mCamera.getParameters();
			mCameraParams.setPreviewSize(width, height);
			mCameraParams.setPreviewFormat(ImageFormat.NV21);
			mCamera.setParameters(mCameraParams);
			result = 0;

			// NV21 uses 12 bits per pixel. Example: 640*480*12/8 = 460800 bytes.
			int bufferSize = width
					* height
					* ImageFormat.getBitsPerPixel(mCameraParams
							.getPreviewFormat()) / 8;
			for (int i = 0; i < mCallbackBuffers.length; i++) {
				// A buffer is reused if its size still matches. Every buffer is queued to the
				// camera again on each call.
				if (mCallbackBuffers[i] == null
						|| mCallbackBuffers[i].array().length != bufferSize) {
					mCallbackBuffers[i] = ByteBuffer.allocateDirect(bufferSize);
					mCallbackBuffers[i].order(ByteOrder.LITTLE_ENDIAN);
				}

				mCamera.addCallbackBuffer(mCallbackBuffers[i].array());
			}
		} catch (RuntimeException e) {
			Log.e("IrisCamera", "IrisCamera.setResolution(): Catched exception");
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns 0x0 when closed or when the camera throws.
	 */
	public IrisCamera.Size getResolution() {
		if (mCamera != null) {
			try {
				Camera.Size cameraSize = mCamera.getParameters()
						.getPreviewSize();

				return new Size(cameraSize.width, cameraSize.height);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		return new Size(0, 0);
	}

	public boolean isFront() {
		return mIsFront;
	}

	public static class Size {
		public int width;
		public int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public boolean equals(Object o) {
			if (!(o instanceof Size)) {
				return false;
			}

			Size s = (Size) o;

			if (this.width == s.width && this.height == s.height)
				return true;

			return false;
		}

		/**
		 * Matches equals. Example: 640x480 gives 32712*640+480 = 20936160.
		 */
		public int hashCode() {
			return 32712 * this.width + this.height;
		}
	}

	public static class Parameters {
		public int width;
		public int height;
		public int format;
		public int previewFrameRate;

		public Parameters(int w, int h, int f, int fr) {
			width = w;
			height = h;
			format = f;
			previewFrameRate = fr;
		}
	}
}
