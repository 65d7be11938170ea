package com.evbefen.mqel704;

/**
 * The class {@code com.evbefen.mqel704.CaptureStatus} manages the current iris capture status
 */
public class CaptureStatus {
	// The current status is idle
	public static final int IDDK_IDLE = 0;
	
	// The current status is ready to capture
	public static final int IDDK_READY = 1;
	
	// The current status is capturing an iris
	public static final int IDDK_CAPTURING = 2;
	
	// The current capturing an iris is completed
	public static final int IDDK_COMPLETE = 3;
	
	// The current status is abort
	public static final int IDDK_ABORT = 5;
	
	// The current status is time-out
	public static final int IDDK_TIMEOUT = 6;
	
	// The current status is recapture
	public static final int IDDK_RECAPTURE = 7;
}
