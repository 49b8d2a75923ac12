/*
 * Offscreen OpenGL ES 3 helpers: createContext builds an EGL pbuffer context and makes it current
 * on the calling thread. createProgram, createTexture and createFrameBuffer then act on whatever
 * context is current, so createContext must run first on that thread. A texture created with null
 * data can be attached by createFrameBuffer as a render target, and saveFrame reads the bound
 * framebuffer back into a Bitmap. Shader sources come from resources through the injected
 * fileUtils.
 */
package com.solroro.studio.utils.filter

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.GLES30
import android.util.Log
import com.solroro.studio.utils.FileUtils
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object CPXGLUtils : KoinComponent {
    /**
     * Resolved lazily from Koin on first access, which only createProgram triggers.
     */
    val fileUtils: FileUtils by inject()

    fun createContext(width: Int, height: Int): CPXGLContext {
        var display: EGLDisplay? = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // Writes the EGL major version into version[0] and the minor version into version[1].
        EGL14.eglInitialize(display, version, 0, version, 1)

        // Asks for 8-bit RGBA colour and a config that can render OpenGL ES 3, matching the client
        // version 3 requested for the context below.
        val attribList = intArrayOf(
            EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_LEVEL, 0,
            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
            EGL14.EGL_NONE
        )

        // Only one matching config is requested, and numConfigs reports how many were actually
        // written.
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)

        EGL14.eglChooseConfig(display,
            attribList,
            0,
            configs,
            0,
            configs.size,
            numConfigs,
            0
        )

        // When no config matches, this logs and throws instead of returning a context.
        if (numConfigs[0] == 0) {
            Log.e("FilterChain", "No EGL config was available")
            throw Exception("No EGL config was available")
        }

        val config = configs[0]
        // The pbuffer is an offscreen surface of exactly width by height pixels, so nothing is
        // shown on screen.
        val surface = EGL14.eglCreatePbufferSurface(display,
            config,
            intArrayOf(EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE),
            0
        )

        val contextValues = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE)
        val context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextValues, 0)
        // The CPXGLContext init makes the new context current, so GL calls can follow as soon as
        // this returns.
        return CPXGLContext(display!!, surface!!, context!!)
    }

    /**
     * Returns 0 if either shader fails to build, no program object can be created, or linking
     * fails (the program is then deleted). Otherwise it returns the program handle after attaching
     * the vertex shader, then the fragment shader, and linking. The shaders are deleted after
     * linking, so they are freed with the program.
     */
    fun createProgram(vertexResourceId: Int, fragmentResourceId: Int): Int {
        val vertexShaderSource = fileUtils.readTextFromResource(vertexResourceId)
        val fragShaderSource = fileUtils.readTextFromResource(fragmentResourceId)
        val vertexShaderHandle = buildShader(GLES30.GL_VERTEX_SHADER, vertexShaderSource)
        if (vertexShaderHandle == 0) { return 0 }
        val fragShaderHandle = buildShader(GLES30.GL_FRAGMENT_SHADER, fragShaderSource)
        if (fragShaderHandle == 0) {
            GLES30.glDeleteShader(vertexShaderHandle)
            return 0
        }
        val programHandle = GLES30.glCreateProgram()
        if (programHandle == 0) {
            GLES30.glDeleteShader(vertexShaderHandle)
            GLES30.glDeleteShader(fragShaderHandle)
            return 0
        }
        GLES30.glAttachShader(programHandle, vertexShaderHandle)
        GLES30.glAttachShader(programHandle, fragShaderHandle)
        GLES30.glLinkProgram(programHandle)
        GLES30.glDeleteShader(vertexShaderHandle)
        GLES30.glDeleteShader(fragShaderHandle)
        val linked = IntArray(1)
        GLES30.glGetProgramiv(programHandle, GLES30.GL_LINK_STATUS, linked, 0)
        if (linked[0] == 0) {
            Log.e("CPXGLUtils", GLES30.glGetProgramInfoLog(programHandle))
            GLES30.glDeleteProgram(programHandle)
            return 0
        }
        return programHandle
    }

    /**
     * Creates a 2D texture, RGBA 16-bit float by default, or 8-bit RGBA by default when a bitmap's
     * 4-byte pixels are given, and leaves it bound to GL_TEXTURE_2D. width and height set the
     * storage size independently of the bitmap.
     */
    fun createTexture(
        data: Bitmap?,
        width: Int,
        height: Int,
        internalFormat: Int = if (data != null) GLES30.GL_RGBA else GLES30.GL_RGBA16F,
        format: Int = GLES30.GL_RGBA,
        type: Int = if (data != null) GLES30.GL_UNSIGNED_BYTE else GLES30.GL_HALF_FLOAT
    ): Int {
        val textures = IntArray(1)
        GLES30.glGenTextures(1, textures, 0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[0])
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        // Nearest filtering without mipmaps keeps a single-level texture complete, because the
        // default minifying filter needs a full mipmap chain.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST)

        if (data != null) {
            // Copies the bitmap's bytes into a heap buffer, and rewinding to position 0 makes
            // glTexImage2D read from the first byte.
            val buffer: Buffer = ByteBuffer.allocate(data.byteCount)
            data.copyPixelsToBuffer(buffer)
            buffer.position(0)

            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, buffer)
        } else {
            // Null data allocates storage with undefined contents, which suits a texture used as a
            // render target.
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, null)
            // Reads and clears any pending GL error flag so that it does not show up in a later
            // glGetError check.
            GLES30.glGetError()
        }

        return textures[0]
    }

    /**
     * Leaves the new framebuffer bound, so later draws write into texture through colour
     * attachment 0. An incomplete framebuffer is only logged; its handle is still returned.
     */
    fun createFrameBuffer(texture: Int): Int {
        // create framebuffer
        val fboValues = IntArray(1)
        GLES30.glGenFramebuffers(1, fboValues, 0)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fboValues[0])

        // bind output texture to framebuffer
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, texture, 0)

        // check status for output framebuffer
        val status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER)
        if (status != GLES30.GL_FRAMEBUFFER_COMPLETE) {
            Log.e("FilterChain", "Framebuffer is incomplete: $status")
        }

        return fboValues[0]
    }

    /**
     * Reads width by height pixels, starting at the lower-left corner of the bound framebuffer, as
     * 8-bit RGBA into a new Bitmap.
     */
    fun saveFrame(width: Int, height: Int): Bitmap? {
        // Allocates four bytes per pixel: for 100 by 50 this is 20000 bytes, exactly what an
        // ARGB_8888 bitmap of that size holds.
        val pixelBuffer: ByteBuffer = ByteBuffer.allocateDirect(4 * width * height)
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN)
        pixelBuffer.rewind()
        GLES30.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixelBuffer)
        var bitmap: Bitmap? = null
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Rewound again because copyPixelsFromBuffer starts at the buffer's current position,
            // which glReadPixels may have moved.
            pixelBuffer.rewind()
            bitmap.copyPixelsFromBuffer(pixelBuffer)
        } catch (e: Exception) {
            // If createBitmap throws, this log entry is the only trace and null is returned.
            Log.d("FilterChain", "Error converting texture to Bitmap")
        }

        return bitmap
    }

    fun textureToImage(srcTex: Int, width: Int, height: Int) {
        val pixelBuffer: ByteBuffer = ByteBuffer.allocateDirect(4 * width * height)
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN)

        pixelBuffer.rewind()
    }

    /**
     * Returns 0 when the shader object cannot be created or fails to compile. For a failed
     * compile, the shader's info log is written to Logcat and the shader is deleted so its handle
     * does not linger.
     */
    private fun buildShader(type: Int, shaderCode: String): Int {
        val shaderHandle = GLES30.glCreateShader(type)

        if (shaderHandle != 0) {
            GLES30.glShaderSource(shaderHandle, shaderCode)
            GLES30.glCompileShader(shaderHandle)

            val compileStatus = IntArray(1)
            GLES30.glGetShaderiv(shaderHandle, GLES30.GL_COMPILE_STATUS, compileStatus, 0)

            if (compileStatus[0] == 0) {
                Log.e("CPXGLUtils", GLES30.glGetShaderInfoLog(shaderHandle))
                GLES30.glDeleteShader(shaderHandle)
                return 0
            }

            return shaderHandle
        } else { return 0 }
    }
}
