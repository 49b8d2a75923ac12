/*
 * Owns one ExoPlayer for a video screen and loads media into it, optionally with a SubRip subtitle
 * track that is used only when the API confirms a same-named .srt file exists. update is the entry
 * point: it runs in viewModelScope, records the requested url, and builds and prepares a MediaItem
 * only if that url is still current once the subtitle check returns. pause and onResume work as a
 * pair: pause saves the position and play intent and sets wasPaused, and onResume restores them
 * only while wasPaused is set. onPause skips pausing while
 * pictureInPictureSvc.creationScreenOpened is true.
 */
package com.solroro.studio.components

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.solroro.studio.services.PictureInPictureSvc
import com.solroro.studio.services.api.APIResponse
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.services.api.ResponseError
import com.google.common.collect.ImmutableList
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * A non-null videoUri starts loading during construction; checkSubtitles decides whether update
 * asks the API about subtitles at all.
 */
class PlayerStoreViewModel(context: Context, videoUri: Uri? = null, val checkSubtitles: Boolean): ViewModel(), KoinComponent {

     /*=========================================================== Properties ===========================================================*/


     val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()

     /**
      * Compose state for the current item's subtitle Uri, null when none was found or checking is
      * off; update writes it only after confirming its url is still current.
      */
     var subtitlesUrl by mutableStateOf<Uri?>(null)

     /**
      * Position in milliseconds saved by pause and sought back to by onResume.
      */
     var lastPlaybackPosition: Long = 0L

     /**
      * 화면중지로 일시정지되었는지 체크
      */
     var wasPaused = false

     /**
      * playWhenReady as it was when pause ran, so onResume keeps a video the user had already
      * stopped paused.
      */
     private var wasPlayingOnPause = true


     /**
      * Last url passed to update, used to drop repeat requests and stale subtitle results.
      */
     private var url: Uri? = null


     private val apiSvc: APISvc by inject()
     private val pictureInPictureSvc: PictureInPictureSvc by inject()


     /*=========================================================== init ===========================================================*/


     init {
          Log.v("exoPlayerViewModel", "init")

          if (videoUri != null) {
               update(videoUri)
          }
     }

     /*=========================================================== Public Methods ===========================================================*/

     fun onPause() {
          // While the creation screen is flagged open, playback keeps running and wasPaused is
          // left unchanged, so the next onResume returns early.
          if (pictureInPictureSvc.creationScreenOpened) { return }

          pause()
     }

     fun onResume() {
          if (!wasPaused) {
               return
          }

          wasPaused = false

          // The seek happens before playWhenReady is restored, so playback resumes from the saved
          // spot.
          exoPlayer.seekTo(lastPlaybackPosition)
          exoPlayer.playWhenReady = wasPlayingOnPause
     }

     fun pause() {
          wasPaused = true

          lastPlaybackPosition = exoPlayer.currentPosition
          wasPlayingOnPause = exoPlayer.playWhenReady
          // The intent is read before it is cleared; reversing these lines would always store
          // false.
          exoPlayer.playWhenReady = false
     }

     fun update(url: Uri?, repeatMode: Int = Player.REPEAT_MODE_OFF) {
          viewModelScope.launch {
               // Set before the same-url check, so calling update again with the current url only
               // changes the repeat mode.
               exoPlayer.repeatMode = repeatMode

               // The same url leaves the loaded media alone; a null after null also stops here.
               if (this@PlayerStoreViewModel.url == url) { return@launch }

               this@PlayerStoreViewModel.url = url
               if (url == null) {
                    // A null url empties the player and leaves subtitlesUrl as it was.
                    exoPlayer.clearMediaItems()
                    return@launch
               }

               val subtitles = if (checkSubtitles) { this@PlayerStoreViewModel.checkSubtitlesUrl(url) } else { null }
               // checkSubtitlesUrl suspends on a network call; for example, if update(a) is
               // followed by update(b) while a's check runs, a's coroutine sees url == b and drops
               // its result.
               if (this@PlayerStoreViewModel.url != url) { return@launch }
               this@PlayerStoreViewModel.subtitlesUrl = subtitles

               val builder = MediaItem.Builder().setUri(url)
               if (this@PlayerStoreViewModel.subtitlesUrl != null) {
                    // Marked as English with the default selection flag, so the player can pick
                    // this track without user action.
                    val subtitle = MediaItem.SubtitleConfiguration.Builder(this@PlayerStoreViewModel.subtitlesUrl!!)
                         .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                         .setLanguage("en")
                         .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                         .build()

                    builder.setSubtitleConfigurations(ImmutableList.of(subtitle))
               }

               exoPlayer.setMediaItem(builder.build())

               // Without prepare the player loads nothing and cannot play the new item.
               exoPlayer.prepare()
          }
     }


     /*=========================================================== Private Methods ===========================================================*/


     private suspend fun checkSubtitlesUrl(videoUrl: Uri): Uri? {
          // The extension is swapped for ".srt", e.g. "a/b/clip.mp4" becomes "a/b/clip.srt"; a url
          // whose last path segment has no dot gets no subtitle check.
          val path = videoUrl.encodedPath ?: return null
          val lastIndex = path.lastIndexOf('.')
          // Worked case: for "/v.d/clip", lastIndexOf('.') is 2 and lastIndexOf('/') is 4, so the
          // check returns null.
          if (lastIndex == -1 || lastIndex < path.lastIndexOf('/')) {
               return null
          }

          // buildUpon keeps the scheme, host and query; only the encoded path is replaced.
          val subtitleUrl: String = videoUrl.buildUpon().encodedPath(path.substring(0, lastIndex) + ".srt").build().toString()

          Log.v("subtitles", "checking uri: $subtitleUrl")

          // 요청 실패 시 code 0 으로 처리
          val result = try {
               // Any thrown error, including a network failure, leaves result null.
               this.apiSvc.api.checkSubtitles(subtitleUrl)
          } catch (e: Throwable) {
               e.printStackTrace()
               null
          }

          // A successful result keeps its body; a failed one tries to parse the error body as
          // ResponseError and falls back to no error if that parsing throws.
          val response = when {
               result == null -> APIResponse<Any>(null, null, 0)
               result.isSuccessful -> APIResponse<Any>(result.body(), null, result.code())
               else -> try {
                    val error = Json.decodeFromString(ResponseError.serializer(), result.errorBody()!!.string())
                    APIResponse<Any>(null, error, result.code())
               } catch (e: Exception) {
                    APIResponse<Any>(null, null, result.code())
               }
          }

          var url: Uri? = null
          // Only exactly 200 counts as found; code 0 from a failed request, or any other code,
          // returns null.
          if (response.code == 200) {
               try {
                    url = Uri.parse(subtitleUrl)
               } catch (ignore: Exception) {}
          }

          return url
     }

     override fun onCleared() {
          super.onCleared()
     }
}
