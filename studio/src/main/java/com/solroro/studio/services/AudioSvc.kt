/*
 * Plays raw-resource or asset sounds through one shared MediaPlayer, so starting any sound stops
 * whichever one was playing. Both public play methods open a file descriptor and pass it to the
 * private method. That method resets the player, loads the data, applies volume and looping, and
 * starts playback. Any exception along the way is printed and otherwise ignored.
 */
package com.solroro.studio.services

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import kotlin.math.ln

class AudioSvc(val context: Context) {

  private val maxVolume = 100
  private val mediaPlayer = MediaPlayer()

  private fun playSound(
    descriptor: AssetFileDescriptor,
    loop: Boolean,
    soundVolume: Int,
  ) {
    try {
      // Map the linear 0..maxVolume level onto a logarithmic player volume
      val volume = 1 - (
        ln((maxVolume - soundVolume).toFloat()) / ln(maxVolume.toFloat())
      )

      mediaPlayer.stop()
      mediaPlayer.reset()
      mediaPlayer.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
      descriptor.close()
      mediaPlayer.prepare()
      mediaPlayer.setVolume(volume, volume)
      mediaPlayer.isLooping = loop
      mediaPlayer.start()
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  fun playSound(
    @RawRes @DrawableRes resource: Int,
    loop: Boolean = false,
    soundVolume: Int = maxVolume,
  ) {
    val descriptor = context.resources.openRawResourceFd(resource)!!
    playSound(descriptor, loop, soundVolume)
  }

  fun playAssetSound(
    soundFileName: String,
    loop: Boolean = false,
    soundVolume: Int = maxVolume,
  ) {
    val descriptor = context.assets.openFd(soundFileName)
    playSound(descriptor, loop, soundVolume)
  }

  fun stop() {
    mediaPlayer.stop()
    mediaPlayer.reset()
  }
}
