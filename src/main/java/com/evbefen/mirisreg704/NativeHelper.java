package com.evbefen.mirisreg704;

import java.nio.ByteBuffer;

/**
 * Callers here allocate a direct buffer and read results back from that same buffer after
 * doCommand.
 */
public interface NativeHelper {
	
	/**
	 *  Command to be issued to the JNI.
	 *  
	 * @param cmd - Command to execute
	 * @param param - The in/out param to the command
	 * @return An error code.
	 */
	public int doCommand(int cmd, ByteBuffer param);
	
	/**
	 *  Get pointer to JNI context.
	 * 
	 * @return The pointer that the JNI layer is currently using.
	 */
	public long getJniContext();
}
