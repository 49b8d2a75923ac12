/*
 * Final-screen section with a continue button that leaves the finish page. On a tap, it sends the
 * hosting MainActivity to the current project's product feed, or to goToExpFeed when no product is
 * set.
 */
package com.solroro.canvas.View.Layout.FinishPageSections

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.solroro.canvas.R
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.View.Activity.MainActivity

class WhatsNextSection(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : FrameLayout(context, attrs, defStyleAttr) {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private lateinit var btnContinue: View
    private lateinit var whatsNextText : TextView
    private lateinit var whatsNextSubtitle : TextView
    private lateinit var btnContinueText : TextView

    init {
        inflate(context, R.layout.view_whats_next_section, this)
        clipChildren = false
        clipToPadding = false

        btnContinue = findViewById(R.id.btn_continue)
        btnContinueText = findViewById(R.id.btn_continue_text)

        // During init the section has no parent yet, so rootView is the section itself and this
        // searches the inflated layout.
        whatsNextText = rootView.findViewById(R.id.whats_next_text)
        whatsNextSubtitle = rootView.findViewById(R.id.whats_next_subtitle)

        btnContinueText.text = "FinalExitButton".localized()
        whatsNextText.text = "FinalExitTitle".localized()
        whatsNextSubtitle.text = "FinalExitSubtitle".localized()

        btnContinue.setOnClickListener {
            // Read at tap time, so it reflects whichever project is current then.
            val productSku = AppConfig.getCurrentProject()?.product
            // With any other context the tap does nothing.
            if (context is MainActivity) {
                // Both a null and an empty product fall back to goToExpFeed.
                if (productSku != null && productSku != "") {
                    (context as MainActivity).goToProductFeed(productSku)
                } else {
                    (context as MainActivity).goToExpFeed()
                }
            }
        }
    }
}
