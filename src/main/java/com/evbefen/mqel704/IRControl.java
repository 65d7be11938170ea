package com.evbefen.mqel704;

/**
 * Interface <code>IRControl</code> provides the functions to control the illumination, such as 
 * turning the infrared LEDs on and off.
 */
public interface IRControl{

	/**
	 * Turn on the infrared LEDs.
	 */
	void start();

	/**
	 * Turn off the infrared LEDs.
	 */
	void stop();


}
