/*
 * Contract an activity implements for the loading indicator, toolbar access and opening slide
 * viewers. The slide callbacks have empty defaults, so implementers override only what they use.
 */
package com.solroro.canvas.View

import com.solroro.canvas.Adapter.SlideAdapter
import com.solroro.canvas.Model.DataModels.ColorPaletteDataModel
import com.solroro.canvas.Model.DataModels.SlideShowDataModel
import com.solroro.canvas.View.Fragment.SlideViewerFragment
import com.solroro.canvas.View.Layout.ToolBarView

interface IActivity {
    fun showLoading()
    fun hideLoading()
    fun onSlideViewerResult(
        name: SlideViewerFragment.SlideShowName?,
        isBackButton: Boolean,
        isAnimFinished: Boolean
    ) {
    }

    fun getToolBarView(): ToolBarView

    fun slideShowSkipButtonPressed(name: SlideViewerFragment.SlideShowName?) {
    }

    /**
     * Every argument except id has a default, so the shortest call passes an id and a name; the
     * empty body does nothing unless an implementer overrides it.
     */
    fun runSlideViewer(
        id: String,
        slideShowName: SlideViewerFragment.SlideShowName?,
        isBackButtonX: Boolean = false,
        inputSlides: ArrayList<SlideShowDataModel.Slide>? = null,
        addFragment: Boolean = false,
        hasSkipButton: Boolean = false,
        isTapEvent: Boolean = false,
        palette: ColorPaletteDataModel? = null,
        blendSlides: HashMap<String, List<SlideAdapter.Slide>>? = null,
        extraInstructionsKey: String = "",
        hasBackButton: Boolean = true,
        arUrl: String? = null
    ) {
    }
}
