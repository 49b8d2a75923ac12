/*
 * Keeps a full-size SpinnerView overlay on an activity's root layout and switches its visibility
 * from any thread. addSpinner must run first, on the UI thread, to create and attach the hidden
 * overlay. showLoading and hideLoading post to the UI thread and do nothing after destroy has
 * cleared the activity or before the overlay exists.
 */
package com.solroro.canvas.View.CommonView

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.solroro.canvas.View.Layout.SpinnerView

class WindowWithSpinner {

    var spinnerView: SpinnerView? = null

    var mActivity: Activity? = null


    /** 생성자 */
    constructor(activity: Activity) {
        this.mActivity = activity
    }


    /** 스피너 추가 */
    fun addSpinner(rootLt: ViewGroup) {
        // Throws if destroy ran first, since the activity reference is asserted non-null here.
        spinnerView = SpinnerView(mActivity!!)

        // 기본적으로 Spinner 를 보여주지 않습니다.
        spinnerView!!.visibility = View.GONE

        // 자식 view 크기를 부모와 같게 합니다.
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        spinnerView!!.layoutParams = params

        // Spinner 를 루트 레이아웃에 추가
        rootLt.addView(spinnerView)
    }


    /** Progress Show */
    fun showLoading() {
        if (mActivity != null) {
            mActivity?.runOnUiThread {
                spinnerView?.bringToFront()
                spinnerView?.visibility = View.VISIBLE
            }
        }
    }


    /** Progress Hide */
    fun hideLoading() {
        if (mActivity != null) {
            mActivity?.runOnUiThread {
                spinnerView?.visibility = View.GONE
            }
        }
    }

    /** 파괴자 */
    fun destroy() {
        mActivity = null
    }

}
