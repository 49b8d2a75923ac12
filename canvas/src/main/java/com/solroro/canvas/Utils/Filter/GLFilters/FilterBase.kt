/*
 * Runs one fragment shader over a quad that covers the target, taking one input texture and
 * writing to a framebuffer. setup compiles the program with the shared vertex shader, caches
 * attribute and uniform locations, and records the vertex layout in a VAO. draw then binds the
 * program and the VAO and sets u_resolution. It refills the position buffer, calls the beforeDraw
 * hook so subclasses can set uniforms, binds the input texture to unit 0 and the target
 * framebuffer, and draws six vertices. setup must run on a current GL context before any draw.
 */
package com.solroro.canvas.Utils.Filter.GLFilters

import android.graphics.Bitmap
import android.opengl.GLES30
import com.solroro.canvas.Utils.Filter.CPXGLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * vUniformNames lists the extra uniforms a subclass sets; null means only u_resolution and u_image
 * are looked up.
 */
open class FilterBase(vUniformNames : MutableList<String>?) {
    private val uniformNames = vUniformNames ?: mutableListOf()
    private var program = -1
    private var attributes = mutableMapOf<String, Int>()
    private var uniforms = mutableMapOf<String, Int>()
    private val vao = IntArray(1)
    /**
     * setup gives this buffer no data; setRectangle fills it on every draw.
     */
    private val positionBuffer = IntArray(1)
    fun setup(fragmentShader: String) {
        program = CPXGLUtils.createProgram(CPXGLUtils.vertexShaderSource, fragmentShader)
        // Look up the attributes and uniforms we want to use
        attributes["a_position"] = GLES30.glGetAttribLocation(program, "a_position")
        attributes["a_texCoord"] = GLES30.glGetAttribLocation(program, "a_texCoord")
        // These are appended after the caller's names, so every filter caches them.
        uniformNames.add("u_resolution")
        uniformNames.add("u_image")

        for (name in uniformNames) {
            // A name not active in the shader gets location -1, which GL ignores in glUniform
            // calls.
            uniforms[name] = GLES30.glGetUniformLocation(program, name)
        }

        // Texture coordinates for the two triangles of the quad
        val texCoordBuffer: FloatBuffer = ByteBuffer.allocateDirect(
            6 * 2 * 4, // (# of coordinate values * 4 bytes per float)
        ).order(ByteOrder.nativeOrder()).asFloatBuffer()
        // The corner order (0,0),(1,0),(0,1) then (0,1),(1,0),(1,1) matches the vertex order in
        // setRectangle, so each texture corner lands on the matching rectangle corner.
        texCoordBuffer.put(floatArrayOf(
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,

            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f
        ))
        // Rewind so glBufferData reads from the first float.
        texCoordBuffer.position(0)

        GLES30.glGenVertexArrays(1, vao, 0);
// Bind to the VAO
        GLES30.glBindVertexArray(vao[0])

// Create buffer
        GLES30.glGenBuffers(1, positionBuffer, 0)

// Bind to ARRAY_BUFFER
        GLES30.glEnableVertexAttribArray(attributes["a_position"]!!)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, positionBuffer[0])
        // This ties a_position to positionBuffer inside the VAO, so its data can be uploaded
        // later.
        GLES30.glVertexAttribPointer(attributes["a_position"]!!, 2, GLES30.GL_FLOAT, false, 0, 0);

        // The buffer id is kept only locally; the VAO still refers to the buffer.
        val buffer = IntArray(1)
        // Create buffer
        GLES30.glGenBuffers(1, buffer, 0);

// Bind to ARRAY_BUFFER
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, buffer[0])
        // 12 floats * 4 bytes = 48 bytes.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, texCoordBuffer.capacity() * 4, texCoordBuffer, GLES30.GL_STATIC_DRAW)

        GLES30.glEnableVertexAttribArray(attributes["a_texCoord"]!!)

// Tell the attribute how to get data out of the texture coordinate buffer (ARRAY_BUFFER)
        GLES30.glVertexAttribPointer(attributes["a_texCoord"]!!, 2, GLES30.GL_FLOAT, false, 0, 0)
    }

    /**
     *
     * @param inTex Texture sample
     * @param outFrameBuffer Frame buffer ID. Set as 0 to render to canvas.
     */
    fun draw(inTex: Int, outFrameBuffer: Int, width:Int, height: Int) {
        GLES30.glUseProgram(program);
        GLES30.glBindVertexArray(vao[0])
        // The target size in pixels, matching the pixel coordinates that setRectangle writes.
        GLES30.glUniform2f(uniforms["u_resolution"]!!, width.toFloat(), height.toFloat())


        // Must be bound because setRectangle uploads to whatever buffer is bound to ARRAY_BUFFER.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, positionBuffer[0])

        // Set a rectangle the same size as the image.
        setRectangle(0, 0, width, height);

        // Let subclasses set their own uniforms
        beforeDraw(width, height)

// Draw the rectangle.
        GLES30.glUniform1i(uniforms["u_image"]!!, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, inTex)
        // Per the doc above, 0 targets the default framebuffer.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, outFrameBuffer)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);


    }

    /**
     * For example, (0, 0, 640, 480) gives x from 0 to 640 and y from 0 to 480.
     */
    fun setRectangle(x: Int, y: Int, width: Int, height: Int) {
        val x1 = x.toFloat()
        val x2 = (x + width).toFloat()
        val y1 = y.toFloat()
        val y2 = (y + height).toFloat()

        val  tbb= floatArrayOf(
            x1, y1,
            x2, y1,
            x1, y2,
            x1, y2,
            x2, y1,
            x2, y2
        )
        val floatBuf = ByteBuffer.allocateDirect(6 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        floatBuf.put(tbb).position(0)
        // Replaces the whole store of the currently bound ARRAY_BUFFER with 48 bytes.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, floatBuf.capacity() * 4, floatBuf, GLES30.GL_STATIC_DRAW)
    }


    /**
     * The name must have been passed to the constructor, or be u_resolution or u_image; otherwise
     * the !! throws.
     */
    fun uniform1i(uniform: String, x: Int) {
        GLES30.glUniform1i(uniforms[uniform]!!, x)
    }
    fun uniform1f(uniform: String, x: Float) {
        GLES30.glUniform1f(uniforms[uniform]!!, x)
    }
    fun uniform2f(uniform: String, x: Float, y: Float) {
        GLES30.glUniform2f(uniforms[uniform]!!, x, y)
    }

    /**
     * draw calls this with the program bound and before the draw call, so uniform setters here act
     * on this filter's program.
     */
    open fun beforeDraw(widthPx: Int, heightPx: Int) {

    }

        /**
         * textureId is a unit index, so 1 binds GL_TEXTURE1. Unit 0 is rebound to inTex later in
         * draw.
         */
        fun uploadTextureUniform(uniformName: String, textureId: Int, texture: Int) {
            GLES30.glUniform1i(uniforms[uniformName]!!, textureId);
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + textureId);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture);
        }

    // The texture last uploaded for each uniform, deleted when the next upload replaces it.
    private val imageTextures = mutableMapOf<String, Int>()

    fun uploadImageUniform(uniformName: String, textureId: Int, data: Bitmap) {
        imageTextures[uniformName]?.let { GLES30.glDeleteTextures(1, intArrayOf(it), 0) }
        val texture = CPXGLUtils.createTexture(data, data.width, data.height)
        imageTextures[uniformName] = texture
        uploadTextureUniform(uniformName, textureId, texture)
    }
}
