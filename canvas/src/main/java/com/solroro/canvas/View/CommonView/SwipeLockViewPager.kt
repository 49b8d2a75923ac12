/*
 * A ViewPager whose swipe paging can be turned off at runtime through swipeEnabled.
 */
package com.solroro.canvas.View.CommonView

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class SwipeLockViewPager: ViewPager {
    var swipeEnabled = true

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {

    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if(swipeEnabled){
            return super.onTouchEvent(ev)
        }

        // When disabled, it neither intercepts nor handles touches, so drags never change pages
        // and children still get their events.
        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if(swipeEnabled){
            return super.onInterceptTouchEvent(ev)
        }

        return false
    }
}
