/*
 * Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit), which the Maven registry does not serve. It
 * does only what the studio asks of it: joining the MP4 files of a concat list
 * ("-f concat -safe 0 -i <list> -c copy <output>") without re-encoding, through MediaExtractor and
 * MediaMuxer. The inputs must share their track formats, as with "-c copy".
 */
package com.arthenica.ffmpegkit

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

object FFmpegKit {
    // The gap put between the last sample of one input and the first of the next: one 30 fps frame.
    private const val GAP_US = 33_333L

    @JvmStatic
    fun executeWithArguments(arguments: Array<String>) {
        val listFile = File(arguments[arguments.indexOf("-i") + 1])
        val inputs = listFile.readLines()
            .filter { it.startsWith("file ") }
            .map { it.removePrefix("file ").trim().trim('\'') }
        val muxer = MediaMuxer(arguments.last(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var tracks: Map<Int, Int>? = null
        var offsetUs = 0L
        val buffer = ByteBuffer.allocate(4 * 1024 * 1024)
        val info = MediaCodec.BufferInfo()
        try {
            for (input in inputs) {
                val extractor = MediaExtractor()
                extractor.setDataSource(input)
                val muxerTracks = tracks ?: (0 until extractor.trackCount)
                    .associateWith { muxer.addTrack(extractor.getTrackFormat(it)) }
                    .also { muxer.start() }
                tracks = muxerTracks
                for (i in 0 until extractor.trackCount) extractor.selectTrack(i)
                var endUs = offsetUs
                while (true) {
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    muxerTracks[extractor.sampleTrackIndex]?.let { track ->
                        val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                        info.set(0, size, offsetUs + extractor.sampleTime, flags)
                        muxer.writeSampleData(track, buffer, info)
                        endUs = maxOf(endUs, info.presentationTimeUs)
                    }
                    extractor.advance()
                }
                extractor.release()
                offsetUs = endUs + GAP_US
            }
            if (tracks != null) muxer.stop()
        } finally {
            muxer.release()
        }
    }
}
