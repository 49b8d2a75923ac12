/*
 * Converts fetched slide-show slides into adapter slides and stores them in the fragment's
 * blendSlides map under this blend slide's ratio.
 */
package com.solroro.canvas.View.Fragment

import com.solroro.canvas.Adapter.SlideAdapter
import com.solroro.canvas.Model.DataModels.BlendSlide
import com.solroro.canvas.Model.DataModels.SlideShowDataModel

class BlendSlidesCallback(private val stageFragment: StageFragment,
						  private val blendSlide: BlendSlide): (List<SlideShowDataModel.Slide>) -> Unit {
	
	override fun invoke(slides: List<SlideShowDataModel.Slide>) {
		// When params are missing, each slide falls back to an empty URL, no looping and zero
		// opacity.
		val adapterSlides = slides.map { slide -> SlideAdapter.Slide(slide.aspectRatio, slide.params?.url ?: "", slide.type, slide.params?.loop ?: false, slide.params?.opacity ?: 0f) }
		stageFragment.blendSlides?.put(blendSlide.ratio, adapterSlides)
	}
}
