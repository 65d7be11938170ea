package com.evbefen.mirisreg704;

/**
 * The class {@code com.evbefen.mirisreg704.GalleryInfo} represents information of a Gallery
 */
public class GalleryInfo {
	
	/**
	 * No Java code writes these fields after construction, and there are no setters.
	 * IrisReg.getGalleryInfo passes this object to the native layer, so a 0 from a getter can mean
	 * that call was never made.
	 */
	private int usedIrisTemplates;
	private int maxIrisTemplates;
	private int maxIds;
	private int maxIrisTemplatesPerId = 0;
	
	public GalleryInfo() {
		//Default value for information is 0
		this.maxIrisTemplates = 0;
		this.maxIds = 0;
		this.usedIrisTemplates = 0;
	}

	/**
	 * Gets the number of Iris templates which are enrolled in the Gallery
	 * @return the number of enrolled Iris templates
	 */
	public int countIrisTplSlots() {
		return this.usedIrisTemplates;
	}

	/**
	 * Gets the maximum number of Iris templates which are allowed to be enrolled in the gallery
	 * @return the maximum number of Iris templates
	 */
	public int maxIrisTplSlots() {
		return this.maxIrisTemplates;
	}

	/**
	 * Gets the maximum number of Ids which are allowed to be enrolled in the gallery
	 * @return the maximum number of Ids
	 */
	public int maxUserIds() {
		return this.maxIds;
	}

	/**
	 * Gets the maximum number of Iris templates which are allowed to be enrolled per an Id in the gallery
	 * @return the maximum number of Iris templates per Id
	 */
	public int maxIrisTemplatesPerId() {
		return this.maxIrisTemplatesPerId;
	}
}
