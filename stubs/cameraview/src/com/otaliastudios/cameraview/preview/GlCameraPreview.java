/*
 * Stand-in for com.otaliastudios:cameraview (the fork the canvas app calls; the served 2.7.2 lacks
 * some of its members): no camera device here, so the preview opens with no frames.
 */
package com.otaliastudios.cameraview.preview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** A GLSurfaceView added to the container; the renderer callbacks are kept (no frames come). */
public class GlCameraPreview extends CameraPreview<GLSurfaceView, SurfaceTexture> {
	private final List<RendererFrameCallback> callbacks = new ArrayList<>();

	public GlCameraPreview(Context context, ViewGroup parent) {
		super(new GLSurfaceView(context));
		parent.addView(getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void addRendererFrameCallback(RendererFrameCallback callback) { callbacks.add(callback); }

	public void removeRendererFrameCallback(RendererFrameCallback callback) { callbacks.remove(callback); }
}
