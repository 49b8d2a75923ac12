/*
 * Draws a bitmap stretched over the whole viewport. The constructor uploads the bitmap into a 2D
 * texture, so a GL context must be current when it is built and when draw is called.
 */
package com.solroro.studio.utils.videoUtils

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Owns one program and one texture, both tied to the GL context current at construction.
 */
class FullScreenTextureRenderer(bitmap: Bitmap) {

    // x, y, u, v per corner; v is flipped because bitmap rows start at the top
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(QUAD.size * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(QUAD).position(0) }

    /**
     * Built with TextureRender's helper, so a failed compile or link leaves program at 0.
     */
    private val program = TextureRender.createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
    /**
     * Locations are looked up once, since the program never changes after construction.
     */
    private val positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
    private val textureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord")
    private val textureId: Int

    init {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        // Linear filtering without mipmaps and edge clamping keep a non-power-of-two bitmap
        // texture complete under OpenGL ES 2.0; otherwise it samples as black.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // Level 0 takes its size and pixel format from the bitmap itself.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    fun draw(width: Int, height: Int) = draw(width.toFloat(), height.toFloat())

    /**
     * Fills a width x height viewport with the bitmap.
     */
    fun draw(width: Float, height: Float) {
        // Float sizes are truncated, so 1079.6 becomes a 1079-pixel viewport.
        GLES20.glViewport(0, 0, width.toInt(), height.toInt())
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)

        quad.position(0)
        // Each vertex spans STRIDE bytes; the buffer's position here marks where x, y start.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, STRIDE, quad)
        GLES20.glEnableVertexAttribArray(positionHandle)
        // Two floats in, the same stride reads u, v of each vertex.
        quad.position(2)
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, STRIDE, quad)
        GLES20.glEnableVertexAttribArray(textureCoordHandle)

        // Four strip vertices make two triangles covering clip space from -1 to 1 on both axes.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        // Restoring the default state leaves a shared context clean for the next renderer.
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(textureCoordHandle)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glUseProgram(0)
    }

    companion object {
        private const val STRIDE = 4 * 4

        /**
         * Bottom-left (-1, -1) gets v = 1, the bitmap's last row, so the picture shows upright.
         */
        private val QUAD = floatArrayOf(
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f
        )

        private const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec2 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = aPosition;
                vTextureCoord = aTextureCoord;
            }
        """

        /**
         * sTexture is never set, so it keeps its default 0 and samples unit GL_TEXTURE0 bound in
         * draw.
         */
        private const val FRAGMENT_SHADER = """
            precision mediump float;
            varying vec2 vTextureCoord;
            uniform sampler2D sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, vTextureCoord);
            }
        """
    }
}
