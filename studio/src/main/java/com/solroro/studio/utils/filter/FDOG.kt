/*
 * Turns one source bitmap into stylized renders on the GPU, using one GL context and a set of
 * offscreen textures, each paired with a framebuffer, all sized to the bitmap. Construction
 * renders two precomputed inputs, a sigma 3 ETF texture with a smoothed copy of the source and a
 * coarser shades texture, and wires two reusable filter chains that read them. run feeds those
 * stored textures through the chains and saves the frames into a two-slot array, while quantize
 * builds its own temporary inputs on every call. destroy frees the textures, framebuffers and
 * context, so no method should be called after it.
 */
package com.solroro.studio.utils.filter

import android.graphics.Bitmap
import android.opengl.GLES30
import com.solroro.studio.utils.filter.gLFilters.BilateralFilter
import com.solroro.studio.utils.filter.gLFilters.ColorQuantization
import com.solroro.studio.utils.filter.gLFilters.ETF
import com.solroro.studio.utils.filter.gLFilters.FDOGFirstPassFilter
import com.solroro.studio.utils.filter.gLFilters.FDOGSecondPassFilter
import com.solroro.studio.utils.filter.gLFilters.GaussianBlur
import com.solroro.studio.utils.filter.gLFilters.GrayscaleFilter
import com.solroro.studio.utils.filter.gLFilters.MulticolorThreshold
import com.solroro.studio.utils.filter.gLFilters.RGB2LAB
import com.solroro.studio.utils.filter.gLFilters.STFilter

class FDOG(private val srcImg: Bitmap) {
    private var context = CPXGLUtils.createContext(srcImg.width, srcImg.height)
    /**
     * Each texture below has the source bitmap's width and height and is paired with a framebuffer
     * that renders into it; the last three use an explicit RGBA unsigned-byte format, and the
     * first three use createTexture's defaults.
     */
    private var etfTexture = CPXGLUtils.createTexture(null, srcImg.width, srcImg.height)
    private var etfBuffer = CPXGLUtils.createFrameBuffer(etfTexture)
    private var srcBlurredTexture = CPXGLUtils.createTexture(null, srcImg.width, srcImg.height)
    private var srcBlurredBuffer = CPXGLUtils.createFrameBuffer(srcBlurredTexture)
    private var srcShadesTexture = CPXGLUtils.createTexture(null, srcImg.width, srcImg.height)
    private var srcShadesBuffer = CPXGLUtils.createFrameBuffer(srcShadesTexture)
    private var outlineTexture =
        CPXGLUtils.createTexture(null, srcImg.width, srcImg.height, GLES30.GL_RGBA, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE)
    private var outlineBuffer = CPXGLUtils.createFrameBuffer(outlineTexture)
    private var colorsTexture =
        CPXGLUtils.createTexture(null, srcImg.width, srcImg.height, GLES30.GL_RGBA, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE)
    private var colorsBuffer = CPXGLUtils.createFrameBuffer(colorsTexture)
    private var grayShadesTexture =
        CPXGLUtils.createTexture(null, srcImg.width, srcImg.height, GLES30.GL_RGBA, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE)
    private var grayShadesBuffer = CPXGLUtils.createFrameBuffer(grayShadesTexture)
    /**
     * Slot 0 holds the outline frame and slot 1 the multicolor frame; slot 1 stays null until run
     * is called with multicolor set, and otherwise keeps whatever an earlier call stored there.
     */
    private var lastRes = arrayOfNulls<Bitmap>(2)
    private var fdogChain: FilterChain
    private var fdog1: FDOGFirstPassFilter
    private var fdog2: FDOGSecondPassFilter
    private var fdogColorsChain: FilterChain
    private var multicolorThreshold: MulticolorThreshold

    init {
        // This must run before the chains are built and before run, because it fills etfTexture
        // and srcBlurredTexture, which fdog1, fdog2 and fdogChain read later.
        createBlurredTexture()
        fdogChain = FilterChain(outlineBuffer, srcImg.width, srcImg.height, context)
        fdog1 = FDOGFirstPassFilter()
        fdog1.etf = etfTexture
        fdog2 = FDOGSecondPassFilter(3f, 20f)
        fdog2.etf = etfTexture
        fdogChain.add(fdog1)
        fdogChain.add(fdog2)
        // Fills srcShadesTexture, the input that run later gives to fdogColorsChain.
        createShadesTexture()
        fdogColorsChain = FilterChain(colorsBuffer, srcImg.width, srcImg.height, context)
        multicolorThreshold = MulticolorThreshold()
        fdogColorsChain.add(multicolorThreshold)
    }

    private fun createBlurredTexture() {
        // The chain renders into etfBuffer, so its final ETF output lands in etfTexture; it is
        // applied before bilateralChain because the bilateral filters sample that texture.
        val etfChain = FilterChain(etfBuffer, srcImg.width, srcImg.height, context).apply {
            add(GrayscaleFilter())
            add(STFilter())
            // The blur is split into two one-dimensional passes; the deltaX and deltaY values
            // pick the direction of each pass.
            add(GaussianBlur(sigma = 3f, deltaX = 1f, deltaY = 0f))
            add(GaussianBlur(sigma = 3f, deltaX = 0f, deltaY = 1f))
            add(ETF())
            apply(srcImg, true)
        }
        val bilateralChain = FilterChain(srcBlurredBuffer, srcImg.width, srcImg.height, context).apply {
            add(RGB2LAB())
            add(BilateralFilter(etfTexture, sigmaD = 3f, sigmaR = 0.0425f, pass = 0))
            add(BilateralFilter(etfTexture, sigmaD = 3f, sigmaR = 0.0425f, pass = 1))
            apply(srcImg, true)
        }
        // Only the rendered textures are kept, so both chains are cleared as soon as they have
        // been applied.
        etfChain.clear()
        bilateralChain.clear()
    }

    private fun createShadesTexture() {
        // Single-element arrays because glDeleteTextures and glDeleteFramebuffers take arrays,
        // which are used at the end of this method.
        val tmpBuffer = IntArray(1)
        val tmpTexture = IntArray(1)
        tmpTexture[0] = CPXGLUtils.createTexture(null, srcImg.width, srcImg.height)
        tmpBuffer[0] = CPXGLUtils.createFrameBuffer(tmpTexture[0])
        // The same ETF chain as in createBlurredTexture but with sigma 10 instead of 3, rendered
        // into a temporary texture that exists only for this method.
        val etfChain = FilterChain(tmpBuffer[0], srcImg.width, srcImg.height, context).apply {
            add(GrayscaleFilter())
            add(STFilter())
            add(GaussianBlur(sigma = 10f, deltaX = 1f, deltaY = 0f))
            add(GaussianBlur(sigma = 10f, deltaX = 0f, deltaY = 1f))
            add(ETF())
            apply(srcImg, true)
        }
        val bilateralChain = FilterChain(srcShadesBuffer, srcImg.width, srcImg.height, context).apply {
            add(RGB2LAB())
            add(
                BilateralFilter(
                    tmpTexture[0],
                    sigmaD = 3f,
                    sigmaR = 0.0425f,
                    pass = 0
                )
            )
            add(
                BilateralFilter(
                    tmpTexture[0],
                    sigmaD = 3f,
                    sigmaR = 0.0425f,
                    pass = 1
                )
            )
            // epsilon = -1 and the coarse tmpTexture make this pass produce shade regions instead of
            // outlines.
            add(FDOGSecondPassFilter(10f, 20f, epsilon = -1f, etf = tmpTexture[0]))
            apply(srcImg, true)
        }
        // The temporary texture is deleted only after bilateralChain has been applied, since its
        // bilateral filters and its final FDOGSecondPassFilter sample it.
        GLES30.glDeleteTextures(1, tmpTexture, 0)
        GLES30.glDeleteFramebuffers(1, tmpBuffer, 0)
        etfChain.clear()
        bilateralChain.clear()
    }

    /**
     * 绘制 FDOG
     **/
    fun run(params: FDOGParams): Array<Bitmap?> {
        // GL calls need a current context; with the safe call, a null context means the calls
        // below run on whatever context is already current.
        context?.makeCurrent()
        // The parameters are set on the shared filter objects before the chain is applied, so each
        // call renders with the latest values.
        fdog1.sigmaE = params.lineWidth
        fdog1.k = params.contours
        fdog1.p = params.details
        fdog2.epsilon = params.blackness
        // Starts from the stored srcBlurredTexture rather than the bitmap, so no flow or smoothing
        // work is repeated per call; the output goes to outlineBuffer.
        fdogChain.apply(srcBlurredTexture, false)
        lastRes[0] = CPXGLUtils.saveFrame(srcImg.width, srcImg.height)
        if (params.multicolor) {
            multicolorThreshold.spotLevels = params.spotLevels
            // Channel values are scaled from 0 to 255 down to 0 to 1, for example 128 becomes
            // about 0.502.
            multicolorThreshold.spotColors = params.spotColors.map { it / 255f }.toFloatArray()
            fdogColorsChain.apply(srcShadesTexture, false)
            lastRes[1] = CPXGLUtils.saveFrame(srcImg.width, srcImg.height)
        }
        // The same array object is returned on every call, so a caller holding an earlier result
        // sees its slots overwritten by later calls.
        return lastRes
    }

    /**
     * 绘制 quantization。
     **/
    fun quantize(bins: Int, phi: Float, gray: Boolean): Bitmap {
        context?.makeCurrent()
        // Unlike run, this builds a fresh sigma 3 ETF texture on each call instead of reusing
        // etfTexture, and deletes it before returning.
        val quantizationSrcTexture = CPXGLUtils.createTexture(null, srcImg.width, srcImg.height)
        val quantizationSrcBuffer = CPXGLUtils.createFrameBuffer(quantizationSrcTexture)
        val etfChain = FilterChain(quantizationSrcBuffer, srcImg.width, srcImg.height, context).apply {
            add(GrayscaleFilter())
            add(STFilter())
            add(GaussianBlur(sigma = 3f, deltaX = 1f, deltaY = 0f))
            add(GaussianBlur(sigma = 3f, deltaX = 0f, deltaY = 1f))
            add(ETF())
            apply(srcImg, true)
        }
        val bilateralChain = FilterChain(grayShadesBuffer, srcImg.width, srcImg.height, context).apply {
            add(RGB2LAB())
            // Adds eight bilateral filters after RGB2LAB, four alternating pairs with pass 0 and
            // pass 1.
            repeat(4) {
                add(
                    BilateralFilter(
                        quantizationSrcTexture,
                        sigmaD = 3f,
                        sigmaR = 0.0425f,
                        pass = 0
                    )
                )
                add(
                    BilateralFilter(
                        quantizationSrcTexture,
                        sigmaD = 3f,
                        sigmaR = 0.0425f,
                        pass = 1
                    )
                )
            }
            add(ColorQuantization(bins, phi))
            if (gray) {
                add(GrayscaleFilter(true))
            }
            // The result goes to grayShadesBuffer, so grayShadesTexture keeps the last
            // quantization until destroy.
            apply(srcImg, false)
        }
        val bitmap = CPXGLUtils.saveFrame(srcImg.width, srcImg.height)
        GLES30.glDeleteTextures(1, intArrayOf(quantizationSrcTexture), 0)
        GLES30.glDeleteFramebuffers(1, intArrayOf(quantizationSrcBuffer), 0)
        etfChain.clear()
        bilateralChain.clear()
        // Throws NullPointerException if saveFrame returned null.
        return bitmap!!
    }

    fun destroy() {
        // The chains are cleared first, then the six textures and six framebuffers are deleted
        // together, and the context is destroyed last, after the GL delete calls.
        fdogChain.clear()
        fdogColorsChain.clear()
        // 纹理
        GLES30.glDeleteTextures(
            6,
            arrayOf(
                etfTexture,
                srcBlurredTexture,
                srcShadesTexture,
                outlineTexture,
                colorsTexture,
                grayShadesTexture
            ).toIntArray(), 0
        )
        // 帧缓冲
        GLES30.glDeleteFramebuffers(
            6, arrayOf(
                etfBuffer,
                srcBlurredBuffer,
                srcShadesBuffer,
                outlineBuffer,
                colorsBuffer,
                grayShadesBuffer
            ).toIntArray(), 0
        )
        context?.destroy()
    }

    companion object {
        // 对图像做横纵两次高斯模糊.
        fun createBlurredImage(srcImg: Bitmap): Bitmap {
            // No context is created here, unlike the constructor, and the chain gets null, so a
            // caller must have a GL context current; the sigma 40 blur is far wider than the sigma
            // 3 and 10 blurs used above.
            val blurredTexture = IntArray(1).also {
                it[0] = CPXGLUtils.createTexture(null, srcImg.width, srcImg.height)
            }
            val blurredBuffer = IntArray(1).also {
                it[0] = CPXGLUtils.createFrameBuffer(blurredTexture[0])
            }
            val blurredChain = FilterChain(blurredBuffer[0], srcImg.width, srcImg.height, null).apply {
                add(GaussianBlur(sigma = 40f, deltaX = 1f, deltaY = 0f))
                add(GaussianBlur(sigma = 40f, deltaX = 0f, deltaY = 1f))
                apply(srcImg, false)
            }
            val bitmap = CPXGLUtils.saveFrame(srcImg.width, srcImg.height)
            // The temporary texture and framebuffer are freed before returning, which leaves the
            // saved bitmap as the only result.
            GLES30.glDeleteTextures(1, blurredTexture, 0)
            GLES30.glDeleteFramebuffers(1, blurredBuffer, 0)
            blurredChain.clear()
            return bitmap!!
        }
    }
}
