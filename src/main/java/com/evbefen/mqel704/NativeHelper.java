package com.evbefen.mqel704;

import java.nio.ByteBuffer;

/**
 * Two entry points, each taking a type code and a buffer.
 */
public interface NativeHelper {
	public int doJniCommand(int type, ByteBuffer b);

	public int doCommand(int type, ByteBuffer b);
}
