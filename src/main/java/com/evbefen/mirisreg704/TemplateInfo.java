package com.evbefen.mirisreg704;

/**
 * The class {@code com.evbefen.mirisreg704.TemplateInfo} represents information of Template
 */
public class TemplateInfo {

	//Version of template that stored in Gallery
	private int templateVersion;

	//Version of SDK that created the template
	private int creatorVersion;

	//Number of left-eye iris templates
	private int leftIrisCount;

	//Number of right-eye iris templates
	private int rightIrisCount;

	//Number of unknown-eye iris templates
	private int unknownIrisCount;

	//Number of Iris templates
	private int totalIrisCount;

	/**
	 * All fields start at 0 and there are no setters. IrisReg.getIrisTemplateInfo passes the
	 * object to the native layer, so zeros can mean that call was never made.
	 */
	public TemplateInfo() {
		super();

		//Default value for information is 0
		this.templateVersion = 0;
		this.creatorVersion = 0;
		this.leftIrisCount = 0;
		this.rightIrisCount = 0;
		this.unknownIrisCount = 0;
		this.totalIrisCount = 0;
	}

	/**
	 * Values are stored as given. Nothing checks that totalIrisCount equals leftIrisCount +
	 * rightIrisCount + unknownIrisCount, or that any count is non-negative.
	 */
	public TemplateInfo(int templateVersion, int creatorVersion, int leftIrisCount, int rightIrisCount, int unknownIrisCount, int totalIrisCount) {
		this.templateVersion = templateVersion;
		this.creatorVersion = creatorVersion;
		this.leftIrisCount = leftIrisCount;
		this.rightIrisCount = rightIrisCount;
		this.unknownIrisCount = unknownIrisCount;
		this.totalIrisCount = totalIrisCount;
	}

	/**
	 * Gets the version of template that stored in Gallery
	 * @return template's version
	 */
	public int getTemplateVersion() { return this.templateVersion; }

	/**
	 * Gets the version of SDK that created the template
	 * @return creator's version
	 */
	public int getCreatorVersion() { return this.creatorVersion; }

	/**
	 * Gets the number of left-eye iris templates
	 * @return the number of left-eye iris templates
	 */
	public int getLeftIrisCount() { return this.leftIrisCount; }

	/**
	 * Gets the number of right-eye iris templates
	 * @return the number of right-eye iris templates
	 */
	public int getRightIrisCount() { return this.rightIrisCount; }

	/**
	 * Gets the number of Iris templates
	 * @return the number of Iris templates
	 */
	public int getTotalIrisCount() { return this.totalIrisCount; }

	/**
	 * Gets the number of unknown-eye iris templates
	 * @return the number of unknown-eye iris templates
	 */
	public int getUnknownIrisCount() {
		return unknownIrisCount;
	}
}
