/*
 * Moves encoded output of a surface-input MediaCodec encoder into a MediaMuxer track and keeps
 * the presentation time for the next frame drawn into the encoder's input surface. With a track
 * index of -1 the track is added and the muxer started when the encoder reports its output
 * format; with an index of 0 or more the muxer is already started and samples go to that track.
 * Each drainEncoder call moves the presentation time one frame (1 / fps seconds) on, starting
 * after lastPresentationTimeUs.
 */
package com.solroro.studio.utils.videoUtils

import android.media.MediaCodec
import android.media.MediaMuxer
import android.util.Log

class EncoderUtils(
    private val encoder: MediaCodec,
    private val muxer: MediaMuxer,
    private val bufferInfo: MediaCodec.BufferInfo,
    fps: Int,
    lastPresentationTimeUs: Long,
    videoTrackIndex: Int
) {
    private var trackIndex = videoTrackIndex
    private val frameDurationUs = 1_000_000L / (if (fps > 0) fps else 30)

    /**
     * Time, in microseconds, to give the frame that is drawn after the last drainEncoder call.
     */
    var presentationTimeUs: Long = lastPresentationTimeUs
        private set

    /**
     * Writes every output buffer the encoder has ready. With endOfStream the input is closed first
     * and the call returns only once the encoder reported the end of the stream.
     */
    fun drainEncoder(endOfStream: Boolean) {
        if (endOfStream) {
            encoder.signalEndOfInputStream()
        } else {
            presentationTimeUs += frameDurationUs
        }
        while (true) {
            val status = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) break
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A track given by the caller was added before the muxer started, so only a
                // missing one is added here.
                if (trackIndex < 0) {
                    trackIndex = muxer.addTrack(encoder.outputFormat)
                    muxer.start()
                }
            } else if (status >= 0) {
                val data = encoder.getOutputBuffer(status)
                // Codec config data is already part of the track's format.
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    bufferInfo.size = 0
                }
                if (data != null && bufferInfo.size != 0 && trackIndex >= 0) {
                    data.position(bufferInfo.offset)
                    data.limit(bufferInfo.offset + bufferInfo.size)
                    muxer.writeSampleData(trackIndex, data, bufferInfo)
                }
                encoder.releaseOutputBuffer(status, false)
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    if (!endOfStream) Log.w(TAG, "reached end of stream unexpectedly")
                    break
                }
            }
        }
    }

    companion object {
        private const val TAG = "EncoderUtils"
        private const val TIMEOUT_USEC = 10_000L
    }
}
