/*
 * Static lookup of supported USB devices. isDeviceSupported checks the vendor ID against three
 * values and then the product ID against a list. nameOfDevice maps a product ID to a display name
 * through a parallel array, and getPropFlag uses its own switch over product IDs.
 */
package com.evbefen.irienvoy.driver;

public class UsbProductId {

	/** Vendor ID */
	private static final int VID_EVBEFEN = 0x1F63; 
	/** Product ID */
	private static final int PID_IRIENVOY = 0x840F;
	private static final String NAME_IRIENVOY = "IriEnvoy-MK";
	
	private static final int PID_IM20T = 0x0189;
	private static final String NAME_IM20T = "iM20T";

	/** Vendor ID */
	private static final int VID_EVBEFEN_1 = 0x1BCF; 
	/** Product ID */  
	private static final int PID_IM20Q = 0x2CD1;
	private static final String NAME_IM20Q = "iM20Q";

	/** Vendor ID */
	private static final int VID_IRITIECH_2 = 0x8001; 
	/** Product ID */
	private static final int PID_IM26T = 0x018D;
	private static final String NAME_IM26T = "iM26T";
	private static final int PID_IC30M = 0x2D4F;  
	private static final String NAME_IC30M = "iC30M";
	private static final int PID_IC30 = 0x0286;
	private static final String NAME_IC30 = "IriEgisBK";
	private static final int PID_IRIEGIS = 0x0040;
	private static final String NAME_IRIEGIS = "HuahomBK";


	/**
	 * The two arrays are parallel: index i pairs a product ID with its name, so entries must be
	 * added or reordered in both together.
	 */
	private static int EvbeFen_PIDs[] = { PID_IRIENVOY, PID_IM20Q, PID_IC30M, PID_IC30, PID_IM26T};
	private static String EvbeFen_Names[] = { NAME_IRIENVOY, NAME_IM20Q, NAME_IC30M, NAME_IC30, NAME_IM26T};

	public static boolean isDeviceSupported(int VID, int PID)
	{
		boolean isSupported = false;

		// Vendor and product are checked separately, so any listed PID passes with any of the
		// three vendors; for example, VID 0x1BCF with PID 0x840F returns true.
		if((VID == VID_EVBEFEN)|| (VID == VID_EVBEFEN_1) || (VID == VID_IRITIECH_2))
		{
			for(int i=0; i< EvbeFen_PIDs.length; i++)
			{
				if(PID == EvbeFen_PIDs[i])
				{
					isSupported = true;
					break;	
				}
			}

		}
		else
		{
			isSupported = false;
		}

		return isSupported;
	}

	public static int numOfDeviceSupported()
	{
		return(EvbeFen_PIDs.length);
	}

	public static String nameOfDevice(int PID)
	{
		String strDevice = "";

		// The loop has no break, so the last match wins; an unlisted PID returns the empty string.
		for(int i=0; i< EvbeFen_PIDs.length; i++)
		{
			if(PID == EvbeFen_PIDs[i])
			{
				strDevice = EvbeFen_Names[i];
			}
		}

		return(strDevice);
	}

	public static int getPropFlag(int PID) {

		int propFlag = -1;

		// Six PIDs yield 0 and every other PID yields -1; PID_IM20T and PID_IRIEGIS get 0 here
		// although isDeviceSupported rejects them.
		switch (PID) {
		case PID_IRIENVOY:
		case PID_IM20Q:
		case PID_IC30M:
		case PID_IRIEGIS:
		case PID_IM20T:
		case PID_IM26T:
			propFlag = 0x0;
			break;

		}

		return propFlag;
	}
	
}
