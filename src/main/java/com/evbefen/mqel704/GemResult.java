package com.evbefen.mqel704;

/**
 * Wraps a status code as a GemValue. The int lives in the inherited value field, and toString
 * turns it into a fixed English message. Codes are plain ints, not an enum, so any int can be
 * held, including one that matches none of the constants below.
 */
public final class GemResult extends GemValue{
	
	/**
	 * Zero is the only success code defined here. General codes stay below 0x1000000, and the gaps
	 * in this run (7 to 11, and 14) are not defined in this class.
	 */
	public static final int IDDK_OK = 0; ///< Success.
	public static final int IDDK_INVALID_PARAM = 1; ///< The parameter is invalid.
	public static final int IDDK_NOT_INITIALIZED = 2; ///< Data was not initialized.
	public static final int IDDK_SENSOR_NOT_OPEN = 3; ///< The sensor is not open.
	public static final int FIC_SENSOR_NOT_FOUND = 4; ///< No sensor found.
	public static final int IDDK_START_FAILED = 5; ///< The sensor start failed.
	public static final int IDDK_SETTING_NOT_SUPPORTED = 6; ///< The current setting for sensor is not supported.
	public static final int IDDK_BUFFER_TOO_SMALL = 12; ///< The memory size of buffer is not enough to process.
	public static final int IDDK_NOT_STREAMING = 13; ///< The camera can not streaming.
	public static final int IDDK_NOT_SUPPORTED = 15; ///< The command is not supported.
	public static final int IDDK_OUT_OF_RANGE = 16; ///< Read or write out of range of an array or a cursor or an iterator.
	public static final int IDDK_FRAME_NOT_QUALIFIED = 17; ///< Iris frame is not qualified.
	public static final int IDDK_NO_FRAME_AVAILABLE = 18; ///< No capture frame available.
	public static final int IDDK_CAPTURE_BUSY = 19; ///< The capture is in progress for capturing iris images.
	public static final int IDDK_NO_CAPTURE = 20; ///< No capture for iris images was done.
	public static final int IDDK_OUT_OF_MEMORY = 21; ///< Not enough memory to process.
	public static final int IDDK_EYES_DETECTOR_CREATE_FAILED = 22; ///< Failed to create eye-detector algorithm.
	public static final int IDDK_IRIS_CAPTURE_INIT_FAILED = 23; ///< Initialization failed for Iris-Capture algorithm.
	public static final int IDDK_IMAGE_FORMAT_NOT_SUPPORTED = 24; ///< The image format is not supported.
	public static final int IDDK_TIMEOUT = 25; ///< There is timeout.
	public static final int IDDK_CAPTURE_ABORTED = 26; ///< The capture was aborted while it is running.
	public static final int IDDK_INVALID_OPERATION = 27; ///< Invalid operation.
	public static final int IDDK_CAPTURE_NO_VALID_LICENSE = 28; ///< No valid license found.
	
	/**
	 * From here on the top byte of each code names the module that raised it: 0x01 here, then
	 * 0x06, 0x09, 0x02, 0x08, 0x0A, 0x0D and 0x0E further down. The low bits number the error
	 * within that module, so 0x1000005 is module 0x01, error 5.
	 */
	public static final int IDDK_SENSOR_OPEN_FAILED = 0x1000001; ///< The iris sensor open failed.
	public static final int IDDK_SENSOR_MEMORY_ALLOCATED_FAILED = 0x1000003; ///< The sensor allocate memory failed.
	public static final int IDDK_SENSOR_DISCONNECTED = 0x1000004; ///< The iris sensor is not connected.
	public static final int IDDK_SENSOR_BUSY = 0x1000005; ///< Sensor busy.
	public static final int IDDK_SENSOR_NO_MORE_DATA = 0x1000006; ///< No more data for capturing = no frame detected.
	public static final int IDDK_SENSOR_READ_TIMEOUT = 0x1000007; ///< The sensor read timeout.
	public static final int IDDK_SENSOR_UNSUPPORTED_IMAGE_FORMAT = 0x1000008; ///< The image format is unsupported.
	public static final int IDDK_SENSOR_UNHANDLED_NATIVE_IMAGE_FORMAT = 0x1000009; ///< The sensor unhandled native image format.
	public static final int IDDK_SENSOR_NO_PREVIEW_FORMAT = 0x100000A; ///< No preview format.
	public static final int IDDK_SENSOR_ALREADY_OPENED = 0x100000B; ///< The sensor already opened.
	
	/**
	 * This code shares the 0x01 prefix but sits at offset 0x66, apart from the run above.
	 */
	public static final int IDDK_LICENSE_INVALID = 0x1000066; ///< The license is invalid.
	
	/**
	 * Iris recognition codes, prefix 0x06. Offsets missing from the run, such as 9 and 0x0B to
	 * 0x0E, are not defined here.
	 */
	public static final int IDDK_IREG_NOT_INITIALIZED = 0x6000002; ///< The iris recognition module is not initialized.
	public static final int IDDK_IREG_INVALID_PARAMETER = 0x6000003; ///< Invalid parameter.
	public static final int IDDK_IREG_MEMORY_ALLOCATED_FAILED = 0x6000004; ///< Memory allocation failed.
	public static final int IDDK_IREG_NOT_SUPPORT = 0x6000005; ///< Not support.
	public static final int IDDK_IREG_CREATE_ALG_FAILED = 0x6000006; ///< Create algorithm failed.
	public static final int IDDK_IREG_PRECONDITION_JOBS_FAILED = 0x6000007; ///< Precondition jobs failed.
	public static final int IDDK_IREG_STOPPED = 0x6000008; ///< The job stopped.
	public static final int IDDK_IREG_TEMPLATE_GEN_FAILED = 0x600000A; ///< Template generation failed.
	public static final int IDDK_IREG_REG_DEDUPLICATED = 0x600000F; ///< Deduplicated error.
	public static final int IDDK_IREG_GALLERY_NOT_INIT = 0x6000011; ///< Gallery is not init.
	public static final int IDDK_IREG_ALG_FAILED = 0x6000012; ///< Failed.
	
	/**
	 * Storage module codes, prefix 0x09, covering the user gallery repository.
	 */
	public static final int IDDK_STORAGE_FAILED = 0x9000001; ///< There has error from storage module.
	public static final int IDDK_STORAGE_INVALID_PARAMETER = 0x9000002; ///< Invalid parameter.
	public static final int IDDK_STORAGE_OUT_OF_RANGE = 0x9000004; ///< Read or write out of range of an array or a cursor or an iterator.
	public static final int IDDK_STORAGE_GET_REPO_INSTANCE_FAILED = 0x9000005; ///< Get repository object to access the repository failed.
	public static final int IDDK_STORAGE_GET_USER_ITEM_FAILED = 0x9000006; ///< Failed to get user item from gallery repository.
	public static final int IDDK_STORAGE_PERSON_NOT_FOUND = 0x9000007; ///< The person does not exist in gallery repository.
	public static final int IDDK_STORAGE_PERSON_ALREADY_EXISTS = 0x9000008; ///< The person already exists in gallery repository.
	public static final int IDDK_STORAGE_ADD_USER_ITEM_FAILED = 0x9000009; ///< Failed to add user item to gallery repository.
	public static final int IDDK_STORAGE_ADD_USER_ROLE_FAILED = 0x900000A; ///< Failed to add user role or user group to gallery repository.
	public static final int IDDK_STORAGE_ADD_BIOGRAPHIC_INFO_FAILED = 0x900000B; ///< Failed to add biographic information of person to gallery repository.
	public static final int IDDK_STORAGE_ADD_IRIS_TEMPLATES_FAILED = 0x900000C; ///< Failed to add iris templates of person to gallery repository.
	public static final int IDDK_STORAGE_REMOVE_PERSONS_FAILED = 0x900000D; ///< Failed to remove the persons from gallery repository.
	public static final int IDDK_STORAGE_REMOVE_IRIS_TEMPLATES_FAILED = 0x900000E; ///< Failed to remove the iris templates of a person from gallery repository.
	public static final int IDDK_STORAGE_UPDATE_USER_ITEM_FAILED = 0x900000F; ///< Failed to update user item.
	public static final int IDDK_STORAGE_UPDATE_USER_ROLE_FAILED = 0x9000010; ///< Failed to update user role or user group of person.
	public static final int IDDK_STORAGE_UPDATE_USER_BLOB_FAILED = 0x9000011; ///< Failed to update user BLOB information of person.
	public static final int IDDK_STORAGE_UPDATE_BIOGRAPHIC_INFO_FAILED = 0x9000012; ///< Failed to update biographic information of person.
	public static final int IDDK_STORAGE_UPDATE_IRIS_TEMPLATES_FAILED = 0x9000013; ///< Failed to update iris templates of person.
	public static final int IDDK_STORAGE_LOAD_USER_GALLERY_FAILED = 0x9000014; ///< Failed to load basic information of all persons from gallery repository.
	public static final int IDDK_STORAGE_METHOD_NOT_SUPPORT = 0x9000015; ///< Call method not support in the class yet.
	public static final int IDDK_STORAGE_EXCEED_MAX_ALLOWED_USERS = 0x9000016; ///< Exceeded the maximum allowed number of users in user gallery.
	public static final int IDDK_STORAGE_EXCEED_MAX_ALLOWED_IRIS_TEMPLATES = 0x9000017; ///< Exceeded the maximum allowed number of iris templates in user gallery.
	public static final int IDDK_STORAGE_EXCEED_MAX_ALLOWED_IRIS_TEMPLATES_PER_ID = 0x9000018; ///< Exceeded the maximum allowed number of iris templates for one person in user gallery.
	public static final int IDDK_STORAGE_USER_GALLERY_INCONSISTENT = 0x9000019; ///< State of user gallery is inconsistent.

	/**
	 * Face-eye tracking codes, prefix 0x02.
	 */
	public static final int IDDK_FE_ALG_CREATE_FAILED = 0x2000001; ///< Create algorithm failed.
	public static final int IDDK_FE_CONF_RES_NOT_AVAILABLE = 0x2000006; ///< Get module config for face-eye tracking module failed.
	
	/**
	 * Face-iris capture codes, prefix 0x08.
	 */
	public static final int IDDK_IS_CAPTURE_FUNC_NOT_INIT = 0x8000001; ///< The capture function is not init.
	public static final int IDDK_IS_INVALID_PARAMETER = 0x8000003; ///< Invalid parameter.
	public static final int IDDK_IS_INVALID_USER_ID = 0x8000004; ///< The user id is invalid.
	public static final int IDDK_IS_GALLERY_NOT_INIT = 0x8000005; ///< The gallery is not init.
	public static final int IDDK_IS_IS_NOT_INIT = 0x8000007; ///< The face-iris capture module is not init.
	public static final int IDDK_IS_INTERNAL_ERROR = 0x8000008; ///< Internal error.
	public static final int IDDK_IS_USER_NO_IRIS_TPL = 0x8000009; ///< This user has no template for iris.

	/**
	 * Config codes, prefix 0x0A.
	 */
	public static final int IDDK_CF_NOT_SUPPORTED = 0xA000001; ///< The config is not supported.
	public static final int IDDK_CF_RES_NOT_FOUND = 0xA000002; ///< The config res not found.
	
	/**
	 * Codes with prefix 0x0D, for config problems.
	 */
	public static final int IDDK_IC_CONF_EMPTY = 0xD000001; ///< The config is empty.
	public static final int IDDK_IC_INCOMPATIBLE_CONF = 0xD000002; ///< The config is incompatible.

	/**
	 * UVC camera codes, prefix 0x0E.
	 */
	public static final int IDDK_UVC_DEVICE_NOT_FOUND = 0xE000001; ///< The UVC device not found.
	public static final int IDDK_UVC_CAMERA_ACCESS_DENIED = 0xE000002; ///< The UVC camera access denied.
	public static final int IDDK_UVC_DEVICE_ACCESS_DENIED = 0xE000003; ///< The UVC device access denied.
	
	/**
	 * Kept fixed so that a GemResult serialized by one build still reads back in another. Change
	 * it only when the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 1360826667806852921L;

	/**
	 * The value is whatever the no-argument GemValue constructor sets.
	 */
	public GemResult() {
		super();
	}
	
	/**
	 * Accepts any int; it is not checked against the constants above.
	 */
	public GemResult(int value) {
		super(value);
	}
	
	/**
	 * Copy constructor that hands the source to GemValue.
	 */
	public GemResult(GemResult gemValue) {
		super(gemValue);
	}
	
	/**
	 * Case labels must be compile-time constants with distinct values, so a new constant equal to
	 * an existing one stops this switch from compiling. A new code also needs its own case here,
	 * or it prints the default text.
	 */
	@Override
	public final String toString() {
		
		// Returned for any value that has no case below.
		String description = "Invalid value";
		
		// Several messages repeat across modules. "Invalid parameter." is used for 0x6000003,
		// 0x9000002 and 0x8000003, so the text alone cannot identify the code; log the number
		// alongside it.
		switch (value) {
		case IDDK_OK:
			description = "Success.";
			break;
		case IDDK_INVALID_PARAM:
			description = "The parameter is invalid.";
			break;
		case IDDK_NOT_INITIALIZED:
			description = "Data was not initialized.";
			break;
		case IDDK_SENSOR_NOT_OPEN:
			description = "The sensor is not open.";
			break;
		case FIC_SENSOR_NOT_FOUND:
			description = "No sensor found.";
			break;
		case IDDK_START_FAILED:
			description = "The sensor start failed.";
			break;
		case IDDK_SETTING_NOT_SUPPORTED:
			description = "The current setting for sensor is not supported.";
			break;
		case IDDK_BUFFER_TOO_SMALL:
			description = "The memory size of buffer is not enough to process.";
			break;
		case IDDK_NOT_STREAMING:
			description = "The camera can not streaming.";
			break;
		case IDDK_NOT_SUPPORTED:
			description = "The command is not supported.";
			break;
		case IDDK_OUT_OF_RANGE:
			description = "Read or write out of range of an array or a cursor or an iterator.";
			break;
		case IDDK_FRAME_NOT_QUALIFIED:
			description = "Iris frame is not qualified.";
			break;
		case IDDK_NO_FRAME_AVAILABLE:
			description = "No capture frame available.";
			break;
		case IDDK_CAPTURE_BUSY:
			description = "The capture is in progress for capturing iris images.";
			break;
		case IDDK_NO_CAPTURE:
			description = "No capture for iris images was done.";
			break;
		case IDDK_OUT_OF_MEMORY:
			description = "Not enough memory to process.";
			break;
		case IDDK_EYES_DETECTOR_CREATE_FAILED:
			description = "Failed to create eye-detector algorithm.";
			break;
		case IDDK_IRIS_CAPTURE_INIT_FAILED:
			description = "Initialization failed for Iris-Capture algorithm.";
			break;
		case IDDK_IMAGE_FORMAT_NOT_SUPPORTED:
			description = "The image format is not supported.";
			break;
		case IDDK_TIMEOUT:
			description = "There is timeout.";
			break;
		case IDDK_CAPTURE_ABORTED:
			description = "The capture was aborted while it is running.";
			break;
		case IDDK_INVALID_OPERATION:
			description = "Invalid operation.";
			break;
		case IDDK_CAPTURE_NO_VALID_LICENSE:
			description = "No valid license found.";
			break;
			
		case IDDK_SENSOR_OPEN_FAILED:
			description = "The iris sensor open failed.";
			break;
		case IDDK_SENSOR_MEMORY_ALLOCATED_FAILED:
			description = "The sensor allocate memory failed.";
			break;
		case IDDK_SENSOR_DISCONNECTED:
			description = "The iris sensor is not connected.";
			break;
		case IDDK_SENSOR_BUSY:
			description = "Sensor busy.";
			break;
		case IDDK_SENSOR_NO_MORE_DATA:
			description = "No more data for capturing = no frame detected.";
			break;
		case IDDK_SENSOR_READ_TIMEOUT:
			description = "The sensor read timeout.";
			break;
		case IDDK_SENSOR_UNSUPPORTED_IMAGE_FORMAT:
			description = "The image format is unsupported.";
			break;
		case IDDK_SENSOR_UNHANDLED_NATIVE_IMAGE_FORMAT:
			description = "The sensor unhandled native image format.";
			break;
		case IDDK_SENSOR_NO_PREVIEW_FORMAT:
			description = "No preview format.";
			break;
		case IDDK_SENSOR_ALREADY_OPENED:
			description = "The sensor already opened.";
			break;
			
		case IDDK_LICENSE_INVALID:
			description = "The license is invalid.";
			break;
			
		case IDDK_IREG_NOT_INITIALIZED:
			description = "The iris recognition module is not initialized.";
			break;
		case IDDK_IREG_INVALID_PARAMETER:
			description = "Invalid parameter.";
			break;
		case IDDK_IREG_MEMORY_ALLOCATED_FAILED:
			description = "Memory allocation failed.";
			break;
		case IDDK_IREG_NOT_SUPPORT:
			description = "Not support.";
			break;
		case IDDK_IREG_CREATE_ALG_FAILED:
			description = "Create algorithm failed.";
			break;
		case IDDK_IREG_PRECONDITION_JOBS_FAILED:
			description = "Precondition jobs failed.";
			break;
		case IDDK_IREG_STOPPED:
			description = "The job stopped.";
			break;
		case IDDK_IREG_TEMPLATE_GEN_FAILED:
			description = "Template generation failed.";
			break;
		case IDDK_IREG_REG_DEDUPLICATED:
			description = "Deduplicated error.";
			break;
		case IDDK_IREG_GALLERY_NOT_INIT:
			description = "Gallery is not init.";
			break;
		case IDDK_IREG_ALG_FAILED:
			description = "Failed.";
			break;
			
		case IDDK_STORAGE_FAILED:
			description = "There has error from storage module.";
			break;
		case IDDK_STORAGE_INVALID_PARAMETER:
			description = "Invalid parameter.";
			break;
		case IDDK_STORAGE_OUT_OF_RANGE:
			description = "Read or write out of range of an array or a cursor or an iterator.";
			break;
		case IDDK_STORAGE_GET_REPO_INSTANCE_FAILED:
			description = "Get repository object to access the repository failed.";
			break;
		case IDDK_STORAGE_GET_USER_ITEM_FAILED:
			description = "Failed to get user item from gallery repository.";
			break;
		case IDDK_STORAGE_PERSON_NOT_FOUND:
			description = "The person does not exist in gallery repository.";
			break;
		case IDDK_STORAGE_PERSON_ALREADY_EXISTS:
			description = "The person already exists in gallery repository.";
			break;
		case IDDK_STORAGE_ADD_USER_ITEM_FAILED:
			description = "Failed to add user item to gallery repository.";
			break;
		case IDDK_STORAGE_ADD_USER_ROLE_FAILED:
			description = "Failed to add user role or user group to gallery repository.";
			break;
		case IDDK_STORAGE_ADD_BIOGRAPHIC_INFO_FAILED:
			description = "Failed to add biographic information of person to gallery repository.";
			break;
		case IDDK_STORAGE_ADD_IRIS_TEMPLATES_FAILED:
			description = "Failed to add iris templates of person to gallery repository.";
			break;
		case IDDK_STORAGE_REMOVE_PERSONS_FAILED:
			description = "Failed to remove the persons from gallery repository.";
			break;
		case IDDK_STORAGE_REMOVE_IRIS_TEMPLATES_FAILED:
			description = "Failed to remove the iris templates of a person from gallery repository.";
			break;
		case IDDK_STORAGE_UPDATE_USER_ITEM_FAILED:
			description = "Failed to update user item.";
			break;
		case IDDK_STORAGE_UPDATE_USER_ROLE_FAILED:
			description = "Failed to update user role or user group of person.";
			break;
		case IDDK_STORAGE_UPDATE_USER_BLOB_FAILED:
			description = "Failed to update user BLOB information of person.";
			break;
		case IDDK_STORAGE_UPDATE_BIOGRAPHIC_INFO_FAILED:
			description = "Failed to update biographic information of person.";
			break;
		case IDDK_STORAGE_UPDATE_IRIS_TEMPLATES_FAILED:
			description = "Failed to update iris templates of person.";
			break;
		case IDDK_STORAGE_LOAD_USER_GALLERY_FAILED:
			description = "Failed to load basic information of all persons from gallery repository.";
			break;
		case IDDK_STORAGE_METHOD_NOT_SUPPORT:
			description = "Call method not support in the class yet.";
			break;
		case IDDK_STORAGE_EXCEED_MAX_ALLOWED_USERS:
			description = "Exceeded the maximum allowed number of users in user gallery.";
			break;
		case IDDK_STORAGE_EXCEED_MAX_ALLOWED_IRIS_TEMPLATES:
			description = "Exceeded the maximum allowed number of iris templates in user gallery.";
			break;
		case IDDK_STORAGE_EXCEED_MAX_ALLOWED_IRIS_TEMPLATES_PER_ID:
			description = "Exceeded the maximum allowed number of iris templates for one person in user gallery.";
			break;
		case IDDK_STORAGE_USER_GALLERY_INCONSISTENT:
			description = "State of user gallery is inconsistent.";
			break;
			
		case IDDK_FE_ALG_CREATE_FAILED:
			description = "Create algorithm failed.";
			break;
		case IDDK_FE_CONF_RES_NOT_AVAILABLE:
			description = "Get module config for face-eye tracking module failed.";
			break;
			
		case IDDK_IS_CAPTURE_FUNC_NOT_INIT:
			description = "The capture function is not init.";
			break;
		case IDDK_IS_INVALID_PARAMETER:
			description = "Invalid parameter.";
			break;
		case IDDK_IS_INVALID_USER_ID:
			description = "The user id is invalid.";
			break;
		case IDDK_IS_GALLERY_NOT_INIT:
			description = "The gallery is not init.";
			break;
		case IDDK_IS_IS_NOT_INIT:
			description = "The face-iris capture module is not init.";
			break;
		case IDDK_IS_INTERNAL_ERROR:
			description = "Internal error.";
			break;
		case IDDK_IS_USER_NO_IRIS_TPL:
			description = "This user has no template for iris.";
			break;
			
		case IDDK_CF_NOT_SUPPORTED:
			description = "The config is not supported.";
			break;
		case IDDK_CF_RES_NOT_FOUND:
			description = "The config res not found.";
			break;	
			
		case IDDK_IC_CONF_EMPTY:
			description = "The config is empty.";
			break;
		case IDDK_IC_INCOMPATIBLE_CONF:
			description = "The config is incompatible.";
			break;
			
		case IDDK_UVC_DEVICE_NOT_FOUND:
			description = "The UVC device not found.";
			break;
		case IDDK_UVC_CAMERA_ACCESS_DENIED:
			description = "The UVC camera access denied.";
			break;
		case IDDK_UVC_DEVICE_ACCESS_DENIED:
			description = "The UVC device access denied.";
			break;
			
		}
		
		return description;
	}
}
