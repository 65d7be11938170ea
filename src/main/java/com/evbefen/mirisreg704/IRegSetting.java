package com.evbefen.mirisreg704;

/**
 * The class {@code com.evbefen.mirisreg704.IRegSetting} manages the Iris setting information with native library
 */
public class IRegSetting {
	/**
	 * This helper is shared with IrisReg and with every other IRegSetting from getIRegSetting.
	 * Each method below reads the context from it at call time, so all settings go through the
	 * same native context.
	 */
	private NativeHelper mNativeHelper;
	
	//Native command
	private final static int CMD_JNI_GET_GAL_PATH 		  = 1;
	private final static int CMD_JNI_LOAD_GAL			  = 2;
	
	private final static int CMD_JNI_SET_GENUINE_THR	  = 3;
	private final static int CMD_JNI_SET_IMPOSTER_THR	  = 4;
	
	private final static int CMD_JNI_ENABLE_DEDUP  		  = 5;
	private final static int CMD_JNI_IS_DEDUP_ENABLED	  = 6;
	
	/**
	 * 
	 * @param nativeHelper - Handler that Java application can communicate with JNI layer.
	 */
	public IRegSetting(NativeHelper nativeHelper) {
		this.mNativeHelper = nativeHelper;
	}

	private native String getGalleryPath(long jniContext);
	
	/**
	 * Gets the path of the current Gallery
	 * @return a gallery path
	 */
	public String getGalleryPath() {
		return getGalleryPath(mNativeHelper.getJniContext());
	}

	private native int loadGallery(long jniContext, String galleryPath);
	private native int loadGalleryWithPwd(long jniContext, String galleryPath, String pwd);
	
	
	/**
	 * Loads a Gallery in specific path.
	 * @param galleryPath - path of the Gallery.
	 * @return an error code from the native layer.
	 */
	public int loadGallery(String galleryPath) {
		return loadGallery(mNativeHelper.getJniContext(), galleryPath);
	}
	
	/**
	 * Loads a Gallery in specific path with a password.
	 * @param galleryPath - path of the Gallery.
	 * @param password - the Gallery's password. Must not be null or blank.
	 * @return 1 if the password is null or blank, else an error code from the native layer.
	 */
	public int loadGalleryWithPwd(String galleryPath, String password) {
		// The null check has to come before trim(), which would throw on null. Both null and
		// whitespace-only passwords return 1 without a native call. trim() strips leading and
		// trailing characters up to U+0020, so "  " counts as blank.
		if (password == null) { return 1; }
		if (password.trim().isEmpty()) { return 1; }
		
		return loadGalleryWithPwd(mNativeHelper.getJniContext(), galleryPath, password);
	}
	
	private native int setGenuineThreshold(long jniContext, float thr);
	
	/**
	 * Sets the genuine threshold used in identify process.
	 * @param threshold - value to be set as genuine threshold
	 * @return an error code from the native layer.
	 */
	public int setGenuineThreshold(float threshold) {
		// The value is not range-checked here; the float reaches the native layer exactly as
		// given.
		return setGenuineThreshold(mNativeHelper.getJniContext(), threshold);
	}
	
	private native float getGenuineThreshold(long jniContext);
	
	/**Gets currently used genuine threshold in identify process
	 * @return the genuine threshold value.
	 */
	public float getGenuineThreshold() {
		return getGenuineThreshold(mNativeHelper.getJniContext());
	}
	
	private native int enableDeduplication(long jniContext, boolean enabled);
	
	/**Enables or disables the de-duplication process during enroll operation.
	 * @param enabled - true means enable the de-duplication. False means disable the de-dedup.
	 */
	public int enableDeduplication(boolean enabled) {
		return enableDeduplication(mNativeHelper.getJniContext(), enabled);
	}
	
	private native boolean isDeduplicationEnabled(long jniContext);
	
	/**Checks if the de-duplication process is enabled or disabled.
	 * <br> For more information, refer {@link #enableDeduplication(boolean)}
	 * @return True means de-dedup is enabled.
	 */
	public boolean isDeduplicationEnabled() {
		return isDeduplicationEnabled(mNativeHelper.getJniContext());
	}
	
}
