/*
 * Records OpenGL texture frames into an H.264 MP4 file in the app cache, using a MediaCodec
 * encoder that takes its input from a surface and a MediaMuxer that writes the output.
 * Construction creates the file and calls start, which creates and configures the encoder, builds
 * the CodecInputSurface on the given EGL context, and opens the muxer; isInitializedSuccessful
 * holds the result. Each encode call first drains any finished output, then draws and swaps one
 * frame onto the surface. finalize repeats the last frame, signals end of stream, drains the
 * encoder, releases everything, and reports the file to the callback unless a drain or the muxer
 * stop failed. Timestamps come from a per-frame counter based on fps, not from the wall clock.
 */
package com.solroro.canvas.Model.TimelapseRecorder

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGLContext
import android.util.Log
import com.solroro.canvas.Utils.AppConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import kotlin.math.roundToInt

/**
 * lastFrameDuration is in seconds, because encodeFinalFrame multiplies it by fps.
 * minRecordDuration is in seconds, because finalize compares it times 1000 against elapsed
 * milliseconds.
 */
class TimelapseRecorder(
    private var mCameraCtx: EGLContext,
    val context: Context,
    val fps: Int,
    val width: Int,
    val height: Int,
    val lastFrameDuration: Double,
    val minRecordDuration: Int
) {

    var recording: Boolean = false
        private set
    private var tempVidFile: File
    private var startRecordTime: Long = 0

    /**
     * Timeout in microseconds for dequeueOutputBuffer, so each poll waits at most 10 ms.
     */
    private val mTimeoutUs: Long = 10000

    private var mRecordWidth: Int = 0
    private var mRecordHeight: Int = 0
    private var mEncoder: MediaCodec? = null
    private var mBufferInfo: MediaCodec.BufferInfo? = null
    private var mMuxer: MediaMuxer? = null
    /**
     * Stays -1 until the encoder reports its output format and drainEncoder adds the muxer track.
     */
    private var mTrackIndex = -1
    private var mInputSurface: CodecInputSurface? = null

    /**
     * Advanced by 1000000 / fps, using integer division, for each sample written; at 30 fps each
     * step is 33333 µs.
     */
    private var mPresentationTimeUs: Long = 0
    private var drainFailed: Boolean = false
    /**
     * Kept from the latest encode call so finalize can repeat this frame at the end.
     */
    private var lastTexture: Int? = null
    private var lastTextureTransform: FloatArray? = null
    var isInitializedSuccessful: Boolean = false

    init {
        // The file must exist before start, because configure opens the muxer at this path.
        tempVidFile = createTempFile()
        isInitializedSuccessful = start()
    }

    private fun createTempFile(): File {
        val tempVideoDirectory = File(context.cacheDir.absolutePath +"/cpx_lapse/")
        // Empties the directory of earlier recordings. listFiles gives null when the directory
        // does not exist yet, so the empty array fallback skips the loop.
        for (child in tempVideoDirectory.listFiles() ?: arrayOf()) {
            child.delete()
        }
        tempVideoDirectory.mkdirs()
        // The prefix is the current project id plus an underscore, or just the underscore when
        // there is no current project.
        var id = AppConfig.currentProject?.id ?: ""
        val tempFile = File.createTempFile(id + "_", TimelapseRecorder.FILE_EXTENSION, tempVideoDirectory)
        return tempFile
    }

    private fun start(): Boolean {
        // Calling start again while recording succeeds without touching the encoder.
        if (this.recording) {
            return true
        }
        this.startRecordTime = System.currentTimeMillis()
        this.mRecordWidth = this.width
        this.mRecordHeight = this.height

        Log.i(TAG, "Starting TimelapseRecorder")

        if (mEncoder == null) {
            try {
                Log.i(TAG, "Creating encoder for mime $MIME")
                mEncoder = MediaCodec.createEncoderByType(MIME)
            } catch (e: Exception) {
                Log.e(TAG, "No encoder found for mime: $MIME")
                return false
            }
        }

        Log.i(TAG, "Configuring encoder")
        if (!configure()) {
            mInputSurface?.release()
            mInputSurface = null
            mEncoder?.release()
            mEncoder = null
            return false
        }

        // configure has already created the input surface; MediaCodec requires createInputSurface
        // to be called after configure and before start.
        mEncoder!!.start()
        this.recording = true
        Log.i(TAG, "TimelapseRecorder Started")
        return true
    }

    fun encode(texture: Int, textureTransform: FloatArray) {
        if (!this.recording) {
            return
        }
        this.lastTexture = texture
        this.lastTextureTransform = textureTransform

        // Draining before drawing frees output buffers so the encoder can accept the new frame.
        // With endOfStream false, the drain returns as soon as no output is ready.
        drainEncoder(false)
        mInputSurface!!.draw(texture, textureTransform)
        mInputSurface!!.swapBuffers()
    }

    private fun encodeFinalFrame(texture: Int, textureTransform: FloatArray, duration: Double) {
        // For example, a duration of 2.0 at 30 fps writes the last frame 60 times.
        val totalFinalFrames = (duration * this.fps).roundToInt()
        for (i in 0 until totalFinalFrames) {
            drainEncoder(false)
            mInputSurface!!.draw(texture, textureTransform)
            mInputSurface!!.swapBuffers()
        }
    }

    fun finalize(callback: ((Boolean, File?, Long) -> Unit)?) {
        if (!this.recording) {
            callback?.invoke(false, null, 0L)
            return
        }

        this.lastTexture?.let { texture ->
            this.lastTextureTransform?.let { textureTransform ->
                encodeFinalFrame(texture, textureTransform, this.lastFrameDuration)
            }
        }
        // Cleared before the final drain so any later encode call returns early.
        this.recording = false

        // Signals end of input and keeps polling until the buffer flagged end of stream has been
        // written.
        drainEncoder(true)


        //BEGIN Release
        if (mEncoder != null) {
            // A codec in the error state throws on stop; it is recorded so release still runs.
            try {
                mEncoder!!.stop()
            } catch (exception: Exception) {
                FirebaseCrashlytics.getInstance().recordException(exception)
            }
            mEncoder!!.release()
            mEncoder = null
        }
        // MediaMuxer.stop throws if the muxer was never started, as when no output format arrived.
        // Each failure is recorded so that release is still attempted, and a failed stop (an
        // unfinished file) is reported as no file.
        var muxerStopped = true
        if (mMuxer != null) {
            try {
                mMuxer!!.stop()
            } catch (exception: Exception) {
                muxerStopped = false
                FirebaseCrashlytics.getInstance().recordException(exception)
            }

            try {
                mMuxer!!.release()
            } catch (exception: Exception) {
                FirebaseCrashlytics.getInstance().recordException(exception)
            }

            mMuxer = null
        }
        if (mInputSurface != null) {
            mInputSurface!!.release()
            mInputSurface = null
        }

        mTrackIndex = -1
        mPresentationTimeUs = 0
        //END Release

        if (!drainFailed && muxerStopped && System.currentTimeMillis() - this.startRecordTime >= this.minRecordDuration * 1000) {
            // The file is reported only if no drain failed, the muxer stopped and the recording
            // lasted long enough. For example, minRecordDuration 5 needs at least 5000 ms since start.
            callback?.invoke(true, this.tempVidFile, this.startRecordTime)
        } else {
            callback?.invoke(false, null, 0L)
        }
    }

    private fun drainEncoder(endOfStream: Boolean) {
        // Requires start to have succeeded; otherwise the non-null assertions throw here.
        val encoder = mEncoder!!
        val info = mBufferInfo!!
        val muxer = mMuxer!!
        if (endOfStream) {
            encoder.signalEndOfInputStream()
        }

        try {
            while (true) {
                val encoderStatus = encoder.dequeueOutputBuffer(info, mTimeoutUs)
                if (encoderStatus >= 0) {
                    val encodedData = encoder.getOutputBuffer(encoderStatus)
                    if (encodedData == null) {
                        Log.e(TAG, "Got null result from getOutputBuffer for buffer id $encoderStatus - this is unexpected")
                        return
                    }
                    // Replaces the codec's timestamp with the synthetic counter, so every buffer
                    // written advances exactly one frame.
                    info.presentationTimeUs = mPresentationTimeUs
                    muxer.writeSampleData(mTrackIndex, encodedData, info)
                    mPresentationTimeUs += (1000000 / this.fps).toLong()
                    encoder.releaseOutputBuffer(encoderStatus, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        return
                    }
                } else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // During normal frames this stops when nothing is ready. At end of stream it
                    // keeps polling until the flagged buffer appears.
                    if (!endOfStream) {
                        return
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The format arrives before any data buffer, so the track exists and the muxer
                    // is started before writeSampleData runs.
                    mTrackIndex = muxer.addTrack(encoder.outputFormat)
                    muxer.start()
                }
            }
        }catch (e: java.lang.Exception) {
            e.printStackTrace()
            drainFailed = true
        }
    }

    fun updateCameraContext(cameraCtx: EGLContext) {
        // If the context is unchanged, nothing happens; otherwise the input surface is rebound to
        // the new context.
        if (this.mCameraCtx == cameraCtx) return
        this.mCameraCtx = cameraCtx
        try {
            this.mInputSurface?.updateContext(this.mCameraCtx)
        }catch (e:Exception) {
            e.printStackTrace()
        }
    }

    private fun configure(): Boolean {
        // see if encoder supports desired recording size
        val codecCapabilities = mEncoder!!.codecInfo
            .getCapabilitiesForType(MIME)

        // Rejecting the size makes start return false, so recording stays false and encode does
        // nothing.
        if (!codecCapabilities.videoCapabilities.isSizeSupported(
                this.mRecordWidth,
                this.mRecordHeight
            )
        ) {
            Log.e(
                TAG,
                "encoder does not support size ${this.mRecordWidth}x${this.mRecordHeight}"
            )
            return false
        }

        try {
            // create video format
            val videoFormat = MediaFormat.createVideoFormat(
                MIME,
                this.mRecordWidth,
                this.mRecordHeight
            )
            // Surface input needs this color format. Other settings: 5 Mbps bit rate and a key
            // frame every 5 seconds.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 5000000)
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, this.fps)
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5)

            // configure
            mEncoder!!.configure(
                videoFormat, null,
                null, MediaCodec.CONFIGURE_FLAG_ENCODE
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error configuring encoder, error: " + e.message)
            return false
        }

        // create buffer context
        try {
            mBufferInfo = MediaCodec.BufferInfo()

            // Must be called after configure and before start.
            val surface = mEncoder!!.createInputSurface()

            mInputSurface = CodecInputSurface(
                surface, mCameraCtx,
                this.mRecordWidth, this.mRecordHeight
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error configuring encoder, error: " + e.message)
            return false
        }

        // create muxer
        try {
            // Writes MPEG-4 to the temp file created at construction.
            mMuxer = MediaMuxer(
                this.tempVidFile.absolutePath,
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error creating MediaMuxer, error: " + e.message)
            return false
        }

        return true
    }

    companion object {
        const val TAG = "CPXVideoRecorder"
        const val MIME = "video/avc"
        private const val FILE_EXTENSION = ".mp4"
    }
}
