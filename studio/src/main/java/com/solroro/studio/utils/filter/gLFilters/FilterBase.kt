/*
 * Base for every GL filter here: a subclass passes its own uniform names and calls setup from
 * init. setup builds the program from the shared vertex shader and the given fragment shader,
 * records uniform locations and uploads a six-vertex quad of texture coordinates. Each draw
 * selects the program, lets beforeDraw upload subclass uniforms, binds the input on unit 0 and
 * renders into the target framebuffer.
 */
package com.solroro.studio.utils.filter.gLFilters

import android.opengl.GLES30
import com.solroro.studio.R
import com.solroro.studio.utils.filter.CPXGLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

open class FilterBase(uniforms: MutableList<String>?) {

    /**
     * The constructor keeps the caller's list itself, so setup appends u_flipY and u_image to that
     * same list.
     */
    private var uniformNames: MutableList<String> = mutableListOf()
    private var program: Int = -1
    private var attributes: MutableMap<String, Int> = mutableMapOf()
    /**
     * Any name missing from this map makes the uniform helpers throw on !!. A name the shader
     * lacks maps to -1, which GL ignores.
     */
    private var uniforms: MutableMap<String, Int> = mutableMapOf()
    private var vao = IntArray(1)

    init {
        if (uniforms != null) {
            uniformNames = uniforms
        }
    }

    /**
     * 저의 FilterBAse를 상속해서 각 필터를 만들때 필터를 만들고 베이스 프로그램을 만듭니다
     *
     * @param fragmentShaderResourceId Fragment Shader의 ID
     */
    fun setup(fragmentShaderResourceId: Int) {
        program = CPXGLUtils.createProgram(R.raw.filter_vertex, fragmentShaderResourceId)
        attributes["a_texCoord"] = GLES30.glGetAttribLocation(program, "a_texCoord")
        uniformNames.add("u_flipY")
        uniformNames.add("u_image")
        for (u in uniformNames) {
            uniforms[u] = GLES30.glGetUniformLocation(program, u)
        }

        // Attribute로 쓸 VAO 만들기
        GLES30.glGenVertexArrays(1, vao, 0)
        GLES30.glBindVertexArray(vao[0])
        // 48 bytes hold the 12 floats below: six (u, v) pairs, forming two triangles over the unit
        // square.
        val texCoordBuffer: FloatBuffer = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer()
        val TEX_COORD_ARRAY = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f, 1f)
        texCoordBuffer.put(TEX_COORD_ARRAY)
        texCoordBuffer.position(0)

        val buffers = IntArray(1)
        GLES30.glGenBuffers(1, buffers, 0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, buffers[0])
        // The size is 12 floats times 4 bytes, which is 48; the VAO is left bound when setup
        // returns.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, texCoordBuffer.capacity() * 4, texCoordBuffer, GLES30.GL_STATIC_DRAW)
        GLES30.glEnableVertexAttribArray(attributes["a_texCoord"]!!)
        GLES30.glVertexAttribPointer(attributes["a_texCoord"]!!, 2, GLES30.GL_FLOAT, false, 0, 0)
    }

    /**
     * draw할때 전처리를 위한 함수
     *
     * @param width 이전 TextureWidth
     * @param height 이전 TextureHeight
     */
    open fun beforeDraw(width: Int, height: Int) {}

    /**
     * intex로 받은 텍스쳐를 자기 필터,쉐이더에 맞게 픽셀을 블렌딩,변환 후 Framebuffer에 draw합니다
     *
     * @param inTex 필터링할 텍스쳐
     * @param outFrameBuffer 결과를 draw할 FrameBuffer
     * @param width Frame긴 가로에 대한 길이
     * @param height Frame의 세로에 대한 길이
     * @param flip 세로를 거꾸로 그릴 것인가(기본 False)
     */
    fun draw(inTex: Int, outFrameBuffer: Int, width: Int, height: Int, flip: Boolean = false) {
        // The program must be current before beforeDraw, since glUniform calls write to the
        // current program.
        GLES30.glUseProgram(program)
        beforeDraw(width, height)
        GLES30.glUniform1f(uniforms["u_flipY"]!!, if (flip) -1f else 1f)
        GLES30.glUniform1i(uniforms["u_image"]!!, 0)
        // Unit 0 must be selected again because uploadTextureUniform leaves unit 1 active; without
        // this, inTex would replace the subclass texture.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, inTex)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, outFrameBuffer)
        GLES30.glViewport(0, 0, width, height)
        GLES30.glClearColor(0f, 0f, 0f, 0f)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6)
    }

    fun uniform1i(uniform: String, x1: Int) {
        GLES30.glUniform1i(uniforms[uniform]!!, x1)
    }

    fun uniform1f(uniform: String, x1: Float) {
        GLES30.glUniform1f(uniforms[uniform]!!, x1)
    }

    fun uniform1fv(uniform: String, flist: FloatArray) {
        GLES30.glUniform1fv(uniforms[uniform]!!, flist.size, flist, 0)
    }

    fun uniform2f(uniform: String, x1: Float, x2: Float) {
        GLES30.glUniform2f(uniforms[uniform]!!, x1, x2)
    }

    /**
     * Points the sampler at textureIndex, then binds tex there, leaving that unit active.
     */
    fun uploadTextureUniform(uniformName: String, textureIndex: Int, tex: Int) {
        GLES30.glUniform1i(uniforms[uniformName]!!, textureIndex)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + textureIndex)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex)
    }


}
