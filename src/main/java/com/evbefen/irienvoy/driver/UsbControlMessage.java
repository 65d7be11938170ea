package com.evbefen.irienvoy.driver;

/**
 * Control message kinds; 0xFF stands for any message outside read and write.
 */
public interface UsbControlMessage {

	/** Read Control Message */
	public static final int USB_READ_MESSAGE = 0x21;

	/** Write Control Message */
	public static final int USB_WRITE_MESSAGE = 0x22;

	/** Unsupported Control Message */
	public static final int USB_UNSUPPORTED_MESSAGE = 0xFF;
}
