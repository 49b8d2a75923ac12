/*
 * Stand-in for com.otaliastudios:cameraview (the fork the canvas app calls; the served 2.7.2 lacks
 * some of its members): no camera device here, so the preview opens with no frames.
 */
package com.otaliastudios.cameraview.size;

public class AspectRatio {
	private final int x;
	private final int y;

	private AspectRatio(int x, int y) { this.x = x; this.y = y; }

	public static AspectRatio of(Size size) { return of(size.getWidth(), size.getHeight()); }

	public static AspectRatio of(int x, int y) {
		int a = Math.abs(x), b = Math.abs(y);
		while (b != 0) { int t = a % b; a = b; b = t; }
		if (a == 0) a = 1;
		return new AspectRatio(x / a, y / a);
	}

	public float toFloat() { return (float) x / y; }
}
