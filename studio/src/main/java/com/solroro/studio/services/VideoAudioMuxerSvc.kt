/*
 * Copies compressed samples into a new MPEG-4 file without re-encoding them. MediaExtractor reads
 * the first video track of a file and, when a path is given, the first audio track of an app
 * asset. MediaMuxer writes them. Both tracks are added before muxer.start(). The video is written
 * in full before the audio, and the audio is cut at the last video timestamp. The muxer and
 * extractors are released in finally, even when a track is missing.
 */
package com.solroro.studio.services

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

class VideoAudioMuxerSvc(val context: Context) {
    /**
     * Writes the video track of video with the audio of the asset at audioAssetPath into
     * outputVideoFile. The audio stops where the video ends; a null path leaves the video silent.
     */
    fun addAudioTrack(video: File, audioAssetPath: String?, outputVideoFile: File) {
        val videoExtractor = MediaExtractor().apply { setDataSource(video.absolutePath) }
        val audioExtractor = audioAssetPath?.let { path ->
            MediaExtractor().apply {
                context.assets.openFd(path).use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            }
        }
        val muxer = MediaMuxer(outputVideoFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            // selectTrack throws when the file has no track whose MIME type starts with "video/".
            val videoTrack = muxer.addTrack(selectTrack(videoExtractor, "video/"))
            val audioTrack = audioExtractor?.let { muxer.addTrack(selectTrack(it, "audio/")) }
            muxer.start()
            // Long.MAX_VALUE sets no cut-off, so every video sample is written; the returned time
            // then bounds the audio.
            val videoEndUs = writeSamples(videoExtractor, muxer, videoTrack, Long.MAX_VALUE)
            if (audioExtractor != null && audioTrack != null) {
                writeSamples(audioExtractor, muxer, audioTrack, videoEndUs)
            }
            muxer.stop()
        } finally {
            muxer.release()
            videoExtractor.release()
            audioExtractor?.release()
        }
    }

    private fun selectTrack(extractor: MediaExtractor, mimePrefix: String): MediaFormat {
        for (i in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(i)
            if (format.getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true) {
                extractor.selectTrack(i)
                return format
            }
        }
        throw IllegalArgumentException("No $mimePrefix track")
    }

    // Returns the presentation time of the last sample written.
    private fun writeSamples(extractor: MediaExtractor, muxer: MediaMuxer, track: Int, endUs: Long): Long {
        // The buffer is reused for every sample, so each sample must fit in 2 MiB.
        val buffer = ByteBuffer.allocate(2 * 1024 * 1024)
        val info = MediaCodec.BufferInfo()
        var lastUs = 0L
        while (true) {
            val size = extractor.readSampleData(buffer, 0)
            // Stops at the end of the track (negative size) or at the first sample past endUs. For
            // example, with endUs 10_000_000, an audio sample at 10_020_000 µs ends the loop.
            if (size < 0 || extractor.sampleTime > endUs) break
            // The extractor's sync flag is mapped to the muxer's key-frame flag, so key frames
            // stay marked in the output.
            val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            info.set(0, size, extractor.sampleTime, flags)
            muxer.writeSampleData(track, buffer, info)
            lastUs = info.presentationTimeUs
            extractor.advance()
        }
        return lastUs
    }
}
