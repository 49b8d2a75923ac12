/*
 * A step-one panel for an experience page that shows localized step text, an inline gallery of
 * paper backgrounds and a button that downloads the selected background and opens a share dialog.
 * The init block inflates the layout and sets default texts. initWithExpItem must run next: it
 * stores the activity and item, overrides texts from the item's params and builds the gallery.
 * Taps on a gallery item open a fullscreen gallery, and scrolling that gallery scrolls the inline
 * one to the same position.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Fragment.ExpPageFragment
import com.solroro.canvas.View.Fragment.FullscreenHorizontalGallery

class ExpPageStep1View : FrameLayout {

    /**
     * Stays null until initWithExpItem finds a non-empty background list; btnPrintTapped and the
     * fullscreen position both read its currentPosition.
     */
    var paperBackgroundsGallery: PaperBackgroundsGallery? = null
    var activity: MainActivity? = null
    private var mExpItem: ExperienceFeedDataModel.Experience? = null

    lateinit var btnSendPdf: TextView
    lateinit var step1Text: TextView
    lateinit var step1HeaderText: TextView
    lateinit var step1BodyText: TextView
    lateinit var stepHeaderLayout: ViewGroup
    lateinit var paperBackgroundGalleryContainer: FrameLayout

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        // Inflating into this view has to come first, because the findViewById calls below look up
        // children of the inflated layout.
        FrameLayout.inflate(context, R.layout.view_exp_page_step_1, this)

        btnSendPdf = rootView.findViewById(R.id.btn_send_pdf)
        stepHeaderLayout = rootView.findViewById(R.id.step_header)
        step1Text = stepHeaderLayout.findViewById(R.id.text_step)
        step1HeaderText = stepHeaderLayout.findViewById(R.id.text_step_header)
        step1BodyText = stepHeaderLayout.findViewById(R.id.text_step_body)
        paperBackgroundGalleryContainer = findViewById(R.id.paper_background_gallery_container)

        // These localized defaults stay visible only where the item's params leave the matching
        // field null.
        step1Text.text = "STEP".localized().toString() + " 1"
        step1HeaderText.text = "Step1_title".localized()
        step1BodyText.text = "Step1_body".localized()
        btnSendPdf.text = "SendMeTheImage".localized()

        btnSendPdf.setOnClickListener { btnPrintTapped() }
    }


    /**
     * Passing an item with null params leaves the default texts in place, creates no gallery and
     * keeps the container visible.
     */
    fun initWithExpItem(activity: MainActivity, expItem: ExperienceFeedDataModel.Experience) {
        mExpItem = expItem
        this.activity = activity

        expItem.params?.let {
            if (it.printStep != null) {
                step1Text.text = expItem.params?.printStep
            }
            if (it.printTitle != null) {
                step1HeaderText.text = expItem.params?.printTitle
            }
            if (it.printBody != null) {
                step1BodyText.text = expItem.params?.printBody
            }
            if (it.printButton != null) {
                btnSendPdf.text = expItem.params?.printButton
            }

            val paperBackgrounds = it.paperBackgrounds
            if (paperBackgrounds != null && paperBackgrounds.size > 0) {
                // Move the last background to the front of the list
                paperBackgrounds.add(0, paperBackgrounds.get(paperBackgrounds.size - 1))
                paperBackgrounds.removeAt(paperBackgrounds.size - 1)
                paperBackgroundsGallery = PaperBackgroundsGallery(activity, paperBackgrounds)
                paperBackgroundsGallery?.setItemCLickListener { view, uri ->
                    val thumbnails: ArrayList<String> = ArrayList<String>()
                    val links: ArrayList<String> = ArrayList<String>()
                    // The thumbnail and URL lists are rebuilt from params on every tap, so their
                    // indices match the list at that moment.
                    expItem.params!!.paperBackgrounds.forEach { background ->
                        thumbnails.add(background.thumbnail)
                        links.add(background.url)
                    }
                    // The view and uri from the listener are ignored; the gallery opens at the
                    // inline gallery's current position.
                    showFullscreenGallery(itemPosition = paperBackgroundsGallery?.currentPosition ?: 0, items = thumbnails, downloadItems = links)
                }
                paperBackgroundGalleryContainer.addView(paperBackgroundsGallery)
            } else {
                paperBackgroundGalleryContainer.visibility = View.GONE
            }
        }
    }


    /**
     * Does nothing until initWithExpItem has set the activity, the item and the gallery. It
     * downloads the URL of the background at the gallery's current position, then hides the
     * loading indicator and either shares the file or shows an error.
     */
    fun btnPrintTapped() {
        activity?.let { activity ->
            mExpItem?.let { expItem ->
                if (expItem.params != null && paperBackgroundsGallery != null) {
                    activity.showLoading()
                    Utils.downloadFile(activity, mExpItem!!.params!!.paperBackgrounds[paperBackgroundsGallery!!.currentPosition].url, { file ->
                        this.activity!!.hideLoading()
                        if (file != null) {
                            Utils.showPdfShareDialog(file, this.activity!!)
                        } else {
                            this.activity!!.showErrorMessageBox()
                        }
                    })
                }
            }
        }
    }


    fun showFullscreenGallery(itemPosition: Int, items: ArrayList<String>, downloadItems: ArrayList<String>? = null, isPdf: Boolean = true) {
        val galley = FullscreenHorizontalGallery.newInstance(items, isPdf, fun(fragment: Fragment, position: Int) {
            // The callback finds this step view again through the ExpPageFragment tag and its view
            // id, so the inline gallery follows the fullscreen page; any exception is printed and
            // then ignored.
            val exp_page_fragment = fragment.activity?.supportFragmentManager?.findFragmentByTag(ExpPageFragment.TAG)
            try {
                exp_page_fragment?.view?.findViewById<ExpPageStep1View>(R.id.exp_page_step_1_view)?.paperBackgroundsGallery?.recyclerView?.smoothScrollToPosition(position)
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }, itemPosition, downloadItems)
        // Adding the gallery to the back stack means the back button closes it and returns to this
        // page.
        activity?.supportFragmentManager?.beginTransaction()?.add(R.id.fragment_container, galley, FullscreenHorizontalGallery.TAG)?.addToBackStack(FullscreenHorizontalGallery.TAG)?.commit()
    }
}
