package com.evbefen.mqel704;

/**
 * Callback for license validation failures.<br/>
 * The client can implement this to handle that situation.
 */
public interface ILicenseFailCallBack{

	/**
	 * Called when the license is not valid.
	 */
	void onLicenseFail();

}
