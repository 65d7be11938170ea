package com.evbefen.mqel704;

import java.nio.ByteBuffer;

/**
 * Holds one native handle, passed on every native call.
 */
class NativeHelperImpl implements NativeHelper {
	private long nativeHandle;

	public NativeHelperImpl(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	private native int doJniCommandNative(long jniHandle, int type,
			ByteBuffer buffer, String str);
	
	private native int doCommandNative(long jniHandle, int type, ByteBuffer b);
	
	/**
	 * Passes null as the string argument.
	 */
	public final int doJniCommand(int type, ByteBuffer buffer) {
		return doJniCommandNative(nativeHandle, type, buffer, null);
	}
	
	public final int doCommand(int type, ByteBuffer b) {
		return doCommandNative(nativeHandle, type, b);
	}
}
