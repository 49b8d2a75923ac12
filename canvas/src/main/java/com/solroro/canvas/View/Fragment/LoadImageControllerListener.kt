/*
 * Listens to one drawee's image loads for a StageFragment. When wrapContent is set, it resizes
 * that view to each image. It also counts finished loads in the fragment's shared
 * loadedImagesCount. The final-image callback that brings the counter to exactly two computes one
 * square edge length and sizes the thumbnail, title, play button and shadow from it. It then asks
 * the fragment to check whether all requests have completed.
 */
package com.solroro.canvas.View.Fragment

import android.graphics.drawable.Animatable
import com.solroro.canvas.Utils.Utils
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.imagepipeline.image.ImageInfo
import kotlin.math.min

class LoadImageControllerListener(private val wrapContent: Boolean,
								  private val stageFragment: StageFragment,
								  private val draweeView: SimpleDraweeView): BaseControllerListener<ImageInfo>() {
	
	override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
		if (wrapContent) {
			stageFragment.updateViewSize(imageInfo, draweeView)
		}
	}
	
	override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
		// Resizing to the image happens only while fewer than two loads have finished, because the
		// fixed layout below takes over the sizes after that.
		if (wrapContent && stageFragment.loadedImagesCount < 2) {
			stageFragment.updateViewSize(imageInfo, draweeView)
		}
		
		stageFragment.loadedImagesCount ++
		
		if (animatable is AnimatedDrawable2) {
			// Wraps the animation backend through the fragment's LoopCountModifyingBackend with
			// the argument 1.
			animatable.animationBackend = stageFragment.LoopCountModifyingBackend(animatable.animationBackend, 1)
		}
		
		// Both images are loaded: size the thumbnail, title and play button relative to each other
		if (stageFragment.loadedImagesCount == 2) {
			// Picks the largest square edge that fits beside the title, whose width is edge ×
			// titleMultiplier × aspectRatio, within 84% of the screen width minus a scaled 104.
			// For example, with 600 left after the subtraction, a multiplier of 0.5 and an aspect
			// ratio of 2, the edge is 600 / (1 + 1) = 300.
			val maxAvailableEdgeLength = Math.round((Utils.screenWidth * 0.84f - Utils.calculateWidthScaledValue(104)) / (1 + stageFragment.titleMultiplier * stageFragment.titleImage.aspectRatio))
			// The final edge is the smallest of the width limit, half the screen height and 200
			// dp.
			val imageEdgeLength = min(Math.round(Utils.screenHeight * 0.50f), min(maxAvailableEdgeLength, Utils.dpTopx(200f)))
			stageFragment.thumbContainer.layoutParams.width = imageEdgeLength
			stageFragment.thumbContainer.layoutParams.height = imageEdgeLength
			stageFragment.imagesContainer.layoutParams.height = imageEdgeLength
			stageFragment.thumbnailImage.layoutParams.width = imageEdgeLength
			stageFragment.thumbnailImage.layoutParams.height = imageEdgeLength
			stageFragment.titleImage.layoutParams.height = Math.round(imageEdgeLength * stageFragment.titleMultiplier)
			// The title width is derived from the rounded height just set, so the height must be
			// assigned first.
			stageFragment.titleImage.layoutParams.width = Math.round(stageFragment.titleImage.layoutParams.height * stageFragment.titleImage.aspectRatio)
			
			// The play button is 61.5% of the edge and its shadow is 60% of the button, so an edge
			// of 300 gives 185, then 111.
			val playImageEdgeLength = Math.round(imageEdgeLength * 0.615f)
			stageFragment.playImage.layoutParams.width = playImageEdgeLength
			stageFragment.playImage.layoutParams.height = playImageEdgeLength
			
			stageFragment.btnPlayShadow.layoutParams.width = Math.round(playImageEdgeLength * 0.6f)
			stageFragment.btnPlayShadow.layoutParams.height = Math.round(playImageEdgeLength * 0.6f)
			
			stageFragment.checkAllRequestsCompleted()
		}
		
	}

}
