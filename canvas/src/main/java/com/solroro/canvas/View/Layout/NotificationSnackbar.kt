/*
 * Shows a short text message over a parent layout. The main constructor stores the text, timings
 * and parent, then init inflates the layout, sets the text and adds this view to the parent fully
 * transparent. show runs one chained animation that fades in, waits, fades out and finally
 * detaches the view from the parent. The layout-inflation constructors leave the parent null, so
 * init only inflates and never attaches.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.text.Spanned
import android.text.SpannedString
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView

import com.solroro.canvas.R

class NotificationSnackbar : FrameLayout {
    /**
     * Fields are assigned before init runs, because init returns early when no parent has been
     * set.
     */
    constructor(context: Context, rootView: ViewGroup, text: Spanned, fadeDuration: Long = 300L, hideDelay: Long = 2000L) : super(context) {
        mRootView = rootView
        mText = text
        mFadeDuration = fadeDuration
        mHideDelay = hideDelay

        init()
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        init()
    }

    private lateinit var textView: TextView

    private var mText: Spanned = SpannedString("")
    private var mFadeDuration: Long = 300L
    private var mHideDelay: Long = 2000L

    private var mRootView: ViewGroup? = null

    fun init() {
        inflate(context, R.layout.view_notification_snackbar,this)
        textView = findViewById(R.id.text_view)

        if (null == mRootView) {
            return
        }

        textView.text = mText

        alpha = 0f
        mRootView?.addView(this)
    }

    fun show() {
        animate()
                .setStartDelay(0)
                .setDuration(mFadeDuration)
                .alpha(1f)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    // This stage starts only after the fade-in ends. With the default timings the
                    // text is fully shown at 300 ms, starts fading at 2300 ms and is removed at
                    // 2600 ms.
                    this@NotificationSnackbar.animate()
                            .setStartDelay(mHideDelay)
                            .setDuration(mFadeDuration)
                            .alpha(0f)
                            .setInterpolator(DecelerateInterpolator())
                            .withEndAction {
                                mRootView?.removeView(this)
                            }
                }
    }
}
