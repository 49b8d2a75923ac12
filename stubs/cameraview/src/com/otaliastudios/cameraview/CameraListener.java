/*
 * Stand-in for com.otaliastudios:cameraview (the fork the canvas app calls; the served 2.7.2 lacks
 * some of its members): no camera device here, so the preview opens with no frames.
 */
package com.otaliastudios.cameraview;

public abstract class CameraListener {
	public void onCameraOpened(CameraOptions options) { }
	public void onCameraClosed() { }
}
