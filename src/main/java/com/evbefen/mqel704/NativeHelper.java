package com.evbefen.mqel704;

import java.nio.ByteBuffer;

/**
 * Two entry points, each taking a type code and a buffer.
 */
public abstract interface NativeHelper {
	public abstract int doJniCommand(int type, ByteBuffer b);

	public abstract int doCommand(int type, ByteBuffer b);
}
