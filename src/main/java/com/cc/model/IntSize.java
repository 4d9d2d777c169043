/*
 * Pair of whole-number dimensions with no setters, so both stay as passed to the constructor.
 */
package com.cc.model;

/**
 * A width and height in whole units, such as screen pixels.
 */
public class IntSize {
	private int width;
	private int height;

	public IntSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
