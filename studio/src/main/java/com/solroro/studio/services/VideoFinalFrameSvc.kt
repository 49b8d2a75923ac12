/*
 * Extends a video by copying its video track into a new MP4, then appending a still image for a
 * chosen time and, optionally, a clip read from the app's assets, with both re-encoded onto the
 * same muxer track; it can also join several files with FFmpeg. addFinalFrame drives the flow. It
 * copies the source track, starts a surface-input encoder whose output EncoderUtils drains into
 * the muxer, and draws the bitmap repeatedly through a CodecInputSurface. It then passes that
 * surface to extractVideo and doExtract, which decode the clip onto an OutputSurface and redraw
 * each frame into the encoder. Instance fields carry frame rate, size and the copied track's last
 * timestamp between steps, so two calls on one instance overwrite each other's values.
 */
package com.solroro.studio.services

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.util.Log
import androidx.core.net.toFile
import com.arthenica.ffmpegkit.FFmpegKit
import com.solroro.studio.components.cameraView.CodecInputSurface
import com.solroro.studio.utils.videoUtils.EncoderUtils
import com.solroro.studio.utils.videoUtils.OutputSurface
import com.solroro.studio.utils.videoUtils.VideoUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import kotlin.math.roundToInt

/**
 * Uses the Context for the files directory, the app's assets and content Uris.
 */
class VideoFinalFrameSvc(val context: Context) {
    val TAG: String = "VideoFinalFrameUtil"

    /**
     * Set from the source track in addFinalFrame and overwritten with the clip's rate in
     * extractVideo; EncoderUtils gets its own copy of the earlier Int when built, so the later
     * write does not reach it.
     */
    private var fps = 0
    /**
     * Timestamp returned by the track copy, passed to EncoderUtils when it is constructed.
     */
    private var lastPresentationTimeUs = 0L

    /**
     * Source width and height, used to size both the encoder format and the EGL input surface.
     */
    private var mWidth = 0
    private var mHeight = 0

    fun addFinalFrame(
        inputVideoFile: File,
        outputFile: File,
        duration: Float? = null,
        bitmap: Bitmap? = null,
        videoAssetPath: String? = null
    ) {
        // A given bitmap is used as is; otherwise the frame at the reported duration is fetched
        // from the input file.
        val lastFrameBitmap = bitmap ?: run {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            mediaMetadataRetriever.setDataSource(inputVideoFile.absolutePath)
            val lastFrameTimeUs =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
            // METADATA_KEY_DURATION is in milliseconds and getFrameAtTime takes microseconds, so
            // 4200 becomes 4_200_000. If the duration is missing or no frame comes back, the
            // result falls through to the bitmap parameter, which is null here.
            val frame = lastFrameTimeUs?.let {
                mediaMetadataRetriever.getFrameAtTime(
                    it * 1000,
                    MediaMetadataRetriever.OPTION_CLOSEST
                )
            } ?: bitmap
            mediaMetadataRetriever.release()
            frame
        }

        // With no bitmap nothing happens: no output file is created and the method returns.
        lastFrameBitmap?.let {
            val mediaExtractor = MediaExtractor()
            mediaExtractor.setDataSource(inputVideoFile.absolutePath)

            val outputFormat = VideoUtils.formatFromExtractor(mediaExtractor, "video/")

            // An input without a video track ends the method before the output file is created.
            outputFormat.mediaFormat ?: return
            val videoTrackIndex = outputFormat.trackIndex

            val videoFormat = outputFormat.mediaFormat

            fps = videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE)

            outputFile.createNewFile()
            val muxer = MediaMuxer(
                outputFile.absolutePath,
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            )

            // The track must be added before muxer.start(). Both the copied samples and the
            // encoder's output go to this one track index.
            val outputVideoTrackIndex = muxer.addTrack(videoFormat)

            muxer.start()

            // The returned timestamp is stored and handed to EncoderUtils below.
            lastPresentationTimeUs = VideoUtils.writeTrackToFile(
                muxer,
                mediaExtractor,
                videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE),
                videoTrackIndex,
                outputVideoTrackIndex
            )

            val mime = videoFormat.getString(MediaFormat.KEY_MIME) ?: ""
            val encoder = MediaCodec.createEncoderByType(mime)

            mWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH)
            mHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT)

            // The encoder is configured for the input's mime type at the input's size, matching
            // the type it was created from and the muxer track.
            val inputVideoFormat = MediaFormat.createVideoFormat(
                mime,
                mWidth,
                mHeight,
            ).apply {
                // COLOR_FormatSurface is what allows createInputSurface to be used. The bit rate
                // is 5_000_000 bits per second, and KEY_I_FRAME_INTERVAL is in seconds, so a key
                // frame is requested every five seconds.
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                )
                setInteger(MediaFormat.KEY_BIT_RATE, 5_000_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5)
            }

            // No output surface or crypto is given; the flag makes this codec an encoder.
            // createInputSurface must follow configure and precede start, which is the order kept
            // here.
            encoder.configure(
                inputVideoFormat,
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE
            )

            val surface = encoder.createInputSurface()

            val inputSurface = try {
                CodecInputSurface(
                    surface,
                    null,
                    mWidth,
                    mHeight
                )
            } catch (e: Exception) {
                // Without an EGL surface no end frames can be drawn; the copied source track is
                // finished as it is.
                FirebaseCrashlytics.getInstance().recordException(e)
                encoder.release()
                surface.release()
                try {
                    muxer.stop()
                    muxer.release()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
                mediaExtractor.release()
                return
            }
            // Started only once the EGL surface exists; on the failure path above, the encoder is
            // released without ever being started.
            encoder.start()

            val bufferInfo = MediaCodec.BufferInfo()
            val encoderUtils = EncoderUtils(
                encoder = encoder,
                muxer = muxer,
                bufferInfo = bufferInfo,
                fps = fps,
                lastPresentationTimeUs = lastPresentationTimeUs,
                videoTrackIndex = outputVideoTrackIndex
            )

            // At 30 fps a duration of 1.5 gives 45 still frames. A null duration gives 0, so the
            // loop is skipped and only the asset clip, if any, is appended.
            val totalFramesToExtract = (fps * (duration ?: 0.0f)).roundToInt()

            var currentFrameNumber = 0

            var previousTimeUs = 0L

            val endlessStartTime = System.currentTimeMillis()
            val TEN_TIMES_SEC = 10 * 1000
            var timedOut = false

            // Each pass drains pending encoder output and redraws the bitmap. It swaps only if
            // EncoderUtils reports a later presentation time than the last one used; otherwise the
            // draw repeats on the next pass without counting a frame.
            while (currentFrameNumber < totalFramesToExtract) {
                encoderUtils.drainEncoder(false)

                inputSurface.drawBitmap(lastFrameBitmap)

                if (encoderUtils.presentationTimeUs > previousTimeUs) {
                    previousTimeUs = encoderUtils.presentationTimeUs
                    // The time is scaled by 1000, so 33_333 is passed as 33_333_000.
                    inputSurface.swapBuffers(previousTimeUs * 1000)
                    currentFrameNumber++
                }

                // Stop adding still frames when they take longer than ten seconds
                if (System.currentTimeMillis() - endlessStartTime > TEN_TIMES_SEC) {
                    // The asset clip is then skipped, but the final drain and every release below
                    // still run, so the output file is finished.
                    timedOut = true
                    break
                }
            }

            // The argument type selects the String overload, which returns at once for a null
            // asset path.
            if (!timedOut) extractVideo(context, videoAssetPath, inputSurface, encoderUtils)

            // The final drain with true comes after all frames from both the still loop and the
            // clip have been submitted.
            encoderUtils.drainEncoder(true)

            // Each release has its own try, so one failure still lets the muxer, extractor and EGL
            // surface be released; the encoder is stopped before the muxer.
            try {
                encoder.stop()
                encoder.release()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }

            try {
                muxer.stop()
                muxer.release()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }

            try {
                mediaExtractor.release()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }

            try {
                inputSurface.release()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
    }

    /**
     * Joins the files into outputFile with FFmpeg's concat demuxer, copying streams without
     * re-encoding, so the inputs need matching codec parameters. Each Uri must use the file
     * scheme, since toFile throws for others. Any exception is only printed, which leaves
     * input.txt in place.
     */
    fun mergeVideos(videosArray: Array<Uri>, outputFile: File) {
        try {
            val rootDir = File(context.filesDir.absolutePath)
            val inputFile = File(rootDir, "input.txt")
            // writeText empties a file left from an earlier run before new entries are appended.
            inputFile.writeText("")
            for (element in videosArray) {
                inputFile.appendText("file ${element.toFile().absolutePath}\n")
            }
            // -safe 0 lets the list file hold absolute paths; -c copy keeps the encoded streams
            // unchanged.
            val arguments = arrayOf(
                "-f", "concat", "-safe", "0", "-i", inputFile.absolutePath,
                "-c", "copy", outputFile.absolutePath
            )
            // The call runs synchronously, so the list file is deleted only after FFmpeg has
            // finished.
            FFmpegKit.executeWithArguments(arguments)
            inputFile.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens an asset by path and feeds the same descriptor range to both an extractor and a
     * retriever. It releases both and closes the descriptor once the shared extractVideo returns.
     */
    private fun extractVideo(
        context: Context,
        assetFilePath: String?,
        inputSurface: CodecInputSurface,
        encoderUtils: EncoderUtils
    ) {
        assetFilePath ?: return
        val fd = context.assets.openFd(assetFilePath)
        val mediaExtractor = MediaExtractor()
        mediaExtractor.setDataSource(fd)

        val mediaMetadataRetriever = MediaMetadataRetriever()

        // The offset and length limit the retriever to this asset's bytes within the descriptor.
        mediaMetadataRetriever.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
        extractVideo(
            context,
            mediaExtractor,
            mediaMetadataRetriever,
            inputSurface,
            encoderUtils
        )
        mediaExtractor.release()
        mediaMetadataRetriever.release()
        fd.close()
    }

    /**
     * Works like the asset variant, but reads the Uri through the Context.
     */
    private fun extractVideo(
        context: Context,
        mediaExtractorUri: Uri,
        inputSurface: CodecInputSurface,
        encoderUtils: EncoderUtils
    ) {
        val mediaExtractor = MediaExtractor()
        mediaExtractor.setDataSource(context, mediaExtractorUri, HashMap())
        val mediaMetadataRetriever = MediaMetadataRetriever()

        mediaMetadataRetriever.setDataSource(context, mediaExtractorUri)
        extractVideo(
            context,
            mediaExtractor,
            mediaMetadataRetriever,
            inputSurface,
            encoderUtils
        )
    }

    /**
     * Decodes the clip's video track onto an OutputSurface and redraws each decoded frame into the
     * encoder surface through doExtract. It then logs the time taken and releases the decoder and
     * OutputSurface, while the extractor and retriever stay with the caller.
     */
    private fun extractVideo(
        context: Context,
        mediaExtractor: MediaExtractor,
        mediaMetadataRetriever: MediaMetadataRetriever,
        inputSurface: CodecInputSurface,
        encoderUtils: EncoderUtils
    ) {
        val startDecodeTime = System.currentTimeMillis()

        val outputFormat = VideoUtils.formatFromExtractor(mediaExtractor, "video/")

        outputFormat.mediaFormat ?: return
        val videoTrackIndex = outputFormat.trackIndex

        val videoFormat = outputFormat.mediaFormat

        // Overwrites the shared fps field with the clip's rate; the encoder and EncoderUtils keep
        // the rate they were built with.
        fps = videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE)

        val duration = mediaMetadataRetriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toInt() ?: 0

        // Integer division drops fractional seconds first: 2500 ms at 30 fps gives 2 * 30 = 60,
        // not 75. A missing duration gives 0.
        val totalFrameCount = (duration / 1000) * fps
        val mime = videoFormat.getString(MediaFormat.KEY_MIME)

        Log.v(TAG, "creating decoder with mime type: $mime")
        val decoder = MediaCodec.createDecoderByType(mime!!)

        val outputSurface = OutputSurface()

        // Decoded frames go to the OutputSurface's Surface instead of byte buffers, so no output
        // data is read directly.
        decoder.configure(videoFormat, outputSurface.surface, null, 0)
        decoder.start()

        val saveFrames = doExtract(
            mediaExtractor,
            videoTrackIndex,
            decoder,
            totalFrameCount,
            outputSurface,
            inputSurface,
            encoderUtils
        )
        val endDecodeEncodeTime = System.currentTimeMillis()
        // Average milliseconds per frame for the log; the guard avoids dividing by zero when no
        // frame was counted.
        val eachFrameTime =
            if (saveFrames != 0) (endDecodeEncodeTime - startDecodeTime) / saveFrames else 0
        Log.v(
            TAG,
            "videoDecodeEncodeFinished, total_frames: $saveFrames\n" +
                    "time:${endDecodeEncodeTime - startDecodeTime} ms\n" +
                    " each frame:$eachFrameTime ms"
        )

        try {
            decoder.stop()
            decoder.release()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }

        try {
            outputSurface.release()
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Feeds input and takes output in one loop, each wait limited to 10 ms, until the decoder
     * reports end of stream. While input remains, one sample is queued per pass, then one output
     * buffer is handled. Returns the rendered frame count capped at maxFrames; the cap limits only
     * the count, not the loop.
     */
    fun doExtract(
        extractor: MediaExtractor,
        trackIndex: Int,
        decoder: MediaCodec,
        maxFrames: Int,
        outputSurface: OutputSurface,
        inputSurface: CodecInputSurface,
        encoderUtils: EncoderUtils
    ): Int {
        val TIMEOUT_USEC = 10000
        val info = MediaCodec.BufferInfo()

        extractor.unselectTrack(trackIndex)
        extractor.selectTrack(trackIndex)

        var frameSaveTime = 0
        var decodeDone = false
        var outputDone = false

        Log.v(TAG, "Start extract loop...")
        while (!outputDone) {
            if (!decodeDone) {
                val inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC.toLong())
                if (inputBufIndex >= 0) {
                    val inputBuf = decoder.getInputBuffer(inputBufIndex)
                    if (inputBuf != null) {
                        val chunkSize = extractor.readSampleData(inputBuf, 0)
                        when {
                            // A negative size means no samples remain. An empty buffer flagged end
                            // of stream tells the decoder to flush, and no further input is
                            // queued.
                            chunkSize < 0 -> {
                                decoder.queueInputBuffer(
                                    inputBufIndex,
                                    0,
                                    0,
                                    0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )
                                decodeDone = true
                                Log.v(TAG, "sent input EOS")
                            }
                            else -> {
                                if (extractor.sampleTrackIndex != trackIndex) {
                                    Log.w(
                                        TAG,
                                        "WEIRD: got sample from track " + extractor.sampleTrackIndex +
                                                ", expected $trackIndex"
                                    )
                                }
                                // The sample's own time goes to the decoder; the time given to the
                                // encoder below comes from EncoderUtils instead.
                                decoder.queueInputBuffer(
                                    inputBufIndex, 0, chunkSize,
                                    extractor.sampleTime, 0
                                )
                                extractor.advance()
                            }
                        }
                    } else {
                        Log.v(TAG, "input buffer is null")
                    }
                } else {
                    Log.v(TAG, "input buffer not available")
                }
            }

            val decoderStatus = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC.toLong())
            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.v(TAG, "no output from decoder available")
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Log.v(TAG, "decoder output buffers changed")
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val newFormat = decoder.outputFormat
                Log.v(TAG, "decoder output format changed: $newFormat")
            } else if (decoderStatus < 0) {
                Log.v(
                    TAG,
                    "doExtract: unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus
                )
            } else {
                // The end-of-stream buffer is still released, and rendered if it carries data,
                // before the loop ends.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    Log.v(TAG, "output EOS")
                    outputDone = true
                }
                // Releasing with render true sends the frame to the OutputSurface, which is why
                // awaitNewImage can only follow this release.
                val doRender = info.size != 0
                decoder.releaseOutputBuffer(decoderStatus, doRender)
                if (doRender) {
                    // Drains encoder output, waits for the decoded frame and draws it, then swaps
                    // it into the encoder surface with the EncoderUtils time scaled by 1000.
                    encoderUtils.drainEncoder(false)
                    outputSurface.awaitNewImage()
                    outputSurface.drawImage()

                    inputSurface.swapBuffers(encoderUtils.presentationTimeUs * 1000)

                    frameSaveTime++
                }
            }
        }
        // With maxFrames 60 and 62 rendered frames this returns 60; the caller uses the value only
        // for its log.
        return if (maxFrames < frameSaveTime) maxFrames else frameSaveTime
    }
}
