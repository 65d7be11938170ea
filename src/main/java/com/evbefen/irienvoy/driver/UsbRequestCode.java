package com.evbefen.irienvoy.driver;

/**
 * Request codes are read together with the request type, which is why reset and clear-feature both
 * use 0x01.
 */
public interface UsbRequestCode {
	
	/** Reset Device */
	public static final int USB_DEVICE_SOFT_RESET = 0x01;
	
	/** Get Firmware Version */
	public static final int USB_DEVICE_GET_VERSION = 0x02;
	
	/** Clear USB Feature */
	public static final int USB_DEVICE_CLEAR_FEATURE = 0x01;
	
	/** Get Sleeping Status */
	public static final int USB_GET_SLEEPING_STATUS = 0xE0;
	
	/** Get Firmware Version */
	public static final int USB_GET_REAL_VERSION = 0xE1;
	
}
