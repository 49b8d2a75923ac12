/*
 * Stand-in for com.otaliastudios:cameraview (the fork the canvas app calls; the served 2.7.2 lacks
 * some of its members): no camera device here, so the preview opens with no frames.
 */
package com.otaliastudios.cameraview.size;

public class Size implements Comparable<Size> {
	private final int width;
	private final int height;

	public Size(int width, int height) { this.width = width; this.height = height; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	@Override public int compareTo(Size o) { return width * height - o.width * o.height; }

	@Override public boolean equals(Object o) { return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height; }

	@Override public int hashCode() { return 31 * width + height; }

	@Override public String toString() { return width + "x" + height; }
}
