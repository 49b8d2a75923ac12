/*
 * Stand-in for com.otaliastudios:cameraview (the fork the canvas app calls; the served 2.7.2 lacks
 * some of its members): no camera device here, so the preview opens with no frames.
 */
package com.otaliastudios.cameraview.size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SizeSelectors {
	private interface Filter { boolean accepts(Size size); }

	private static SizeSelector withFilter(Filter filter) {
		return source -> {
			List<Size> out = new ArrayList<>();
			for (Size s : source) if (filter.accepts(s)) out.add(s);
			return out;
		};
	}

	public static SizeSelector minWidth(int width) { return withFilter(s -> s.getWidth() >= width); }

	public static SizeSelector minHeight(int height) { return withFilter(s -> s.getHeight() >= height); }

	public static SizeSelector aspectRatio(AspectRatio ratio, float delta) {
		float r = ratio.toFloat();
		return withFilter(s -> Math.abs(AspectRatio.of(s).toFloat() - r) <= delta);
	}

	/** All sizes, biggest area first. */
	public static SizeSelector biggest() {
		return source -> { List<Size> l = new ArrayList<>(source); Collections.sort(l, Collections.reverseOrder()); return l; };
	}

	/** All sizes, smallest area first. */
	public static SizeSelector smallest() {
		return source -> { List<Size> l = new ArrayList<>(source); Collections.sort(l); return l; };
	}

	/** Each selector in turn applied to what the one before left. */
	public static SizeSelector and(SizeSelector... selectors) {
		return source -> {
			List<Size> l = source;
			for (SizeSelector s : selectors) l = s.select(l);
			return l;
		};
	}

	/** The first selector's answer that is not empty. */
	public static SizeSelector or(SizeSelector... selectors) {
		return source -> {
			for (SizeSelector s : selectors) { List<Size> l = s.select(source); if (!l.isEmpty()) return l; }
			return new ArrayList<>();
		};
	}
}
