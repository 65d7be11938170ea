package com.evbefen.mqel704;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The class {@code com.evbefen.mqel704.CaptureSetting} manages the iris capture setting with native library
 */
public class CaptureSetting {
	/**
	 * This is com.evbefen.mqel704.NativeHelper, which offers both doJniCommand and doCommand as
	 * separate entry points.
	 */
	private NativeHelper mNativeHelper;

	public CaptureSetting(NativeHelper nativeHelper) {
		mNativeHelper = nativeHelper;
	}

	/**Gets iris capture mode.
	 * @return a iris capture mode
	 */
	public CaptureMode getCaptureMode() {
		return new CaptureMode(mNativeHelper);
	}

	/**
	 * This is an inner, non-static class, so TIME_MODE and FRAME_MODE are instance fields and need
	 * a CaptureMode object to read.
	 */
	public class CaptureMode {
		private NativeHelper mNativeHelper;

		public final int TIME_MODE = 1;
		public final int FRAME_MODE = 2;

		CaptureMode(NativeHelper nativeHelper) {
			mNativeHelper = nativeHelper;
		}

		public int setTimeMode (int captureTime) {
			ByteBuffer data = ByteBuffer.allocateDirect(4);
			data.order(ByteOrder.LITTLE_ENDIAN);

			data.putInt(captureTime);
			return mNativeHelper.doJniCommand(1, data);
		}

		/**
		 * The native return value is the parameter itself; no buffer is passed.
		 */
		public int getTimeModeParam() {
			return mNativeHelper.doJniCommand(7, null);
		}

		public int setFrameMode(int captureFrames) {
			ByteBuffer data = ByteBuffer.allocateDirect(4);
			data.order(ByteOrder.LITTLE_ENDIAN);

			data.putInt(captureFrames);
			return mNativeHelper.doJniCommand(2, data);
		}

		public int getFrameModeParam() {
			return mNativeHelper.doJniCommand(8, null);
		}

		public int currentMode() {
			return mNativeHelper.doJniCommand(9, null);
		}
	}

	public EYE_MODE[] getSupportedEyeModes() {
		// The return value is the number of mode bytes written. With this 2-byte buffer it must be
		// 0 to 2; a larger count makes data.get(idx) throw IndexOutOfBoundsException.
		ByteBuffer data = ByteBuffer.allocateDirect(2); // max number of eye mode is 2

		int nRet = mNativeHelper.doJniCommand(4, data);

		EYE_MODE[] eyeModes = new EYE_MODE[nRet];
		for (int idx = 0; idx < nRet; ++idx) {
			// Any byte other than the mono value is read as EM_DUAL_EYES.
			eyeModes[idx] = EYE_MODE.EM_DUAL_EYES;
			if (data.get(idx) == EYE_MODE.EM_MONO_EYE.value()) {
				eyeModes[idx] = EYE_MODE.EM_MONO_EYE;
			}
		}

		return eyeModes;
	}

	/**Sets the iris capture eye mode.
	 * @param eyeMode
	 *			Eye mode.
	 * @return
	 * <br>		An error code from the native layer.
	 */
	public int setEyeMode (EYE_MODE eyeMode) {
		ByteBuffer data = ByteBuffer.allocateDirect(4);
		data.order(ByteOrder.LITTLE_ENDIAN);

		data.putInt(eyeMode.value());

		return mNativeHelper.doJniCommand(3, data);
	}

	/**Sets the iris capture timeouts.
	 * @param noFingerTimeout
	 *			First timeout value
	 * @param fingerTimeout
	 *			Second timeout value
	 * @return
	 * <br>		An error code from the native layer.
	 */
	public int setTimeout (int noFingerTimeout,  int fingerTimeout) {
		// Two little-endian ints go at offsets 0 and 4. The other 8 bytes stay zero, because
		// allocateDirect zero-fills.
		ByteBuffer data = ByteBuffer.allocateDirect(16);
		data.order(ByteOrder.LITTLE_ENDIAN);

		data.putInt(noFingerTimeout);
		data.putInt(fingerTimeout);

		return mNativeHelper.doCommand(3, data);
	}

	/**Gets the iris capture current eye mode.
	 * @return
	 * <br>		Iris capture current eye mode.
	 */
	public EYE_MODE getCurrentEyeMode () {
		int eyeMode = mNativeHelper.doJniCommand(5, null);

		// Any return other than 1, including an error code, is reported as EM_DUAL_EYES.
		EYE_MODE em = EYE_MODE.EM_DUAL_EYES;
		if (EYE_MODE.EM_MONO_EYE.value() == eyeMode) {
			em = EYE_MODE.EM_MONO_EYE;
		}

		return em;
	}

	/**
	 * The capture Eye mode enumeration.
	 */
	public enum EYE_MODE {
		/**
		 * Mono-eye capture mode.
		 */
		EM_MONO_EYE("MONO", 1),

		/**
		 * Binocular capture mode.
		 */
		EM_DUAL_EYES("BINO", 2);

		private String strValue;
		/**
		 * iValue is what setEyeMode sends and what native results are compared against; strValue
		 * is used only by toString.
		 */
		private int iValue;
		private EYE_MODE(String strValue, int iValue) {
			this.strValue = strValue;
			this.iValue = iValue;
		}

		@Override
		public final String toString() {
			return strValue;
		}
		public final int value() { return iValue;};
	}
}
