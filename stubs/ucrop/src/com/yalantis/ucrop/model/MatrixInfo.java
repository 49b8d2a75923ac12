/*
 * Stand-in for uCrop (the fork the canvas app calls: MatrixInfo, initial rect and matrix options;
 * com.yalantis:ucrop is not served here): a plain square cropper.
 */
package com.yalantis.ucrop.model;

import java.io.Serializable;

/** Where the crop sat on the source image, in source pixels, to restore it next time. */
public class MatrixInfo implements Serializable {
	public float left;
	public float top;
	public float size;

	public MatrixInfo(float left, float top, float size) {
		this.left = left;
		this.top = top;
		this.size = size;
	}
}
