/*
 * Wraps an EGL display, pbuffer surface and context, and binds them to the calling thread on
 * construction. destroy releases all three and leaves only the EGL no-value handles behind.
 */
package com.solroro.studio.utils.filter

import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface

class CPXGLContext(
    private var display: EGLDisplay,
    private var surface: EGLSurface,
    private var glContext: EGLContext,
) {
    init {
        makeCurrent()
    }

    fun makeCurrent() {
        EGL14.eglMakeCurrent(display, surface, surface, glContext)
    }

    fun destroy() {
        // Unbinding first means the context and surface are no longer current, so EGL can destroy
        // them at once instead of deferring it.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroyContext(display, glContext)
        EGL14.eglDestroySurface(display, surface)
        EGL14.eglTerminate(display)

        // Any later makeCurrent call passes these no-value handles instead of the released ones.
        display = EGL14.EGL_NO_DISPLAY
        surface = EGL14.EGL_NO_SURFACE
        glContext = EGL14.EGL_NO_CONTEXT
    }
}
