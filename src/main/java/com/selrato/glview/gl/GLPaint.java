/*
 * Holds stroke settings for drawing: an ARGB color int, a line width and whether a path is closed.
 * It can also split the color into 0..255 RGBA parts with the color channels premultiplied by
 * alpha.
 */
package com.selrato.glview.gl;

import com.selrato.common.util.MyDebugUtils;

public class GLPaint {
	private float lineWidth = 1.0f;
	/**
	 * Packed as 0xAARRGGBB; the default 0 is fully transparent.
	 */
	private int color = 0;
	private boolean closedPath = false;

	public GLPaint() {
	}

	@Override
	public String toString() {
		// The hex color drops leading zeros.
		return String.format("Color: 0x%s, width:%f, closed: %s",
				Integer.toHexString(color), lineWidth, closedPath);
	}

	public void setClosedPath(boolean closed) {
		this.closedPath = closed;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public boolean isClosedPath() {
		return closedPath;
	}

	public int[] getColor4x() {
		return getColor4x(color);
	}

	// Returns {r, g, b, a} in 0..255 with the color channels premultiplied by alpha
	public static int[] getColor4x(int color) {
		// The unsigned shift keeps alpha from turning negative when its top bit is set.
		final float a = (color >>> 24) / 255f;
		// Adding 0.5 before the int cast rounds to nearest: 0x80FF0000 gives a=128/255, red 128.5
		// and alpha 128.5, so {128, 0, 0, 128}.
		final float[] fc = {
				((color >> 16) & 0xff) * a + 0.5f,
				((color >> 8) & 0xff) * a + 0.5f,
				((color) & 0xff) * a + 0.5f,
				255 * a + 0.5f
		};
		final int[] ic = {
				(int) fc[0],
				(int) fc[1],
				(int) fc[2],
				(int) fc[3]
		};
		return ic;
	}

	public void setLineWidth(float width) {
		// Negative widths fail the assertion.
		MyDebugUtils.assertTrue(width >= 0.0f);
		lineWidth = width;
	}

	public float getLineWidth() {
		return lineWidth;
	}
}
