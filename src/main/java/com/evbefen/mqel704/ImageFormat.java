package com.evbefen.mqel704;

/**
 * Defines the constants for the image format.
 * 
 * @see ImageData
 */
public class ImageFormat{
	
 	/** The raw (original) format of the infrared (monochrome) image. */
	public static final int IDDK_IFORMAT_MONO_RAW = 0x00000002;

	/** The jpeg-compressed format of the infrared (monochrome) image. */
	public static final int IDDK_IFORMAT_MONO_JPEG = 0x00000006;  // jpeg compression
	
	/** The jpeg2000-compressed format of the infrared (monochrome) image. */
	public static final int IDDK_IFORMAT_MONO_JPEG2000 = 0x0000000A;	// jpeg2000 compression
	
	/** The PNG-compressed format of the infrared (monochrome) image. */
	public static final int IDDK_IFORMAT_MONO_PNG = 0x0000000E;	// png compression
		
	/** The EVBEFEN raw format of the infrared (monochrome) image. */
	public static final int IDDK_IFORMAT_EVBEFEN_RAW = 0x00000082;

	
	/** The EVBEFEN <code>JPEG2000</code> compression format of the infrared (monochrome) image. */
	public static final int IDDK_IFORMAT_EVBEFEN_JPEG2000 = 0x0000008A;
	
	/** The ISO 2011 raw format of the infrared (monochrome) image. */
	public static final int IDDK_IFORMAT_ISO2011_RAW = 0x000B0002;

	/** The ISO 2011 JPEG2000-compressed format of the infrared (monochrome) image. */
	public static final int IDDK_IFORMAT_ISO2011_JPEG2000 = 0x000B000A;
}
