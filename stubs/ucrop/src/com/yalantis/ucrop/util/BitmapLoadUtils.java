/*
 * Stand-in for uCrop (the fork the canvas app calls: MatrixInfo, initial rect and matrix options;
 * com.yalantis:ucrop is not served here): a plain square cropper.
 */
package com.yalantis.ucrop.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class BitmapLoadUtils {
	/** The largest bitmap side to decode: the screen diagonal, at most 4096. */
	public static int calculateMaxBitmapSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		if (wm != null) wm.getDefaultDisplay().getSize(size);
		int max = (int) Math.sqrt(Math.pow(size.x, 2) + Math.pow(size.y, 2));
		return max > 0 ? Math.min(max, 4096) : 2048;
	}
}
