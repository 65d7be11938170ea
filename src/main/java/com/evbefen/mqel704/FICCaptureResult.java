/*
 * Reads a capture result code as bit flags, 0x01 for a qualified left iris, 0x02 right and 0x04
 * unknown side, each tested on its own.
 */
package com.evbefen.mqel704;

/**
 * The class {@code com.evbefen.mqel704.FICCaptureResult} managed the information of final capture result
 */
public class FICCaptureResult {
	private static int RE_LEFT_IRIS_QUALIFIED      	= 0x01;
	private static int RE_RIGHT_IRIS_QUALIFIED     	= 0x02;
	private static int RE_UNKNOWN_IRIS_QUALIFIED    = 0x04;
	private int m_resultCode;
	
	//Constructor
	public FICCaptureResult(int resultCode)
    {        
		m_resultCode = resultCode;
    }
	
	public boolean hasBestLeftIris()
    {
        // Masking keeps only this bit, so others never interfere: code 0x05 gives 0x05 & 0x01 =
        // 0x01, true.
        if (RE_LEFT_IRIS_QUALIFIED == (RE_LEFT_IRIS_QUALIFIED & this.m_resultCode))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
	
	public boolean hasBestRightIris()
    {
        // With code 0x05, 0x05 & 0x02 is 0, so this returns false.
        if (RE_RIGHT_IRIS_QUALIFIED == (RE_RIGHT_IRIS_QUALIFIED & this.m_resultCode))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
	
	public boolean hasBestUnknownIris()
	{
	    if (RE_UNKNOWN_IRIS_QUALIFIED == (RE_UNKNOWN_IRIS_QUALIFIED & this.m_resultCode))
	    {
	        return true;
	    }
	    else
	    {
	        return false;
	    }
	}
}
