/*
 * Stand-in for uCrop (the fork the canvas app calls: MatrixInfo, initial rect and matrix options;
 * com.yalantis:ucrop is not served here): a plain square cropper.
 */
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.yalantis.ucrop.model.MatrixInfo;

public class UCrop {
	public static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
	public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
	public static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
	public static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";
	public static final int RESULT_ERROR = 96;
	static final String EXTRA_INITIAL_RECT = "com.yalantis.ucrop.InitialRect";
	static final String EXTRA_INITIAL_MATRIX_INFO = "com.yalantis.ucrop.InitialMatrixInfo";

	private final Bundle options = new Bundle();

	private UCrop(Uri source, Uri destination) {
		options.putParcelable(EXTRA_INPUT_URI, source);
		options.putParcelable(EXTRA_OUTPUT_URI, destination);
	}

	public static UCrop of(Uri source, Uri destination) { return new UCrop(source, destination); }

	public UCrop withAspectRatio(float x, float y) {
		options.putFloat(EXTRA_ASPECT_RATIO_X, x);
		options.putFloat(EXTRA_ASPECT_RATIO_Y, y);
		return this;
	}

	public UCrop withOptions(Options o) {
		options.putAll(o.getOptionBundle());
		return this;
	}

	public Intent getIntent(Context context) {
		// uCrop's getIntent also sets UCropActivity as the intent's target class. Here the intent
		// names no component and carries only the option extras.
		return new Intent().putExtras(options);
	}

	public UCropFragment getFragment(Bundle bundle) {
		return UCropFragment.newInstance(bundle);
	}

	public static Uri getOutput(Intent intent) { return intent.getParcelableExtra(EXTRA_OUTPUT_URI); }

	public static class Options {
		private final Bundle bundle = new Bundle();

		public Bundle getOptionBundle() { return bundle; }

		public void setAllowedGestures(int tabScale, int tabRotate, int tabAspectRatio) {
			bundle.putIntArray("com.yalantis.ucrop.AllowedGestures", new int[]{tabScale, tabRotate, tabAspectRatio});
		}

		public void setHideBottomControls(boolean hide) { bundle.putBoolean("com.yalantis.ucrop.HideBottomControls", hide); }

		/** The crop to start from, in source image pixels. */
		public void withInitialRect(float left, float top, float right, float bottom) {
			bundle.putFloatArray(EXTRA_INITIAL_RECT, new float[]{left, top, right, bottom});
		}

		public void withInitialMatrixInfo(MatrixInfo info) { bundle.putSerializable(EXTRA_INITIAL_MATRIX_INFO, info); }
	}
}
