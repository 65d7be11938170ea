/*
 * Holds one native context pointer fixed at construction and passes it with every command to one
 * native method; IrisReg creates it right after nativeInit, from its mJniContext.
 */
package com.evbefen.mirisreg704;

import java.nio.ByteBuffer;

class NativeHelperImpl implements NativeHelper {
	private long jniContext;
	private native int doCommandNative(long jniContext, int cmd, ByteBuffer param);
	
	public NativeHelperImpl(long context) {
		jniContext = context;
	}
	
	@Override
	public final int doCommand(int cmd, ByteBuffer param) {
		return doCommandNative(jniContext, cmd, param);
	}

	@Override
	public final long getJniContext() {
		return jniContext;
	}
}
