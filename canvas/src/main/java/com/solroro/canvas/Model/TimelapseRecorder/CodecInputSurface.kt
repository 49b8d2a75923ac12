/*
 * Renders camera frames into an encoder's input Surface through its own EGL display, context and
 * window surface, optionally sharing objects with another context. Construction runs eglSetup,
 * makeCurrent and initGraphicsPipeline in that order. The pipeline is a shader pair that samples
 * an external OES texture, plus a VAO holding a unit square of two triangles. Each frame needs
 * draw followed by swapBuffers to reach the Surface. updateContext rebuilds everything around a
 * new shared context, and release tears the EGL state down.
 */
package com.solroro.canvas.Model.TimelapseRecorder

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLExt
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.opengl.GLES31
import android.view.Surface
import com.solroro.canvas.Utils.Filter.CPXGLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder

/*
    CodecInputSurface renders camera frames into the given Surface
    through its own EGL context while video recording.
    This class is for OpenGL ES 3.0
*/
class CodecInputSurface(surface: Surface, mSharedCtx: EGLContext?, width: Int, height: Int) {

    /**
     * Context whose objects are shared with this one, so the camera texture passed to draw can be
     * sampled here; updateContext replaces it.
     */
    var mSharedCtx: EGLContext? = null
    private var mEGLDisplay = EGL14.EGL_NO_DISPLAY
    private var mEGLContext = EGL14.EGL_NO_CONTEXT
    private var mEGLSurface = EGL14.EGL_NO_SURFACE

    private var program = -1
    /**
     * Attribute and uniform locations, keyed by shader variable name and looked up again each time
     * the pipeline is built.
     */
    private val locations: MutableMap<String, Int> = HashMap()
    private val vao = IntArray(1)
    private var vboId = 0

    // EGL configuration
    val attribList = intArrayOf(
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
        EGL_RECORDABLE_ANDROID, 1,
        EGL14.EGL_NONE
    )

    /**
     * The window surface is created on this Surface; only release(true) releases it.
     */
    private var mEncoderSurface: Surface
    private var mWidth = 0
    private var mHeight = 0

    init {
        this.mSharedCtx = mSharedCtx
        mEncoderSurface = surface
        mWidth = width
        mHeight = height

        eglSetup()
        makeCurrent(true)
        initGraphicsPipeline()
    }

    /**
     * Creation errors for the context and the window surface are printed and then thrown, so
     * construction does not go on with handles EGL failed to create.
     */
    fun eglSetup() {
        // obtain default EGL display handler
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (mEGLDisplay === EGL14.EGL_NO_DISPLAY) throw RuntimeException("unable to get EGL14 display")

        // init EGL14 version
        val version = IntArray(2)
        // EGL writes the major version to index 0 and the minor version to index 1.
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            throw RuntimeException("unable to initialize EGL14")
        }

        // get EGL configurations
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        // Only one config slot is requested, so the first match in EGL's order is used.
        if (!EGL14.eglChooseConfig(
                mEGLDisplay, attribList, 0, configs, 0, configs.size,
                numConfigs, 0
            )
        ) {
            throw RuntimeException("unable to find RGB888+recordable ES3 EGL config")
        }

        // create ES3 context
        val contextAttribs = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
            EGL14.EGL_NONE
        )

        // share with the given context
        val sharedCtx = mSharedCtx ?: EGL14.EGL_NO_CONTEXT
        // Client version 3 is required by the #version 300 es shaders built in
        // initGraphicsPipeline.
        mEGLContext = EGL14.eglCreateContext(
            mEGLDisplay, configs[0], sharedCtx, contextAttribs, 0)
        try {
            checkEglError("eglCreateContext")

            val surfaceAttribs = intArrayOf(
                EGL14.EGL_NONE
            )
            // Frames drawn into this surface reach the encoder's Surface when swapBuffers is
            // called.
            mEGLSurface = EGL14.eglCreateWindowSurface(
                mEGLDisplay, configs[0], mEncoderSurface, surfaceAttribs, 0
            )
            checkEglError("eglCreateWindowSurface")
        } catch (e: Exception) { e.printStackTrace(); throw e }
    }

    /**
     * Keeps the encoder Surface but destroys the old context, then rebuilds the context, the
     * surface and the GL program, VAO and buffer in the same order as construction. GL objects
     * belonged to the old context and must be created again.
     */
    fun updateContext(eglContext: EGLContext?) {
        mSharedCtx = eglContext
        release(false)
        eglSetup()
        makeCurrent(true)
        initGraphicsPipeline()
    }

    /**
     * This context must be current, because the program, VAO and buffer are created in it.
     */
    private fun initGraphicsPipeline() {
        // initialize rendering pipeline to transform camera preview size
        program = CPXGLUtils.createProgram(vertexSource, shaderSource)
        locations["a_texCoord"] = GLES30.glGetAttribLocation(program, "a_texCoord")
        locations["u_STMatrix"] = GLES30.glGetUniformLocation(program, "u_STMatrix")
        locations["u_image"] = GLES30.glGetUniformLocation(program, "u_image")

        // create bounding rectangle
        val square = floatArrayOf(
            0f, 0f,  // bottom left
            1f, 0f,  // bottom right
            0f, 1f,  // top left
            0f, 1f,  // top left
            1f, 0f,  // bottom right
            1f, 1f // top right
        )
        // 12 floats at 4 bytes each give 48 bytes, held in a direct buffer in native order so GL
        // can read it.
        val squareBuffer = ByteBuffer.allocateDirect(square.size * 4)  // 4 bytes per float
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        squareBuffer.put(square)
        squareBuffer.position(0)

        // vbo for rect
        GLES30.glGenVertexArrays(1, vao, 0)
        GLES30.glBindVertexArray(vao[0])
        val vbo = IntArray(1)
        GLES30.glGenBuffers(1, vbo, 0)
        vboId = vbo[0]
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo[0])
        // capacity() counts floats, so multiplying by 4 again gives the 48-byte size.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, squareBuffer.capacity() * 4,
            squareBuffer, GLES30.GL_STATIC_DRAW)

        // attribs for vao
        GLES30.glEnableVertexAttribArray(locations["a_texCoord"]!!)
        // a_texCoord is declared vec4 but receives 2 components, so GL fills in z = 0 and w = 1,
        // and u_STMatrix multiplies (x, y, 0, 1).
        GLES30.glVertexAttribPointer(locations["a_texCoord"]!!,
            2, GLES30.GL_FLOAT, false, 0, 0)

        // Unbinding keeps later buffer or attribute calls from changing the state this VAO
        // recorded.
        GLES30.glBindVertexArray(0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
    }

    // draw srcTex to encoder's surface
    fun draw(srcTex: Int, textureTransform: FloatArray) {
        // encoder's surface becomes drawing target (FBO)
        makeCurrent()

        // re-render scene
        GLES30.glUseProgram(program)
        GLES30.glBindVertexArray(vao[0])

        // 0번 shader input loc from GL_TEXTURE_EXTERNAL_OES tex
        GLES30.glUniformMatrix4fv(locations["u_STMatrix"]!!, 1, false, textureTransform, 0)

        // When srcTex is 0 or less, the sampler uniform and texture binding are left as they are.
        if (srcTex > 0) {
            GLES30.glUniform1i(locations["u_image"]!!, 0)
            GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, srcTex)
        }

        // rasterize
        GLES30.glViewport(0, 0, mWidth, mHeight)
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        // Six vertices draw the two triangles of the square; the result is shown only after
        // swapBuffers.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6)

        // restore bind states
        GLES31.glBindFramebuffer(GLES31.GL_FRAMEBUFFER, 0)
        GLES30.glBindVertexArray(0)
        if (srcTex > 0)
            GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
    }

    /**
     * updateContext calls this with false. Handles are reset afterward, so a second call makes no
     * EGL calls.
     */
    fun release(releaseEncoderSurface: Boolean = true) {
        if (mEGLDisplay !== EGL14.EGL_NO_DISPLAY) {
            if (EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
                if (program > 0) {
                    GLES30.glDeleteProgram(program)
                    program = -1
                }
                if (vboId != 0) {
                    GLES30.glDeleteBuffers(1, intArrayOf(vboId), 0)
                    vboId = 0
                }
            }
            EGL14.eglMakeCurrent(
                mEGLDisplay,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT
            )
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface)
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext)
            // Releases this thread's EGL state before the display is terminated.
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(mEGLDisplay)
        }
        if (releaseEncoderSurface) {
            mEncoderSurface.release()
        }

        mEGLDisplay = EGL14.EGL_NO_DISPLAY
        mEGLContext = EGL14.EGL_NO_CONTEXT
        mEGLSurface = EGL14.EGL_NO_SURFACE
    }

    // make the EGL context current on the encoder's surface
    fun makeCurrent(rethrow: Boolean = false) {
        // Errors are printed; construction and updateContext (rethrow) also throw them, so no
        // pipeline is built without a current context, while draw continues even if binding fails.
        EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)
        try {
            checkEglError("eglMakeCurrent")
        } catch (e: Exception) { e.printStackTrace(); if (rethrow) throw e }
    }

    // do swap EGL front buffer(encoder's input surface) after gl is ready
    fun swapBuffers(): Boolean {
        // Sends the drawn frame to the encoder Surface and returns EGL's result, printing any
        // error instead of throwing it.
        val rslt = EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface)
        try {
            checkEglError("eglSwapBuffers")
        } catch (e: Exception) { e.printStackTrace() }
        return rslt
    }

    /**
     * Reading the error also clears it. Any code other than EGL_SUCCESS becomes a RuntimeException
     * that shows the code in hex.
     */
    private fun checkEglError(msg: String) {
        val error = EGL14.eglGetError()
        if (error != EGL14.EGL_SUCCESS)
            throw RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error))
    }

    companion object {
        private const val EGL_RECORDABLE_ANDROID = 0x3142

        /**
         * Maps each unit-square corner c to the clip position 2c − 1 and passes u_STMatrix · c on
         * as the texture coordinate, which applies the SurfaceTexture transform.
         */
        private const val vertexSource = "#version 300 es\n" +
                "\t\tin vec4 a_texCoord;\n" +
                "\t\tuniform mat4 u_STMatrix;\n" +
                "\t\tout vec2 v_texCoord;\n" +
                "\t\tvoid main() {\n" +
                "\t\t\tvec2 zeroToTwo = (a_texCoord * 2.0).xy;\n" +
                "\t\t\tvec2 clipSpace = zeroToTwo - 1.0;\n" +
                "\t\t\tgl_Position = vec4(clipSpace, 0, 1);\n" +
                "\t\t\tv_texCoord = (u_STMatrix * a_texCoord).xy;\n" +
                "\t\t}\t"

        /**
         * Sampling an external OES texture needs the essl3 image-external extension and a
         * samplerExternalOES uniform.
         */
        private const val shaderSource = "#version 300 es\n" +
                "\t\t#extension GL_OES_EGL_image_external_essl3: enable\n" +
                "\t\tprecision mediump float;\n" +
                "\t\tuniform samplerExternalOES u_image;\n" +
                "\t\tin vec2 v_texCoord;\n" +
                "\t\tout vec4 outColor;\n" +
                "\t\tvoid main() {\n" +
                "\t\t\toutColor = texture(u_image, v_texCoord);\n" +
                "\t\t}\n" +
                "\t"
    }
}
