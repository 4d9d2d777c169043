/*
 * Pair of float dimensions with no setters, so both values stay as passed to the constructor.
 */
package com.cc.model;

/**
 * A width and height as floats, such as the screen dpi.
 */
public class FloatSize {
	private float width;
	private float height;

	public FloatSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
