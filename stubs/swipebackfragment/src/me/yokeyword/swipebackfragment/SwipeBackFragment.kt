/*
 * Stand-in for me.yokeyword:swipebackfragment (not served here): a Fragment whose
 * attachToSwipeBack returns the content view as it is (no swipe-to-close gesture).
 */
package me.yokeyword.swipebackfragment

import android.view.View
import androidx.fragment.app.Fragment

open class SwipeBackFragment : Fragment() {
	fun attachToSwipeBack(view: View): View = view
}
