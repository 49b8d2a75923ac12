/*
 * Stand-in for me.everything overscroll-decor-android (not served here): setUpOverScroll leaves
 * the scroll view as it is (no elastic over-scroll effect).
 */
package me.everything.android.ui.overscroll

import android.widget.HorizontalScrollView

object OverScrollDecoratorHelper {
	@JvmStatic
	fun setUpOverScroll(scrollView: HorizontalScrollView) {
	}
}
