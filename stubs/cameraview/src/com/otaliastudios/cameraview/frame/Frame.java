/*
 * Stand-in for com.otaliastudios:cameraview (the fork the canvas app calls; the served 2.7.2 lacks
 * some of its members): no camera device here, so the preview opens with no frames.
 */
package com.otaliastudios.cameraview.frame;

import com.otaliastudios.cameraview.size.Size;

/** One preview frame: its data (NV21 bytes), size and rotations. */
public class Frame {
	private final Object data;
	private final Size size;
	private final int rotationToUser;
	private final int rotationToView;

	public Frame(Object data, Size size, int rotationToUser, int rotationToView) {
		this.data = data;
		this.size = size;
		this.rotationToUser = rotationToUser;
		this.rotationToView = rotationToView;
	}

	@SuppressWarnings("unchecked")
	public <T> T getData() { return (T) data; }

	public Size getSize() { return size; }

	public int getRotationToUser() { return rotationToUser; }

	public int getRotationToView() { return rotationToView; }
}
