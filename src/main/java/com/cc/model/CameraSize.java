/*
 * Holds a camera width and height and computes their width-to-height ratio, rounded to at most
 * five decimals.
 */
package com.cc.model;

import java.text.DecimalFormat;

/**
 * A camera preview or picture size; the proportion is width / height, formatted like CameraUtil.df.
 */
public class CameraSize {
	private static final DecimalFormat df = new DecimalFormat("#.#####");
	private int width;
	private int height;

	public CameraSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public double getProportion() {
		// The ratio is formatted and parsed back. Example: 1920 x 1080 gives 1.7777…, formatted to
		// 1.77778, so sizes with equal ratios compare equal as doubles.
		return Double.parseDouble(df.format(width * 1.0 / height));
	}
}
