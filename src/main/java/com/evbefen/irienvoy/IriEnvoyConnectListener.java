/*
 * Five no-argument callbacks for device attach, detach, connect, disconnect and cancel.
 */
package com.evbefen.irienvoy;

public interface IriEnvoyConnectListener {
	public void onAttach();
	public void onDetach();
	public void onConnect();
	public void onDisconnect();
	public void onCancel();
}
