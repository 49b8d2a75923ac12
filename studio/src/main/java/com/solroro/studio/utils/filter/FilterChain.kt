/*
 * Runs the added filters in order over one image, handing each result to the next through two
 * offscreen textures used in turn, with the last filter drawing into dstBuffer. The constructor
 * makes a GL context current, creating one when none is passed, and allocates both buffers; clear
 * frees them and destroys only a context the chain created.
 */
package com.solroro.studio.utils.filter

import android.graphics.Bitmap
import android.opengl.GLES30

import com.solroro.studio.utils.filter.gLFilters.FilterBase

class FilterChain (
    private var dstBuffer: Int,
    private var width: Int,
    private var height: Int,
    private var context: CPXGLContext?
) {

    private var filters = mutableListOf<FilterBase>()

    private val textures = IntArray(2)
    private val framebuffers = IntArray(2)

    private var ownContext = false

    init {
        if (context == null) {
            ownContext = true
            context = CPXGLUtils.createContext(width, height)
        }
        context!!.makeCurrent()

        // 버퍼 생성
        for (i in 0 until 2) {
            val texture = CPXGLUtils.createTexture(null, width, height)
            val fb = CPXGLUtils.createFrameBuffer(texture)
            textures[i] = texture
            framebuffers[i] = fb
        }
    }

    fun add(filter: FilterBase) {
        filters.add(filter)
    }

    fun clear() {
        filters.clear()

        // 리소스 해제
        GLES30.glDeleteTextures(textures.size, textures, 0)
        GLES30.glDeleteFramebuffers(framebuffers.size, framebuffers, 0)
        if(ownContext) {
            context?.destroy()
        }
    }

    fun apply(image: Bitmap, outAsTexture: Boolean = false) {
        context!!.makeCurrent()
        // 이미지 텍스처 생성
        val tex = IntArray(1)
        // The bitmap is uploaded to a temporary texture, which is deleted once the chain has
        // drawn.
        tex[0] = CPXGLUtils.createTexture(image, width, height, GLES30.GL_RGBA, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE)
        apply(tex[0], outAsTexture)
        // 이미지 텍스처 해제
        GLES30.glDeleteTextures(1, tex, 0)
    }

    fun apply(srcTex: Int, outAsTexture: Boolean = false) {
        // 확보한 컨텍스트를 요청
        context!!.makeCurrent()

        // 이미지를 그린다
        val width = this.width
        val height = this.height
        for (idx in 0 until filters.size) {
            val srcTex = if(idx == 0) srcTex else textures[(idx - 1) % 2]
            // With three filters, filter 0 reads srcTex and draws to framebuffers[0], filter 1
            // reads textures[0] into framebuffers[1], and filter 2 reads textures[1] into
            // dstBuffer, because framebuffers[i] was built on textures[i].
            val dstImg = if(idx == filters.size - 1) dstBuffer else framebuffers[idx % 2]
            filters[idx].draw(srcTex, dstImg, width, height)
        }
    }
}
