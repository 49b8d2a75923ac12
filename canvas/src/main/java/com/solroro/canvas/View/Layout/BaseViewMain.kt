/*
 * Base RelativeLayout whose main() returns the hosting MainActivity when the view's context is
 * that activity itself, and null otherwise, including when the context only wraps it.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.solroro.canvas.View.Activity.MainActivity

open class BaseViewMain : RelativeLayout {
    constructor(context: Context?) : super(context) { }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}
    

    fun  main(): MainActivity? {
        if (context is MainActivity) {
            return context as MainActivity
        }
        return null
    }
}
