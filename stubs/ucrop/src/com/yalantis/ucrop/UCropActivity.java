/*
 * Stand-in for uCrop (the fork the canvas app calls: MatrixInfo, initial rect and matrix options;
 * com.yalantis:ucrop is not served here): a plain square cropper.
 */
package com.yalantis.ucrop;

/** Only the gesture constants of the real activity. */
public class UCropActivity {
	public static final int NONE = 0;
	public static final int SCALE = 1;
	public static final int ROTATE = 2;
	public static final int ALL = 3;
}
