/*
 * Stand-in for com.otaliastudios:cameraview (the fork the canvas app calls; the served 2.7.2 lacks
 * some of its members): no camera device here, so the preview opens with no frames.
 */
package com.otaliastudios.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.otaliastudios.cameraview.controls.Preview;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.preview.CameraPreview;
import com.otaliastudios.cameraview.preview.GlCameraPreview;
import com.otaliastudios.cameraview.size.SizeSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens when its lifecycle owner resumes and closes when it pauses: the preview view is made by
 * instantiatePreview and the camera listeners hear onCameraOpened / onCameraClosed. Frame
 * processors are kept; with no device no frame reaches them.
 */
public class CameraView extends FrameLayout {
	private final List<FrameProcessor> frameProcessors = new ArrayList<>();
	private final List<CameraListener> listeners = new ArrayList<>();
	private CameraPreview<?, ?> cameraPreview;
	private CameraOptions cameraOptions;
	private SizeSelector previewStreamSize;
	private LifecycleOwner lifecycleOwner;
	private boolean playSounds = true;
	private boolean autoFocusEnabled = true;
	private boolean handleTouches = true;
	private boolean previewPaused = false;
	private boolean open = false;

	private final DefaultLifecycleObserver observer = new DefaultLifecycleObserver() {
		@Override public void onResume(LifecycleOwner owner) { open(); }
		@Override public void onPause(LifecycleOwner owner) { close(); }
		@Override public void onDestroy(LifecycleOwner owner) { destroy(); }
	};

	public CameraView(Context context) { this(context, null); }

	public CameraView(Context context, AttributeSet attrs) { super(context, attrs); }

	protected CameraPreview<?, ?> instantiatePreview(Preview preview, Context context, ViewGroup container) {
		return new GlCameraPreview(context, container);
	}

	public void setLifecycleOwner(LifecycleOwner owner) {
		if (lifecycleOwner != null) lifecycleOwner.getLifecycle().removeObserver(observer);
		lifecycleOwner = owner;
		if (owner != null) owner.getLifecycle().addObserver(observer);
	}

	public void open() {
		if (open) return;
		if (cameraPreview == null) cameraPreview = instantiatePreview(Preview.GL_SURFACE, getContext(), this);
		cameraOptions = new CameraOptions();
		open = true;
		// Calls onCameraOpened at once, on the caller's thread, with options that list no picture
		// sizes; the library calls it only after a camera device has opened, and on the UI thread.
		for (CameraListener l : new ArrayList<>(listeners)) l.onCameraOpened(cameraOptions);
	}

	public void close() {
		if (!open) return;
		open = false;
		for (CameraListener l : new ArrayList<>(listeners)) l.onCameraClosed();
	}

	public void destroy() {
		close();
		clearFrameProcessors();
		listeners.clear();
		setLifecycleOwner(null);
	}

	public boolean isOpened() { return open; }

	public CameraOptions getCameraOptions() { return cameraOptions; }

	public CameraPreview<?, ?> getCameraPreview() { return cameraPreview; }

	public void addCameraListener(CameraListener listener) { listeners.add(listener); }

	public void addFrameProcessor(FrameProcessor processor) { if (processor != null) frameProcessors.add(processor); }

	public void removeFrameProcessor(FrameProcessor processor) { frameProcessors.remove(processor); }

	public void clearFrameProcessors() { frameProcessors.clear(); }

	public void setPlaySounds(boolean playSounds) { this.playSounds = playSounds; }

	public void setPreviewStreamSize(SizeSelector selector) { previewStreamSize = selector; }

	/**
	 * Empty body, so no focus happens at the point, unlike the library, which starts focus
	 * metering at the given coordinates.
	 */
	public void startAutoFocus(float x, float y) { }

	public void setAutoFocusEnabled(boolean enabled) { autoFocusEnabled = enabled; }

	public void setHandleTouches(boolean handle) { handleTouches = handle; }

	public void pausePreview() { previewPaused = true; }

	public void resumePreview() { previewPaused = false; }

	public boolean isPreviewPaused() { return previewPaused; }

	/** Fills location with this view's position in its window. */
	public void getCorrectLocationInWindow(int[] location) { getLocationInWindow(location); }
}
