/*
 * Draws an external OES texture, such as a camera frame, as a full-screen quad made of two
 * triangles. The init block packs positions, texture coordinates and indices into direct buffers
 * once and builds the shader program, so a GL context must be current during construction. Each
 * draw call looks up the attribute and sampler locations, binds the texture to unit 0, issues six
 * indices and then disables the attribute arrays again.
 */
package com.solroro.studio.components.cameraView

import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.solroro.studio.R
import com.solroro.studio.utils.filter.CPXGLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

class DirectVideo(private val texture: Int) {

    private val vertexBuffer: FloatBuffer
    private val drawListBuffer: ShortBuffer
    private val textureVerticesBuffer: FloatBuffer
    private val mProgram: Int
    private var mPositionHandle: Int = 0
    private var mColorHandle: Int = 0

    /**
     * Bytes between consecutive vertices: 2 floats times 4 bytes, which gives 8.
     */
    private val vertexStride: Int = COORDS_PER_VERTEX * 4 // 4 bytes per float

    companion object {

        // number of coordinates per vertex in this array
        const val COORDS_PER_VERTEX = 2

        /**
         * Clip-space corners; drawOrder refers to positions in this array.
         */
        var squareVertices =
            floatArrayOf(   // in counterclockwise order:
                -1.0f, 1.0f, // top left
                -1.0f, -1.0f, // bottom left
                1.0f, -1.0f, // bottom right
                1.0f, 1.0f    // top right
            )


    }

    /**
     * One s,t pair per corner, matched to squareVertices by index: top-left (-1,1) samples (0,1),
     * and bottom-right (1,-1) samples (1,0).
     */
    private var textureVertices =
        floatArrayOf( 0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f
        )
    /**
     * The two triangles, top-left/top-right/bottom-right and top-left/bottom-left/bottom-right,
     * together cover the quad.
     */
    private val drawOrder =
        shortArrayOf(0, 3, 2, 0, 1, 2) // order to draw vertices



    private var mTextureCoordHandle: Int = 0

    /**
     * Direct buffers in native byte order are used because GL reads these arrays from native
     * memory, not from the Java heap.
     */
    init {
        // initialize vertex byte buffer for shape coordinates
        var bb = ByteBuffer.allocateDirect(
            // (number of coordinate values * 4 bytes per float)
            squareVertices.size * 4
        )
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder())

        // create a floating point buffer from the ByteBuffer
        vertexBuffer = bb.asFloatBuffer()
        // add the coordinates to the FloatBuffer
        vertexBuffer.put(squareVertices)
        // set the buffer to read the first coordinate
        vertexBuffer.position(0)

        // initialize byte buffer for the draw list
        var dlb = ByteBuffer.allocateDirect(
            // (# of coordinate values * 2 bytes per short)
            drawOrder.size * 2
        )
        dlb.order(ByteOrder.nativeOrder())
        drawListBuffer = dlb.asShortBuffer()
        drawListBuffer.put(drawOrder)
        // Rewinding to 0 makes GL read from the first element; without it, reading would start
        // past the data just written.
        drawListBuffer.position(0)

        // initialize byte buffer for the texture coordinates
        bb = ByteBuffer.allocateDirect(
            // (# of coordinate values * 4 bytes per float)
            textureVertices.size * 4
        )
        bb.order(ByteOrder.nativeOrder())
        textureVerticesBuffer = bb.asFloatBuffer()
        textureVerticesBuffer.put(textureVertices)
        textureVerticesBuffer.position(0)

        // create OpenGL ES program from the shader resources
        mProgram = CPXGLUtils.createProgram(R.raw.direct_video_vertex, R.raw.direct_video_fragment)

        // vertex stride 로 위치 설정 하나씩 건너뛰면서 입력받기 (xy가 vertex-> xy랑 st 행렬 따로 나눠져 있으니까 이 둘 사이 간격)
        GLES20.glVertexAttribPointer(
            mTextureCoordHandle,
            COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
            vertexStride, textureVerticesBuffer
        )

    }

    // 실제 Texture 입히는 코드
    fun draw() {
        // Add program to OpenGL ES environment
        GLES20.glUseProgram(mProgram)

        // get handle to vertex shader's position member
        // vprogram + fprogram 으로 만든 myProgram안에서도, 또 그 안에서.. 이름이 같은 handle 존재
        // 각 엑스의 핸들을 알아와서 정보를 적어주고 uniform들 값을 set해준다
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "position")

        // Locations are fetched on every draw, and they are -1 if the shader lacks the named
        // variable.
        mTextureCoordHandle = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate")
        mColorHandle = GLES20.glGetUniformLocation(mProgram, "s_texture")

        // Enable a handle to the triangle vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle)

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(
            mPositionHandle,
            COORDS_PER_VERTEX,
            GLES20.GL_FLOAT,
            false,
            vertexStride,
            vertexBuffer
        )

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // The external OES target is used because this texture id names an external image rather
        // than a regular 2D texture.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        // The sampler is set to 0 to match texture unit 0, which was activated above.
        GLES20.glUniform1i(mColorHandle, 0)

        GLES20.glEnableVertexAttribArray(mTextureCoordHandle)

        GLES20.glVertexAttribPointer(
            mTextureCoordHandle,
            COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
            vertexStride, textureVerticesBuffer
        )
        // Six unsigned short indices, read from drawListBuffer, form the two triangles.
        GLES20.glDrawElements(
            GLES20.GL_TRIANGLES, drawOrder.size,
            GLES20.GL_UNSIGNED_SHORT, drawListBuffer
        )



        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle)
        // Disabling both arrays leaves no stale client-side pointers for the next draw in this
        // context.
        GLES20.glDisableVertexAttribArray(mTextureCoordHandle)
    }

}
