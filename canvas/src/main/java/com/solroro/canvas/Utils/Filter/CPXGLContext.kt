/*
 * Holds one EGL display, surface and context so offscreen GL work can be made current before GL
 * calls and released afterwards. destroy unbinds first, then frees the context, surface and
 * display, and leaves the fields as EGL no-objects.
 */
package com.solroro.canvas.Utils.Filter

import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface

class CPXGLContext(
    private var display: EGLDisplay,
    private var surface: EGLSurface,
    private var glContext: EGLContext
) {

    fun makeCurrent() {
        EGL14.eglMakeCurrent(display, surface, surface, glContext)
    }

    fun destroy() {
        EGL14.eglMakeCurrent(
            display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT
        )
        EGL14.eglDestroyContext(display, glContext)
        EGL14.eglDestroySurface(display, surface)
        EGL14.eglTerminate(display)

        display = EGL14.EGL_NO_DISPLAY
        surface = EGL14.EGL_NO_SURFACE
        glContext = EGL14.EGL_NO_CONTEXT
    }

}
