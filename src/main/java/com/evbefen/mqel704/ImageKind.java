/*
 * Defines plain int image-kind constants that ImageData keeps in its kind field through its
 * constructors, setKind or setImage; the no-argument ImageData constructor defaults to
 * IDDK_IKIND_K2.
 */
package com.evbefen.mqel704;

/**
 * Defines image kinds.
 * 
 * @see ImageData
 */
public class ImageKind{

	/** Unknown image kind. */
	public static final int IDDK_IKIND_UNKNOWN = 0x00000000;
	
	public static final int IDDK_IKIND_K1 = 0x00000001;
	public static final int IDDK_IKIND_K2 = 0x00000002;
	public static final int IDDK_IKIND_K3 = 0x00000003;
	public static final int IDDK_IKIND_K7 = 0x00000007;
	
	/**
	 * These values run consecutively from 0x1007 to 0x100D, so their numeric order differs from
	 * the order of the numbers in their names.
	 */
	public static final int IDDK_IKIND_K7_1_5 = 0x00001007;
	public static final int IDDK_IKIND_K7_2_5 = 0x00001008;
	public static final int IDDK_IKIND_K7_3_5 = 0x00001009;
	public static final int IDDK_IKIND_K7_5_0 = 0x0000100A;
	public static final int IDDK_IKIND_K7_2_0 = 0x0000100B;
	public static final int IDDK_IKIND_K7_7_0 = 0x0000100C;
	public static final int IDDK_IKIND_K7_10_0 = 0x0000100D;
	
}
