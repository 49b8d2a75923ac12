/*
 * Stand-in for uCrop (the fork the canvas app calls: MatrixInfo, initial rect and matrix options;
 * com.yalantis:ucrop is not served here): a plain square cropper.
 */
package com.yalantis.ucrop;

public interface UCropFragmentCallback {
	void loadingProgress(boolean showLoader);
	void onCropFinish(UCropFragment.UCropResult result);
}
