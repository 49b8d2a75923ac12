/*
 * Records camera frames rendered through OpenGL into an H.264 MP4 file. Construction runs start(),
 * which picks a temp output file, creates an AVC encoder, and calls configure() to set the format,
 * build a CodecInputSurface on the camera's EGL context and open a MediaMuxer on the temp file; it
 * then wraps encoder, muxer and buffer info in EncoderUtils and starts the codec. Each encode()
 * call drains the encoder, draws the texture onto the input surface and stamps it with the next
 * presentation time. finalize() does a last drain, tears down encoder, muxer and surface in that
 * order, copies the temp file to a second file and passes it to the callback, or reports failure
 * if the muxer could not be stopped. Callers should check isInitializedSuccessful, because encode()
 * does nothing unless start() succeeded.
 */
package com.solroro.studio.components.arCameraView

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGLContext
import android.util.Log

import com.solroro.studio.components.cameraView.CodecInputSurface
import com.solroro.studio.services.LogReportSvc
import com.solroro.studio.utils.Globals
import com.solroro.studio.utils.videoUtils.EncoderUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File

import kotlin.io.copyTo

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * width and height are only requests: configure() may swap them for a fallback size. mCameraCtx is
 * the EGL context the input surface shares textures with.
 */
class VideoEncoder(private var mCameraCtx: EGLContext, val context: Context, private val fps: Int, val width: Int, val height: Int, val bitrate: Int) : KoinComponent {

    companion object {
        const val TAG = "CPXVideoRecorder"
        const val MIME: String = "video/avc"
    }

    // ┌───────────────────────────────────────────────────────────────┐
    // │  변수 선언                                                       │
    // └───────────────────────────────────────────────────────────────┘
    private var mRecordWidth = 0
    private var mRecordHeight = 0
    private var recording: Boolean = false
    /**
     * Passed to EncoderUtils as -1 at start and reset to -1 after teardown; it is never assigned
     * anywhere else in this class.
     */
    private var mTrackIndex = -1 // To record which video track
    private var mEncoder: MediaCodec? = null
    private var mInputSurface: CodecInputSurface? = null
    private var mMuxer: MediaMuxer? = null
    private var cameraFrameTransformMatrix: FloatArray? = null
    private var mBufferInfo: MediaCodec.BufferInfo? = null
    private var encoderUtils: EncoderUtils? = null
    /**
     * Wall-clock milliseconds taken when start() runs. It is logged as the duration base in
     * finalize() and returned through the callback.
     */
    private var startRecordTime: Long = 0
    /**
     * Reused across start() calls as long as the file still exists on disk.
     */
    private var timelapseOutputFile: File? = null
    private val logReportSvc:LogReportSvc by inject()
    var isInitializedSuccessful = false

    // ┌───────────────────────────────────────────────────────────────┐
    // │  초기화 메서드                                                    │
    // └───────────────────────────────────────────────────────────────┘
    init{
            // Starting in init means a constructed encoder is already recording, or has failed,
            // before the caller uses it.
            isInitializedSuccessful=start()
    }
    // ┌───────────────────────────────────────────────────────────────┐
    // │  퍼블릭 메서드                                                    │
    // └───────────────────────────────────────────────────────────────┘
    fun encode(texture: Int, textureTransform: FloatArray) {
        // Frames that arrive before a successful start or after finalize() are dropped silently.
        if (!recording) {
            return
        }
        cameraFrameTransformMatrix = textureTransform

        // feed encoder
        encoderUtils?.drainEncoder(false)
        mInputSurface!!.draw(texture, textureTransform )
        // presentationTimeUs is in microseconds, while EGL presentation time is in nanoseconds.
        // For example, 33_333 µs becomes 33_333_000 ns. If encoderUtils is absent, 0 is used.
        mInputSurface!!.swapBuffers((encoderUtils?.presentationTimeUs ?: 0L) * 1000)
    }

    fun finalize(callback: ((Boolean, File?, Long) -> Unit)?) {
        logReportSvc.addLogLine("VideoEncoder", "finalize called")
        logReportSvc.addLogLine("VideoEncoder", "currentTime:"+System.currentTimeMillis()+"\nrecordingDuration:"+(System.currentTimeMillis()-startRecordTime))
        // A second finalize(), one after a failed start, or a failed muxer stop reports
        // (false, null, 0) to the callback.
        if (!recording) {
            logReportSvc.addLogLine("VideoEncoder", "recording==false, EXIT!!!")
            callback?.invoke(false,null,0L)
            return
        }
        // Cleared before teardown, so any encode() call from here on returns early.
        recording = false
        try {
            // A failed final drain is recorded but does not stop the teardown that follows.
            encoderUtils?.drainEncoder(true)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            //TODO add Log
        }
        try {
            mEncoder?.stop()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        mEncoder?.release()
        mEncoder = null
        // stop() and release() are guarded separately, so release still runs when stop throws.
        var muxerStopped = true
        try{
            mMuxer?.stop()
        }
        catch(e:Exception){
            muxerStopped = false
            FirebaseCrashlytics.getInstance().recordException(e)
            //TODO add Log
        }
        try{
            mMuxer?.release()
        }
        catch(e:Exception){
            FirebaseCrashlytics.getInstance().recordException(e)
            //TODO add Log
        }
        mMuxer = null
        mInputSurface?.release()
        mInputSurface = null
        mTrackIndex = -1
        if (!muxerStopped) {
            logReportSvc.addLogLine("VideoEncoder", "muxer stop failed")
            callback?.invoke(false, null, 0L)
            return
        }
        // Copy temp file to real file
        val destFile = createTempFile("temp_final")
        timelapseOutputFile?.copyTo(destFile,overwrite=true)    // 이것도 동기실행하는 것
        // The callback receives the copy rather than the muxer's temp file, together with the
        // recording start time.
        callback?.invoke(true,destFile,startRecordTime)
        logReportSvc.addLogLine("VideoEncoder","finish callback called successful")
    }

    fun updateCameraContext(cameraCtx: EGLContext) {
        // Acts only when the context actually changes. The new context is stored even if rebinding
        // the surface throws.
        if (mCameraCtx != cameraCtx) {
            mCameraCtx = cameraCtx
            try {
                mInputSurface?.updateContext(mCameraCtx)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
    }

    // ┌───────────────────────────────────────────────────────────────┐
    // │  프라이빗 메서드                                                  │
    // └───────────────────────────────────────────────────────────────┘
    private fun start(): Boolean {
        // If the output file is missing or was deleted, create a new one
        if (timelapseOutputFile?.exists() != true)
            timelapseOutputFile = createTempFile()

        // If recording is already started return
        if (recording) {
            return true
        }

        startRecordTime = System.currentTimeMillis()

        logReportSvc.addLogLine("VideoEncoder", "start recording. time: $startRecordTime")

        // Copied into mutable fields because configure() may replace them with the fallback size.
        mRecordWidth = width
        mRecordHeight = height

        Log.i(TAG, "Starting TimelapseRecorder")

        // The encoder is created only when none exists yet.
        if (mEncoder == null) {
            try {
                Log.i(TAG, "Creating encoder for mime $MIME")
                mEncoder = MediaCodec.createEncoderByType(MIME)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                logReportSvc.addLogLine(TAG, "No encoder found for mime: $MIME" )
                Log.e(TAG, "No encoder found for mime: $MIME")
                return false
            }
        }

        Log.i(TAG, "Configuring encoder")

        // On any failure below, recording stays false and the constructor reports false.
        if(!configure())
        {
            logReportSvc.addLogLine("VideoEncoder", "Configure FAILED!!")
            releaseOnStartFailure()
            return false
        }

        if (mEncoder == null || mMuxer == null || mBufferInfo == null) {
            logReportSvc.addLogLine("VideoEncoder", "Error mEncoder, mMuxer, mBufferInfo not initialized")
            return false
        }

        // mTrackIndex is still -1 here. The start offset is passed as 0L.
        encoderUtils = EncoderUtils(
            mEncoder!!,
            mMuxer!!,
            mBufferInfo!!,
            fps,
            0L,
            mTrackIndex
        )

        try {
            // recording becomes true only after the codec has started, so encode() never feeds a
            // codec that is not running.
            mEncoder!!.start()
            recording = true
            logReportSvc.addLogLine("VideoEncoder", "start success!")
        } catch (e: Exception) {
            logReportSvc.addLogLine("VideoEncoder", "encoder start exception:" + e.message.toString())
            FirebaseCrashlytics.getInstance().recordException(e)
            releaseOnStartFailure()
            return false
        }


        Log.i(TAG, "TimelapseRecorder Started")
        return true
    }

    private fun configure(): Boolean {

        // If the requested size is rejected, for example one that is too large for this codec, the
        // size falls back to Globals.safeTimelapseRecordingResolution and is checked again below.
        if (!mEncoder!!.codecInfo.getCapabilitiesForType(MIME).videoCapabilities.isSizeSupported(mRecordWidth, mRecordHeight)) {
            mRecordWidth = Globals.safeTimelapseRecordingResolution.width
            mRecordHeight = Globals.safeTimelapseRecordingResolution.height
        }

        // If still not supported, return with error
        if (!mEncoder!!.codecInfo.getCapabilitiesForType(MIME).videoCapabilities.isSizeSupported(mRecordWidth, mRecordHeight)) {
            FirebaseCrashlytics.getInstance().recordException(Exception("encoder does not support size ${mRecordWidth}x$mRecordHeight"))
            logReportSvc.addLogLine("VideoEncoder","encoder does not support size ${mRecordWidth}x$mRecordHeight")
            Log.e(TAG, "encoder does not support size ${mRecordWidth}x$mRecordHeight")
            return false
        }

        // Configure encoder
        try {
            val format =
                MediaFormat.createVideoFormat(MIME, mRecordWidth, mRecordHeight)
            // A surface color format means frames come in through an input surface, not through
            // byte buffers.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
            // Requests a key frame every 5 seconds.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5)
            mEncoder!!.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        } catch (e: Exception) {
            logReportSvc.addLogLine("VideoEncoder", "Error configuring encoder, error: " + e.message)
            Log.e(TAG, "Error configuring encoder, error: " + e.message)
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
            return false
        }

        try {
            mBufferInfo = MediaCodec.BufferInfo()
            // createInputSurface must run after configure() and before start(), which is why it
            // sits here and not in start().
            mInputSurface =
                CodecInputSurface(mEncoder!!.createInputSurface(), mCameraCtx, mRecordWidth, mRecordHeight)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            logReportSvc.addLogLine("VideoEncoder", "Error configuring encoder, error: " + e.message)
            Log.e(TAG, "Error configuring encoder, error: " + e.message)
            return false
        }

        // Configure muxer
        try {
            // The muxer writes the MP4 container to the temp file. finalize() later copies that
            // file.
            mMuxer = MediaMuxer(
                timelapseOutputFile!!.absolutePath,
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            )
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            logReportSvc.addLogLine("VideoEncoder", "Error configuring encoder, error: " + e.message)
            Log.e(TAG, "Error creating MediaMuxer, error: " + e.message)
            return false
        }
        return true
    }

    // ┌───────────────────────────────────────────────────────────────┐
    // │  헬퍼 메서드                                                      │
    // └───────────────────────────────────────────────────────────────┘
    private fun releaseOnStartFailure() {
        encoderUtils = null
        try { mEncoder?.release() } catch (e: Exception) { FirebaseCrashlytics.getInstance().recordException(e) }
        mEncoder = null
        try { mMuxer?.release() } catch (e: Exception) { FirebaseCrashlytics.getInstance().recordException(e) }
        mMuxer = null
        try { mInputSurface?.release() } catch (e: Exception) { FirebaseCrashlytics.getInstance().recordException(e) }
        mInputSurface = null
    }

    private fun createTempFile(fileName: String = "temp_video"): File {
        // Despite the variable name, this path is inside the app's internal filesDir. mkdirs does
        // nothing if the folder already exists.
        val externalFilesDir = File(context.filesDir.absolutePath + "/cpx_lapse/")
        externalFilesDir.mkdirs()
        val vFile = File(externalFilesDir, "$fileName.mp4")
        vFile.createNewFile()
        return vFile
    }
}
