/*
 * Sets up headless OpenGL ES 3 work and moves pixels in and out of it. createContext yields a
 * pbuffer-backed context that must be made current first, because every other helper issues GL
 * calls on whatever context is current on the thread. createTexture and createFrameBuffer pair up
 * to build render targets, and saveFrame reads back whichever framebuffer is bound. Failures come
 * back as 0 or null rather than exceptions.
 */
package com.solroro.canvas.Utils.Filter

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES30
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

object CPXGLUtils {
    fun createContext(width: Int, height: Int): CPXGLContext? {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)

        val version = IntArray(2)
        // eglInitialize writes the major version into version[0] and the minor version into
        // version[1].
        EGL14.eglInitialize(display, version, 0, version, 1)

        // Requests an 8-bit-per-channel RGBA config usable with OpenGL ES 3.
        val configAttributes = intArrayOf(
            EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_LEVEL, 0,
            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
            EGL14.EGL_NONE
        )
        val configBuffer = arrayOfNulls<EGLConfig>(1)
        val numConfig = IntArray(1)
        // Only one config is requested, and numConfig reports how many matched, so zero means
        // nothing fits.
        EGL14.eglChooseConfig(
            display,
            configAttributes,
            0,
            configBuffer,
            0,
            1,
            numConfig,
            0
        )
        if (numConfig[0] == 0) {
            Log.e("FilterChain", "No EGL config was available")
            return null
        }
        val config = configBuffer[0]

        val surfaceAttrs = intArrayOf(
            EGL14.EGL_WIDTH, width,
            EGL14.EGL_HEIGHT, height,
            EGL14.EGL_NONE
        )
        // An offscreen pbuffer of the requested size is the draw surface, so no window is needed.
        val surface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttrs, 0)

        val contextAttrs = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
            EGL14.EGL_NONE
        )
        // Passing EGL_NO_CONTEXT as the share argument means this context shares no objects with
        // any other.
        val context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttrs, 0)

        return CPXGLContext(display, surface, context)
    }

    /**
     * Returns a compiled shader handle, or 0 if no handle was created or compilation failed; on
     * failure the info log goes to Logcat and the shader is deleted.
     */
    private fun buildShader(type: Int, shaderSource: String): Int {
        val shader = GLES30.glCreateShader(type)
        if (shader == 0) {
            return 0
        }

        GLES30.glShaderSource(shader, shaderSource)

        // Compile the shader
        GLES30.glCompileShader(shader)

        // Check for compile status
        var compiled = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0)

        if (compiled[0] == 0) {
            Log.e("CPXGLUtils", GLES30.glGetShaderInfoLog(shader))
            GLES30.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    /**
     * Returns 0 as soon as either shader fails or no program handle is available; otherwise it
     * attaches both shaders, links the program and returns it, or 0 if linking fails.
     */
    fun createProgram(vertexSource: String, fragmentSource: String): Int {
        val vShader = buildShader(GLES30.GL_VERTEX_SHADER, vertexSource)
        if (vShader == 0) return 0
        val fShader = buildShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource)
        if (fShader == 0) {
            GLES30.glDeleteShader(vShader)
            return 0
        }
        val program = GLES30.glCreateProgram()
        if (program == 0) {
            GLES30.glDeleteShader(vShader)
            GLES30.glDeleteShader(fShader)
            return 0
        }
        // Attach them both to our program
        GLES30.glAttachShader(program, vShader)
        GLES30.glAttachShader(program, fShader)
        GLES30.glLinkProgram(program)
        GLES30.glDetachShader(program, vShader)
        GLES30.glDetachShader(program, fShader)
        GLES30.glDeleteShader(vShader)
        GLES30.glDeleteShader(fShader)
        val linked = IntArray(1)
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linked, 0)
        if (linked[0] == 0) {
            Log.e("CPXGLUtils", GLES30.glGetProgramInfoLog(program))
            GLES30.glDeleteProgram(program)
            return 0
        }
        return program
    }

    /**
     * Creates a 2D texture of width by height and leaves it bound; without data the defaults give
     * half-float RGBA16F storage, and with data 8-bit RGBA. Given data, its pixels are uploaded
     * unchanged, so the bitmap must already be width by height and match format and type, as an
     * ARGB_8888 bitmap does with GL_RGBA and GL_UNSIGNED_BYTE.
     */
    fun createTexture(
        data: Bitmap?,
        width: Int, height: Int,
        internalFormat: Int = if (data != null) GLES30.GL_RGBA else GLES30.GL_RGBA16F,
        format: Int = GLES30.GL_RGBA,
        type: Int = if (data != null) GLES30.GL_UNSIGNED_BYTE else GLES30.GL_HALF_FLOAT
    ): Int {
        val texture = IntArray(1)
        GLES30.glGenTextures(1, texture, 0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture[0])
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE
        )
        // Nearest filtering with clamped edges makes each sample return one exact texel, with no
        // blending or wrap-around.
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST
        )
        if (data != null) {
            val buffer = ByteBuffer.allocate(data.byteCount)
            data.copyPixelsToBuffer(buffer)
            buffer.position(0)
            GLES30.glTexImage2D(
                GLES30.GL_TEXTURE_2D, 0, internalFormat,
                width, height, 0, format, type, buffer
            )
        } else {
            GLES30.glTexImage2D(
                GLES30.GL_TEXTURE_2D, 0, internalFormat,
                width, height, 0, format, type, null
            )
            // With no data the storage is only allocated; this reads and clears the pending GL
            // error flag.
            GLES30.glGetError()
        }
        return texture[0]
    }

    /**
     * Leaves the framebuffer bound with the texture as colour attachment 0, so later draws land in
     * that texture. An incomplete framebuffer is only logged; its name is still returned.
     */
    fun createFrameBuffer(texture: Int): Int {
        val frameBuffer = IntArray(1)
        GLES30.glGenFramebuffers(1, frameBuffer, 0)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer[0])
        GLES30.glFramebufferTexture2D(
            GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
            GLES30.GL_TEXTURE_2D, texture, 0
        )
        val status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER)
        if (status != GLES30.GL_FRAMEBUFFER_COMPLETE) Log.e("CPXGLUtils", "Framebuffer is incomplete: $status")
        return frameBuffer[0]
    }

    /**
     * Maps pixel positions to clip space using u_resolution and passes texture coordinates
     * through. For resolution 200 by 100, position (100, 50) becomes (0.5, 0.5), then (1, 1), then
     * (0, 0), the centre.
     */
    var vertexShaderSource =
        "#version 300 es\n" +
                "\t// an attribute is an input (in) to a vertex shader.\n" +
                "\t// It will receive data from a buffer\n" +
                "\tin vec2 a_position;\n" +
                "\tin vec2 a_texCoord;\n" +
                "\n" +
                "\t// Used to pass in the resolution of the canvas\n" +
                "\tuniform vec2 u_resolution;\n" +
                "\n" +
                "\t// Used to pass the texture coordinates to the fragment shader\n" +
                "\tout vec2 v_texCoord;\n" +
                "\n" +
                "\t// all shaders have a main function\n" +
                "\tvoid main() {\n" +
                "\n" +
                "\t\t// convert the position from pixels to 0.0 to 1.0\n" +
                "\t\tvec2 zeroToOne = a_position / u_resolution;\n" +
                "\n" +
                "\t\t// convert from 0->1 to 0->2\n" +
                "\t\tvec2 zeroToTwo = zeroToOne * 2.0;\n" +
                "\n" +
                "\t\t// convert from 0->2 to -1->+1 (clipspace)\n" +
                "\t\tvec2 clipSpace = zeroToTwo - 1.0;\n" +
                "\n" +
                "\t\tgl_Position = vec4(clipSpace * vec2(1, 1), 0, 1);\n" +
                "\n" +
                "\t\t// pass the texCoord to the fragment shader\n" +
                "\t\t// The GPU will interpolate this value between points.\n" +
                "\t\tv_texCoord = a_texCoord;\n" +
                "\t}\n\t"

    /**
     * Reads RGBA bytes from the currently bound framebuffer into width times height times 4 bytes,
     * 40000 for 100 by 100, and returns null if the bitmap cannot be built.
     */
    fun saveFrame(width: Int, height: Int): Bitmap? {
        val buffer = ByteBuffer.allocateDirect(width * height * 4)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.rewind()
        // Read the pixels of the current framebuffer into the buffer
        GLES30.glReadPixels(
            0,
            0,
            width,
            height,
            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buffer
        )
        var outBitmap: Bitmap? = null
        try {
            outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            buffer.rewind()
            outBitmap.copyPixelsFromBuffer(buffer)
        } catch (e: Exception) {
            Log.d("FilterChain", "Error converting texture to Bitmap")
        }

        return outBitmap
    }
}
