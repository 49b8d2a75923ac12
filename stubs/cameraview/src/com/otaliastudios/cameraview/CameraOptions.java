/*
 * Stand-in for com.otaliastudios:cameraview (the fork the canvas app calls; the served 2.7.2 lacks
 * some of its members): no camera device here, so the preview opens with no frames.
 */
package com.otaliastudios.cameraview;

import com.otaliastudios.cameraview.size.Size;

import java.util.Collection;

/** Options of the opened camera: without a device, no picture sizes are known (null). */
public class CameraOptions {
	public Collection<Size> getSupportedPictureSizes() { return null; }
}
