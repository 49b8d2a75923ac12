/*
 * Runs a list of filters over one image on the GPU, handing each filter's output to the next
 * through two textures used in turn. The constructor makes the context current and allocates those
 * textures with their framebuffers; add filters, call apply as often as needed, then call clear
 * once, which frees everything and destroys the context only if the chain created it.
 */
package com.solroro.canvas.Utils.Filter

import android.graphics.Bitmap
import android.opengl.GLES30
import com.solroro.canvas.Utils.Filter.GLFilters.FilterBase

class FilterChain(private var width: Int, private var height: Int, context: CPXGLContext?) {

    var context: CPXGLContext? = null
    private var filters = mutableListOf<FilterBase>()
    private val textures = IntArray(2)
    private val framebuffers = IntArray(2)

    private var canvasTex = -1
    private var canvasBuffer = -1

    private var ownContext = false

    /**
     * With no context passed in, the chain creates one of its own size and marks it owned so clear
     * destroys it.
     */
    init {
        this.context = context
        if (this.context == null) {
            ownContext = true
            this.context = CPXGLUtils.createContext(width, height)
        }
        this.context?.makeCurrent()
        for (i in 0..1) {
            val tex = CPXGLUtils.createTexture(
                null,
                width,
                height
            )
            val fb = CPXGLUtils.createFrameBuffer(tex)
            textures[i] = tex
            framebuffers[i] = fb
        }
    }

    fun add(filter: FilterBase) {
        filters.add(filter)
    }

    fun clear() {
        context?.makeCurrent()
        filters.clear()
        GLES30.glDeleteTextures(textures.size, textures, 0)
        if (canvasTex >= 0) {
            GLES30.glDeleteTextures(1, intArrayOf(canvasTex), 0)
        }
        GLES30.glDeleteFramebuffers(framebuffers.size, framebuffers, 0)
        if (canvasBuffer >= 0) {
            GLES30.glDeleteFramebuffers(1, intArrayOf(canvasBuffer), 0)
        }
        if (ownContext) {
            context?.destroy()
        }
    }

    /**
     * Uploads the bitmap as an 8-bit RGBA texture of the chain's size, runs the chain, then
     * deletes that upload.
     */
    fun apply(image: Bitmap, outAsTexture: Boolean = false): Int {
        val inTex = CPXGLUtils.createTexture(
            image,
            width, height,
            GLES30.GL_RGBA,
            GLES30.GL_RGBA,
            GLES30.GL_UNSIGNED_BYTE
        )
        val out = apply(inTex, outAsTexture)
        GLES30.glDeleteTextures(1, intArrayOf(inTex), 0)
        return out
    }

    fun apply(srcTex: Int, outAsTexture: Boolean = false): Int {
        context?.makeCurrent()
        val width = this.width
        val height = this.height
        if (canvasTex < 0 && !outAsTexture) {
            canvasTex = CPXGLUtils.createTexture(
                data = null,
                width = this.width,
                height = this.height,
                internalFormat = GLES30.GL_RGBA,
                format = GLES30.GL_RGBA,
                type = GLES30.GL_UNSIGNED_BYTE
            )
            canvasBuffer = CPXGLUtils.createFrameBuffer(canvasTex)
        }
        GLES30.glViewport(0, 0, width, height)
        GLES30.glClearColor(0f, 0f, 0f, 0f)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        var outTex = -1
        // Filter i writes slot i % 2 and reads the previous slot. With three filters: 0 reads
        // srcTex into slot 0, 1 reads slot 0 into slot 1, and 2 reads slot 1 into the canvas, or
        // into slot 0 when outAsTexture is set.
        for (filterIndex in 0 until filters.size) {
            val lastFilter = filterIndex == filters.size - 1
            val inTex = if (filterIndex == 0) srcTex else textures[(filterIndex - 1) % 2]
            val outBuffer =
                if (outAsTexture || !lastFilter) framebuffers[filterIndex % 2] else canvasBuffer
            outTex =
                if (outAsTexture || !lastFilter) textures[filterIndex % 2] else canvasTex
            filters[filterIndex].run { draw(inTex, outBuffer, width, height) }
        }
        // Returns -1 for canvas output or an empty chain; a returned texture belongs to the chain
        // and the next apply overwrites it.
        return if (outAsTexture) outTex else -1
    }

}
