/*
 * Callbacks for USB stop, an already running looper, and device not found.
 */
package com.evbefen.irienvoy.driver;

public interface IUsbConnectionHandler {
	void onUsbStopped();
	void onErrorLooperRunningAlready();
	void onDeviceNotFound();
}
