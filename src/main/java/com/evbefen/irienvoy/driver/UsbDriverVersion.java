package com.evbefen.irienvoy.driver;

/**
 * Driver identity, reported as a name with major.minor.build, here 1.0.0.
 */
public interface UsbDriverVersion {
	
	/** Driver Name */
	public static final String USB_DRIVER_NAME				= "EvbeFen Device Driver";
	
	/** Driver Major Version */
	public static final int USB_DRIVER_MAJOR_VERSION 		= 0x01;
	
	/** Driver Minor Version */
	public static final int USB_DRIVER_MINOR_VERSION 		= 0x00;
	
	/** Driver Build Version */
	public static final int USB_DRIVER_BUILD_VERSION 		= 0x00;
}
