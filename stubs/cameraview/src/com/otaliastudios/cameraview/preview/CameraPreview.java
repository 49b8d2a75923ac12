/*
 * Stand-in for com.otaliastudios:cameraview (the fork the canvas app calls; the served 2.7.2 lacks
 * some of its members): no camera device here, so the preview opens with no frames.
 */
package com.otaliastudios.cameraview.preview;

import android.view.View;

public abstract class CameraPreview<T extends View, Output> {
	private final T view;

	protected CameraPreview(T view) { this.view = view; }

	public T getView() { return view; }
}
