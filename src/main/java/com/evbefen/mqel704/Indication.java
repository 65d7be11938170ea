package com.evbefen.mqel704;

/**
 * Provides all possible status of indication.
 * 
 * You can check the state of the subject by reading guide information.
 */
public class Indication{
	/** Unknown state. */
	public final static int UNKNOWN  = 0x00; 
	
	/** Good position. */
	public final static int GOOD = 0x01;
	
	/** Not good position. */
	public final static int NOT_GOOD = 0x02;
	
	/** Move closer for capturing. */
	public final static int CAPTURE_MOVE_CLOSER = 0x03; 
	
	/** Move farther for capturing. */
	public final static int CAPTURE_MOVE_FARTHER = 0x04;
	
	/** Look straight for capturing. */
	public final static int CAPTURE_LOOK_STRAIGHT = 0x05;
	
	/** Open eyes fully for capturing. */
	public final static int CAPTURE_OPEN_EYE_FULL = 0x06;
	
	/** No eye detected for capturing. */
	public final static int CAPTURE_NO_EYE = 0x07;
	
	/** Indicator that left eye capturing is finished. */
	public final static int CAPTURE_INDICATION_LEFT_FINISH = 0x08;
	
	/** Indicator that right eye capturing is finished. */
	public final static int CAPTURE_INDICATION_RIGHT_FINISH = 0x09;
	
	/** Scene is too bright for capturing. */
	public final static int CAPTURE_INDICATION_TOO_BRIGHT = 0x0A;
	
	/** Scene is too dark for capturing. */
	public final static int CAPTURE_INDICATION_TOO_DARK = 0x0B;
}
