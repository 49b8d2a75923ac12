/*
 * Stand-in for com.otaliastudios:cameraview (the fork the canvas app calls; the served 2.7.2 lacks
 * some of its members): no camera device here, so the preview opens with no frames.
 */
package com.otaliastudios.cameraview.preview;

import android.graphics.SurfaceTexture;

import com.otaliastudios.cameraview.filter.Filter;

public interface RendererFrameCallback {
	void onRendererTextureCreated(int textureId);
	void onRendererFrame(SurfaceTexture surfaceTexture, int rotation, float scaleX, float scaleY);
	void onRendererFilterChanged(Filter filter);
}
