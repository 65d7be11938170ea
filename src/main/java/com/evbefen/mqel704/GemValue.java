/*
 * A serializable holder of one int code: the no-argument constructor starts at zero, and the copy
 * constructor takes another holder's code.
 */
package com.evbefen.mqel704;

/**
 * Holds one int code; GemResult gives it its text.
 */
public class GemValue implements java.io.Serializable {

	protected int value;

	public GemValue() {
		this.value = 0;
	}

	public GemValue(int value) {
		this.value = value;
	}

	public GemValue(GemValue another) {
		this.value = another.value;
	}

	private static final long serialVersionUID = 1360826667806852920L;
}
