/*
 * Stand-in for uCrop (the fork the canvas app calls: MatrixInfo, initial rect and matrix options;
 * com.yalantis:ucrop is not served here): a plain square cropper.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.yalantis.ucrop.model.MatrixInfo;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the source image; cropAndSaveImage cuts the square crop (from the initial matrix info,
 * else around the initial rect, else the centred square), writes it as JPEG to the output URI
 * and reports it to the host's UCropFragmentCallback.
 */
public class UCropFragment extends Fragment {
	public static final String TAG = "UCropFragment";

	private UCropFragmentCallback callback;
	private Bitmap source;
	private MatrixInfo matrixInfo;

	public static UCropFragment newInstance(Bundle uCrop) {
		UCropFragment fragment = new UCropFragment();
		fragment.setArguments(uCrop);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (getParentFragment() instanceof UCropFragmentCallback) callback = (UCropFragmentCallback) getParentFragment();
		else if (context instanceof UCropFragmentCallback) callback = (UCropFragmentCallback) context;
	}

	/**
	 * uCrop's fragment builds a crop view with scale, rotate and aspect-ratio controls. This one
	 * shows a plain ImageView with no gestures, so the crop stays where initialCrop puts it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView view = new ImageView(inflater.getContext());
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		source = load(getArguments().getParcelable(UCrop.EXTRA_INPUT_URI));
		if (source != null) {
			view.setImageBitmap(source);
			matrixInfo = initialCrop(source.getWidth(), source.getHeight());
		}
		return view;
	}

	private Bitmap load(Uri uri) {
		if (uri == null) return null;
		try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		}
	}

	private MatrixInfo initialCrop(int w, int h) {
		Bundle args = getArguments();
		MatrixInfo info = (MatrixInfo) args.getSerializable(UCrop.EXTRA_INITIAL_MATRIX_INFO);
		float[] rect = args.getFloatArray(UCrop.EXTRA_INITIAL_RECT);
		float size, cx, cy;
		if (info != null) {
			size = info.size; cx = info.left + size / 2; cy = info.top + size / 2;
		} else if (rect != null) {
			size = Math.max(rect[2] - rect[0], rect[3] - rect[1]); cx = (rect[0] + rect[2]) / 2; cy = (rect[1] + rect[3]) / 2;
		} else {
			size = Math.min(w, h); cx = w / 2f; cy = h / 2f;
		}
		size = Math.max(1, Math.min(size, Math.min(w, h)));
		float left = Math.max(0, Math.min(cx - size / 2, w - size));
		float top = Math.max(0, Math.min(cy - size / 2, h - size));
		return new MatrixInfo(left, top, size);
	}

	public MatrixInfo getMatrixInfo() { return matrixInfo; }

	/**
	 * uCrop crops and saves in a background task, and its error result's intent holds the
	 * Throwable. Here the work runs on the calling thread before returning, and an error result's
	 * intent is empty.
	 */
	public void cropAndSaveImage() {
		if (callback != null) callback.loadingProgress(true);
		Uri output = getArguments().getParcelable(UCrop.EXTRA_OUTPUT_URI);
		UCropResult result;
		if (source == null || matrixInfo == null || output == null) {
			result = new UCropResult(UCrop.RESULT_ERROR, new Intent());
		} else {
			Bitmap cropped = Bitmap.createBitmap(source, (int) matrixInfo.left, (int) matrixInfo.top, (int) matrixInfo.size, (int) matrixInfo.size);
			try (OutputStream out = requireContext().getContentResolver().openOutputStream(output)) {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
				result = new UCropResult(Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
			} catch (Exception e) {
				result = new UCropResult(UCrop.RESULT_ERROR, new Intent());
			}
		}
		if (callback != null) {
			callback.loadingProgress(false);
			callback.onCropFinish(result);
		}
	}

	public static class UCropResult {
		public int mResultCode;
		public Intent mResultData;

		public UCropResult(int resultCode, Intent data) {
			mResultCode = resultCode;
			mResultData = data;
		}
	}
}
