package com.evbefen.mirisreg704;

import com.evbefen.mqel704.IrisCapture;
import com.evbefen.util.DataBuffer;
import com.evbefen.util.MutableBoolean;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * The class {@code com.evbefen.mirisreg704.IrisReg} manage the native library (mirisreg704) 
 */
public class IrisReg {
	
	static {
		// Library names come from an optional String[] field MIRISREG_LOADED_AT_JV_LIBS on
		// com.evbefen.android.EvbeFenBuildConfig. Each caught reflection failure leaves libNames
		// null, so the default list below is used.
		String libNames[];
		
		try {
			libNames = (String[]) Class.forName("com.evbefen.android.EvbeFenBuildConfig").getField("MIRISREG_LOADED_AT_JV_LIBS").get(null);
		} catch (ClassNotFoundException e1) {
			libNames = null;
		} catch (NoSuchFieldException e) {
			libNames = null;
		} catch (IllegalAccessException e) {
			libNames = null;
		} 
		
		if (libNames == null) {
			// The default libraries are loaded in array order.
			libNames = new String[] { "iroid-jni", "EvbeFen_mirisreg704" };
		}
		
	    // Each library is loaded on its own. A missing one is only printed, and class
	    // initialization still completes. The first native method that needs it then throws
	    // UnsatisfiedLinkError.
	    for (String libName : libNames)
	        try {
	            System.loadLibrary(libName);
	        } catch (UnsatisfiedLinkError ex) {
	            ex.printStackTrace();
	        }
	}
	
	/**
	 * The constructor copies this value into the helper right after nativeInit(). The helper keeps
	 * that copy, so later changes to this field do not reach it.
	 */
	private long mJniContext;	//Pointer that native layer is handling the Reg.
	private static IrisReg instance   = null;
	private NativeHelper nativeHelper;
	
	private native int nativeInit();
	
	private IrisReg() {
		// This must run before the helper is built, because the helper keeps whatever mJniContext
		// holds at that moment.
		nativeInit();
		nativeHelper = new NativeHelperImpl(mJniContext);
	}

	/**Gets single instance of {@link IrisReg}
	 *
	 * @return single instance of {@link IrisReg}
	 */
	public static synchronized IrisReg getInstance() {
		// Because the method is synchronized, concurrent first calls still create only one
		// instance and one native context.
		if (instance == null) {
			instance = new IrisReg();
		}
		
		return instance;
	}

	private native int reloadLicenseNative();
	/**Reloads the SDK license
	 *
	 */
	public void reloadLicense() {
		reloadLicenseNative();
	}

	/**Gets the reg setting.
	 * @return a new {@link IRegSetting} bound to this reg
	 */
	public IRegSetting getIRegSetting() {
		// Each call returns a new wrapper, but all of them share this reg's helper and so the same
		// native context.
		return new IRegSetting(nativeHelper);
	}
	
	private native void releaseNative();
	
	/**
	 * The collector calling this runs releaseNative, the same native method that release() calls.
	 */
	@Override
	protected void finalize() {
		//Free reg object
		releaseNative();
		
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		} 
	}
	
	/**Attaches an iris capture.
	 * @param capture - the iris capture to be attached.
	 * @return 0 if operation is successful, 1 if the capture has no native context, else an error code.
	 */
	public int attach(IrisCapture capture) {
		// The 8 bytes hold one native pointer as a little-endian long. Sending 0 in this slot
		// clears the capture attached in the native layer.
		ByteBuffer data = ByteBuffer.allocateDirect(8);
		data.order(ByteOrder.LITTLE_ENDIAN);
		
		//Check if the capture is NULL, clear the capture in JNI context
		if (capture == null) {			
			data.putLong(0);
			return nativeHelper.doCommand(134217729, data);
		}
		
		int nRet = 0;
		
		try {
			// This reads the capture's private native pointer by reflection. getDeclaredField does
			// not search superclasses, so the field must be declared as mJniContext on the
			// capture's own class.
			Field jniContextField = capture.getClass().getDeclaredField("mJniContext");
			jniContextField.setAccessible(true);
			long jniContext = (long) jniContextField.get(capture);
			
			// A capture whose native pointer is 0 is rejected with 1 before any command is sent.
			if(jniContext == 0) { return 1; }
			
			//Attach the capture to reg
			data.putLong(jniContext);
			nativeHelper.doCommand(134217729, data);
			
		} catch (Exception ex) {
			// Any failure in the reflective read is returned as -2147483646 instead of being
			// thrown.
			nRet = -2147483646;
			ex.printStackTrace();
		}
		
		return nRet;
	}
	
	/**
	 * Compares the attached iris capture 1:1 with a template.
	 * @param templateData - the template data (input).
	 * @param matched - the result of comparison (output), contains {@code true} if and only if the two templates match with each other.
	 * @return 1 if templateData or matched is null, else an error code from the native layer.
	 */
	public int compare11WithTemplate(byte[] templateData, MutableBoolean matched) {
		
		// Null input returns 1 before any buffer is allocated or native call made.
		if (templateData == null || matched == null) return 1;
		
		// The layout is a little-endian int length followed by the template bytes. For example, a
		// 500-byte template gives a 504-byte buffer whose first int is 500.
		ByteBuffer data = ByteBuffer.allocateDirect(templateData.length + 4);
		
		data.order(ByteOrder.LITTLE_ENDIAN);
		data.putInt(templateData.length);
		data.put(templateData);

		//Verify 1:1 with template
		int nRet = nativeHelper.doCommand(134217730, data);
		
		//Get matching result
		// getInt(0) is absolute, so it ignores the position left by put. The first four bytes are
		// read back as the match flag, and nonzero means matched. matched is written whatever
		// error code nRet holds.
		matched.value = data.getInt(0) != 0;
		
		return nRet;
	}
	
	/**
	 * Compares two iris templates 1:1
	 * @param templates1 - the first template in the pair (input).
	 * @param templates2 - the second template in the pair (input).
	 * @param score - the similarity score between these two templates (output).
	 * @return an error code from the native layer.
	 */
	public native int compareTemplates(byte[] templates1, byte[] templates2, com.evbefen.util.Float score); 
	
	/**Release the Reg and clean-up allocated resources.
	 * <br>{@link #getInstance()} returns the same instance afterwards.
	 */
	public void release() {
		releaseNative();
	}
	
	private native int identifyCaptureNative(ArrayList<MatchResult> results);
	
	/**Identifies the iris capture with gallery.
	 * <br> Before attaching iris capture, please remember to add at least one enrollee 
	 * to the gallery by calling {@link #enrollCapture(String)} or {@link #enrollTemplate(String, DataBuffer)} function.
	 * @param results - an array list that will contain the matches. It is cleared first.
	 * @return 1 if results is null, else an error code from the native layer.
	 */
	public int identifyCapture(ArrayList<MatchResult> results) {
		//Check input
		if (results == null) return 1;
		// Clearing first means the list never keeps entries from an earlier call.
		results.clear();
		
		//Identify
		return identifyCaptureNative(results);
	}

	
	private native int identifyTemplateNative(byte[] templates, ArrayList<MatchResult> results);

	/**Identifies a template with gallery.
	 * <br> Before identifying, please remember to add at least one enrollee
	 * to the gallery by calling {@link #enrollCapture(String)} or {@link #enrollTemplate(String, DataBuffer)} function.
	 * @param templateData - the template data.
	 * @param results - an array list that will contain the matches. It is cleared first.
	 * @return 1 if templateData or results is null, else an error code from the native layer.
	 */
	public int identifyTemplate(byte[] templateData, ArrayList<MatchResult> results) {
		//Check input
		if (templateData == null || results == null) return 1;
		results.clear();
		
		//Identify
		return identifyTemplateNative(templateData, results);
	}
	
	private native int identifyNative(ArrayList<MatchResult> results);
	
	/**
	 * Identifies the attached iris capture with Gallery.
	 * @param results - the list that will contain the Ids in Gallery that are matched. It is cleared first.
	 * @return 1 if results is null, else an error code from the native layer.
	 */
	public int identify(ArrayList<MatchResult> results) {
		if (results == null) return 1;
		results.clear();
		return identifyNative(results);
	}
	
	/**
	 * Verifies the input capture to an enrolled template in the Gallery.
	 * @param label - the iris label of the enrollee (input).
	 * @param matched - the result of verification (output), contains {@code true} if and only if the two templates match with each other.
	 * @return an error code from the native layer.
	 */
	public native int verifyCapture(String label, MutableBoolean matched); 
	
	
	/**Enrolls the attached iris capture to Gallery.
	 * <br> See also {@link IRegSetting#enableDeduplication(boolean)}.
	 * 
	 * @param label - the iris label of the enrollee to be enrolled.
	 * @return an error code from the native layer.
	 */
	public native int enrollCapture(String label);

	/**
	 * Manually enrolls the iris template to Gallery.
	 * @param label - the iris label of the enrollee to be enrolled.
	 * @param irisTemplate - the template to be enrolled to Gallery.
	 * @return an error code from the native layer.
	 */
	public native int enrollTemplate(String label, DataBuffer irisTemplate);
	
	
	/**Deletes an enrollee from Gallery.
	 * @param label - the iris label of the enrollee to be deleted.
	 * @return an error code from the native layer.
	 */
	public native int unenroll(String label);
	
	private native int getGalleryInfoNative(GalleryInfo info);

	/**Retrieves the information of Gallery
	 * @param info - the information of Gallery
	 * @return 1 if info is null, else an error code from the native layer.
	 */
	public int getGalleryInfo(GalleryInfo info) {
		if (info == null) return 1;
		return getGalleryInfoNative(info);
	}
	
	/**Retrieves all iris labels in the Gallery.
	 * @param ids - the list that receives the iris labels in the Gallery.
	 * @return an error code from the native layer.
	 */
	public int getAllIDs(ArrayList<String> ids) {
		return getAllIDsNative(ids);
	}
	
	private native int getAllIDsNative(ArrayList<String> ids);

	/**Retrieves full template data of the enrollee in the Gallery.
	 * @param iris_label - the iris label (input).
	 * @param enrolleeTemplate - full template data of the enrollee specified by iris_label.
	 * @return an error code from the native layer.
	 */
	public int getEnrolleeTemplate(String iris_label, DataBuffer enrolleeTemplate) {
		return getEnrolleeTemplateNative(iris_label, enrolleeTemplate);
	}
	
	/*------Native method------*/
	private native int getEnrolleeTemplateNative(String iris_label, DataBuffer enrolleeTemplate);
	
	/**
	 * Retrieves the information of the iris template in the Gallery.
	 * @param id - the id of the enrollee in Gallery.
	 * @param irisTemplateInfo - the information of the iris template of the enrollee specified.
	 * @return 1 if irisTemplateInfo is null, else an error code from the native layer.
	 */
	public int getIrisTemplateInfo(String id, TemplateInfo irisTemplateInfo) {
		if (irisTemplateInfo == null) return 1;
		return getIrisTemplateInfoNative(id, irisTemplateInfo);
	}
	
	private native int getIrisTemplateInfoNative(String id, TemplateInfo irisTemplateInfo);
	
	/**Gets the iris templates of the last iris capture attached to Reg.
	 * @param leftEyeTemplate - the left eye template that associates with the iris capture last attached to Reg.
	 * @param rightEyeTemplate - the right eye template that associates with the iris capture last attached to Reg.
	 * @param templateBuf - the template of unknown eye side.
	 * @return 1 if all buffers are null, 0 if any requested template was retrieved, else an error code.
	 */
	public int getResultTemplates(DataBuffer leftEyeTemplate, DataBuffer rightEyeTemplate, DataBuffer templateBuf) {
		// The result is 1 if every buffer is null. Otherwise it is 0 if any requested side
		// returned 0, else the code of the last requested side. For example, left 5 and right 0
		// give 0; left 5 and right 7 give 7. The initial -1 is always overwritten.
		int result = -1;
		
		// If any of the input buffers is not null
		if (leftEyeTemplate != null || rightEyeTemplate != null || templateBuf != null) {
			
			// If the leftEyeTemplate is not null, get the captured iris for left eye template
			if (leftEyeTemplate != null) {
				leftEyeTemplate.setData(null); // Remove any existing data
				// The side codes sent to native are LEFT 2, RIGHT 1 and UNKNOWN 0.
				result = getCaptureIrisTemplateNative(leftEyeTemplate, EyeSide.LEFT.value);
			}
			
			// If the rightEyeTemplate is not null, get the captured iris for right eye template
			if (rightEyeTemplate != null) {
				rightEyeTemplate.setData(null); // Remove any existing data
				int nTemp = getCaptureIrisTemplateNative(rightEyeTemplate, EyeSide.RIGHT.value);
				// Once an earlier side has returned 0, a later failure does not replace it.
				if (result != 0) {
					result = nTemp;
				}
			}
			
			// If the templateBuf is not null, get the captured iris for unknown eye side
			if (templateBuf != null) {
				templateBuf.setData(null); // Remove any existing data
				int nTemp = getCaptureIrisTemplateNative(templateBuf, EyeSide.UNKNOWN.value);
				if (result != 0) {
					result = nTemp;
				}
			}
		// There must be at least one buffer for templates that is not null
		} else {
			result = 1;
		}
		
		return result;
	}
	
	private native int getCaptureIrisTemplateNative(DataBuffer captureTemplate, int eyeSide);
}
