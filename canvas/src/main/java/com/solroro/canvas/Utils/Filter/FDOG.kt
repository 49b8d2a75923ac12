/*
 * Line-art filter (flow-based difference of Gaussians) of one source image, on the GPU. The
 * constructor computes once, for that image, the edge tangent flow (grayscale, structure tensor,
 * two Gaussian passes, ETT) and the flow-guided bilateral smoothing. run draws the outline for one
 * FDOGParams into the current framebuffer, where CPXGLUtils.saveFrame reads it back, and tells
 * whether drawing succeeded. destroy frees the textures and the GL context.
 */
package com.solroro.canvas.Utils.Filter

import android.graphics.Bitmap
import android.util.Log
import com.solroro.canvas.Utils.Filter.GLFilters.BilateralFilter
import com.solroro.canvas.Utils.Filter.GLFilters.ETTFilter
import com.solroro.canvas.Utils.Filter.GLFilters.FDOGFirstPassFilter
import com.solroro.canvas.Utils.Filter.GLFilters.FDOGSecondPassFilter
import com.solroro.canvas.Utils.Filter.GLFilters.GaussianBlur
import com.solroro.canvas.Utils.Filter.GLFilters.GrayscaleFilter
import com.solroro.canvas.Utils.Filter.GLFilters.STFilter

class FDOG(srcImg: Bitmap) {
    private val context = CPXGLUtils.createContext(srcImg.width, srcImg.height)

    // The flow field; its output texture belongs to the chain, so the chain lives until destroy.
    private val etfChain = FilterChain(srcImg.width, srcImg.height, context).apply {
        add(GrayscaleFilter())
        add(STFilter())
        add(GaussianBlur(3f, 1f, 0f))
        add(GaussianBlur(3f, 0f, 1f))
        add(ETTFilter())
    }
    private val etfTexture = etfChain.apply(srcImg, true)

    private val bilateralChain = FilterChain(srcImg.width, srcImg.height, context).apply {
        add(BilateralFilter(etfTexture, 3f, 0.0425f, 0))
        add(BilateralFilter(etfTexture, 3f, 0.0425f, 1))
    }
    private val srcBlurredTexture = bilateralChain.apply(srcImg, true)

    private val fdog1 = FDOGFirstPassFilter().apply { etf = etfTexture }
    private val fdog2 = FDOGSecondPassFilter(3f, 20f, etf = etfTexture)
    private val fdogChain = FilterChain(srcImg.width, srcImg.height, context).apply {
        add(fdog1)
        add(fdog2)
    }

    fun run(params: FDOGParams): Boolean {
        return try {
            context?.makeCurrent()
            fdog1.sigmaE = params.lineWidth
            fdog1.k = params.contours
            fdog1.p = params.details
            fdog2.epsilon = params.blackness
            // Leaves the chain's canvas framebuffer bound, for saveFrame.
            fdogChain.apply(srcBlurredTexture, false)
            true
        } catch (e: Exception) {
            Log.e("FDOG", "run failed", e)
            false
        }
    }

    fun destroy() {
        fdogChain.clear()
        bilateralChain.clear()
        etfChain.clear()
        context?.destroy()
    }
}
