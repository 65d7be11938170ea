package com.evbefen.irienvoy.driver;

/**
 * Driver status codes: zero is success and every failure is negative, so a result below zero
 * always means an error.
 */
public interface UsbErrorCode {

	/** Success */
	public static final int USB_OK =  0x0;
	
	/** Invalid Parameters */
	public static final int USB_INVALID_PARAM = -0x1;
	
	/** Read Data Error */
	public static final int USB_READ_FAILED = -0x2;
	
	/** Write Data Error */
	public static final int USB_WRITE_FAILED = -0x3;
	
	/** Control Message Failure */
	public static final int USB_CONTROL_FAILED = -0x4;
	
	/** Null Pointer Exception */
	public static final int USB_NULL_POINTER_EXCEPTION = -0x5;
	
	/** Unsupported Control or Message */
	public static final int USB_UNSUPPORTED_MSG = -0x6;
	
	/** USB Connection Not Access */
	public static final int USB_ACCESS_ERROR = -0x7;
	
	/** USB Device Not Found */
	public static final int USB_DEV_NOT_FOUND = -0x8;

}
