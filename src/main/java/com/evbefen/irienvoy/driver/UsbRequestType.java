package com.evbefen.irienvoy.driver;

/**
 * Standard USB bmRequestType bytes: 0x41 vendor host-to-interface, 0xC1 vendor interface-to-host.
 */
public interface UsbRequestType  {

    /** Request Type (Host to Device Class) Control Message */
    public static final int USB_REQUEST_TYPE_HOST_TO_DEVICE = 0x41;
    
    /** Request Type (Device to Host Class) Control Message */
    public static final int USB_REQUEST_TYPE_DEVICE_TO_HOST = 0xC1;

    /** Request Type Clear Feature */
    public static final int USB_REQUEST_TYPE_CLEAR_FEATURE = 0x02;

}
