package com.evbefen.mqel704;

/**
 * Contains information of an image, such as width, height, 
 * format, kind, compress option/value, and data.<br/>
 * The user can set all, some of those information fields, 
 * and can get the value of each information field.
 */
public class ImageData {

	private int imageFormat; 
	private int imageKind;
	private float compressValue; 
	private int compressOption;
	private int imageWidth; 
	private int imageHeight; 
	/**
	 * Held by reference. Constructors and setters store the caller's array without copying it, and
	 * getData returns that same array, so a write on either side shows up on both.
	 */
	private byte[] imageData;
	private int totalScore;


	/**
	 * Create a <code>ImageData</code> object with default attributes.
	 */
	public ImageData(){
		// The default object is an empty image, with width and height 0 and data null. Readers
		// must check getData for null before using it.
		imageKind = ImageKind.IDDK_IKIND_K2;
		imageFormat = ImageFormat.IDDK_IFORMAT_MONO_RAW;
		// Only the constructors and setCompressParams assign compressValue.
		compressValue = 100.0f; 
		imageWidth = 0; 
		imageHeight = 0; 
		imageData = null;
		totalScore = 0;
	}

	/**
	 * Create a <code>ImageData</code> object with specified image attributes. 
	 * @param kind - the image kind of this image. See <code>ImageKind</code> class for the possible values.
	 * @param format - the image format of this image. See <code>ImageFormat</code> class for the possible values.
	 * @param width - the width of this image.
	 * @param height - the height of this image.
	 * @param data - the image data of this image.
	 */
	public ImageData(int kind, int format, int width, int height, byte[] data){
		this.imageKind = kind;
		this.imageFormat = format;
		this.imageWidth = width; 
		this.imageHeight = height;
		this.imageData = data;
		this.compressValue = 100.0f;
		this.totalScore = 0;
	}
	
	/**
	 * Create a <code>ImageData</code> object with specified image attributes. 
	 * @param kind - The image kind of this image. See <code>ImageKind</code> class for the possible values.
	 * @param format - The image format of this image. See <code>ImageFormat</code> class for the possible values.
	 * @param width - The width of this image.
	 * @param height - The height of this image.
	 * @param data - The image data of this image.
	 * @param totalScore - The total score of this image.
	 */
	public ImageData(int kind, int format, int width, int height, byte[] data, int totalScore) {
		this.imageKind = kind;
		this.imageFormat = format;
		this.imageWidth = width; 
		this.imageHeight = height;
		this.imageData = data;
		this.totalScore = totalScore;
	}
	

	/**
	 * Get the image format of this image.
	 * @return the image format of this image.
	 * @see ImageFormat
	 */
	public int getFormat() { return this.imageFormat; }
	
	/**
	 * Get the image kind of this image.
	 * @return the image kind of this image.
	 * @see ImageKind
	 */
	public int getKind() { return this.imageKind; }

	/**
	 * Set the image kind of this image.
	 * @param kind - The kind of this image.
	 * @see ImageKind
	 */
	public void setKind(int kind){ this.imageKind = kind; }

	/**
	 * Set an image format for the image.
	 * @param format - The format of the image.
	 * @see ImageFormat
	 */
	public void setFormat(int format){ this.imageFormat = format; }
	
	/**
	 * Set compress/decompress option and compress value used only for compressed image format.
	 * The option parameter is not used now.
	 * @param option - Specify options for compress/decompress. 
	 * @param value - Depending on option, but you can always set quality level at this value.
	 * @see ImageFormat
	 */
	public void setCompressParams(int option, float value){ this.compressValue = value; }
	
	/**
	 * Get the image data of this image.
	 * @return The byte array image data of this image.
	 */
	public byte[] getData(){ return this.imageData; }
	
	/**
	 * Set the image data of this image.
	 * @param data - Assign the image data of this image.
	 */
	public void setData(byte[] data){ this.imageData = data; }
	
	/**
	 * Get the width of this image.
	 * @return The width of this image.
	 */
	public int getWidth(){ return this.imageWidth; }
	
	/**
	 * Set the width of this image.
	 * @param width - Assign the width of this image.
	 */
	public void setWidth(int width){ this.imageWidth = width; }
	
	/**
	 * Get the height of this image.
	 * @return The height of this image.
	 */
	public int getHeight(){ return this.imageHeight; }
	
	/**
	 * Set the height of this image.
	 * @param height - Assign the height of this image.
	 */
	public void setImageHeight(int height){ this.imageHeight = height; }
	
	/**
	 * Set the format, width and height of this image.
	 * @param format - The format of this image.
	 * @param width - The width of this image.
	 * @param height - The height of this image.
	 */
	public void setAttributes(int format, int width, int height){ 
		// Kind, data and score are left unchanged. The byte array is neither resized nor checked
		// against the new width and height.
		this.imageFormat = format; 
		this.imageWidth = width; 
		this.imageHeight = height; 
	}
	
	/**
	 * Set all attributes to complete this image.
	 * @param kind - The image kind of this image.
	 * @param format - The image format of this image.
	 * @param width - The width of this image.
	 * @param height - The height of this image.
	 * @param data - The image data of this image.
	 */
	public void setImage(int kind, int format, int width, int height, byte[] data){ 
		// Replaces every field except compressValue and totalScore.
		this.imageKind = kind;
		this.imageFormat = format; 
		this.imageWidth = width; 
		this.imageHeight = height; 
		this.imageData = data;
	}
	
	/**
	 * Set total score of this image.
	 * @param totalScore - The total score of this image.
	 */
	public void setTotalScore(int totalScore){ 
		this.totalScore = totalScore;
	}
	
	/**
	 * Get the total score of this image.
	 * @return totalScore -  The total score of this image.
	 */
	public int getTotalScore(){ 
		return this.totalScore;
	}
}
