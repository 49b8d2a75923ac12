/*
 * Plays one onboarding video from the app's assets in an ExoPlayer view. newInstance stores the
 * asset name in the arguments, onCreate reads it back, and onCreateView builds a prepared but
 * paused player for that asset. A host calls play() to start the video and may set a one-shot
 * callback that runs when playback ends. The player lives only as long as the view.
 */
package com.solroro.canvas.View.Fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solroro.canvas.R
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

class OnboardingSlideFragment : Fragment() {

    var videoFileName = ""
    var videoEndCallBack : (()->Unit)? = null
    var player: SimpleExoPlayer? = null
    lateinit var rootView:View
    lateinit var playerView:PlayerView

    companion object {
        val TAG = "OnboardingSlideFragment"
        private const val VIDEO_FILE_NAME = "VIDEO_FILE_NAME"

        @JvmStatic
        fun newInstance(videoFileName: String) =
            OnboardingSlideFragment().apply {
                arguments = Bundle().apply {
                    putString(VIDEO_FILE_NAME, videoFileName)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        rootView = inflater.inflate(R.layout.fragment_onboarding_slide, container, false)
        playerView = rootView.findViewById(R.id.player_view)
        player = SimpleExoPlayer.Builder(context!!).build()
        player?.pause()
        player?.addListener(playerListener)
        player?.setMediaItem(MediaItem.fromUri(Uri.parse("asset:///"+videoFileName)))
        player?.prepare()
        playerView.player = player
        return rootView
    }

    /**
     * Seeking to zero first means a video that has finished or been partly watched always restarts
     * from its beginning.
     */
    fun play(){
        player?.seekTo(0)
        player?.play()
    }

    val playerListener = object : Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                videoEndCallBack?.invoke()
                // Cleared after the call, so each assigned callback fires at most once and later
                // endings do nothing until a new one is set.
                videoEndCallBack = null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // onCreate runs before onCreateView, so the name is set before the media item is
            // built.
            videoFileName = it.getString(VIDEO_FILE_NAME) ?: ""
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Released here because every recreation of the view builds a fresh player in
        // onCreateView.
        player?.release()
    }

}
