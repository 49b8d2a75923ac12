/*
 * Helpers for copying tracks with MediaExtractor and MediaMuxer.
 */
package com.solroro.studio.utils.videoUtils

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer

object VideoUtils {

    /**
     * The first track whose mime type starts with mimePrefix, or a null format and index -1 when
     * there is none.
     */
    class TrackFormat(val trackIndex: Int, val mediaFormat: MediaFormat?)

    /**
     * Finds the first track whose mime type starts with mimePrefix (for example "video/") and
     * selects it in the extractor.
     */
    fun formatFromExtractor(extractor: MediaExtractor, mimePrefix: String): TrackFormat {
        for (i in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(i)
            if (format.getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true) {
                extractor.selectTrack(i)
                return TrackFormat(i, format)
            }
        }
        return TrackFormat(-1, null)
    }

    /**
     * Copies every sample of the extractor's track trackIndex into the muxer's track
     * outputTrackIndex, and returns the presentation time of the last sample in microseconds (0
     * when the track is empty).
     */
    fun writeTrackToFile(
        muxer: MediaMuxer,
        extractor: MediaExtractor,
        maxInputSize: Int,
        trackIndex: Int,
        outputTrackIndex: Int
    ): Long {
        val buffer = ByteBuffer.allocate(maxInputSize)
        val info = MediaCodec.BufferInfo()
        var lastPresentationTimeUs = 0L
        extractor.selectTrack(trackIndex)
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        while (true) {
            info.offset = 0
            info.size = extractor.readSampleData(buffer, 0)
            if (info.size < 0) break
            info.presentationTimeUs = extractor.sampleTime
            info.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            muxer.writeSampleData(outputTrackIndex, buffer, info)
            lastPresentationTimeUs = info.presentationTimeUs
            extractor.advance()
        }
        return lastPresentationTimeUs
    }
}
