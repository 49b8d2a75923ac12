/*
 * Plays one media URL through ExoPlayer and lets the user tap the video to pause or resume it,
 * showing a seek bar and play button while paused. The end and back callbacks arrive through the
 * arguments bundle as Serializable function objects and are read back in onCreate. The views are
 * bound in onCreateView, and the player is built in onViewCreated, so it always has a view to
 * attach to. Playback is paused and resumed with the lifecycle, and the player is released in
 * onDestroyView. The listener drives the host activity's loading indicator from the buffering and
 * ready states.
 */
package com.solroro.canvas.View.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Layout.PlayButtonView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import java.io.Serializable

class SimplePlayerFragment : Fragment(), BaseFragment {

    /**
     * Called once playback reaches STATE_ENDED. It stays null when the arguments carry no such
     * callback.
     */
    private var endCallback: ((fragment: Fragment) -> Unit)? = null
    private var backPressed: ((fragment: Fragment) -> Unit)? = null
    private var url: String = ""

    lateinit var rootView: View
    lateinit var bottomBar: RelativeLayout
    lateinit var seekBar: SeekBar
    lateinit var playerView: PlayerView
    lateinit var playBtn: PlayButtonView

    var player: ExoPlayer? = null
    /**
     * The activity is cast to MainActivity, so this fragment must be hosted by one. Buffering
     * shows the loading indicator and ready hides it.
     */
    val playerListener: Player.Listener =
        object : Player.Listener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> (activity as MainActivity).showLoading()
                    Player.STATE_READY -> (activity as MainActivity).hideLoading()
                    Player.STATE_ENDED -> endCallback?.let { it(this@SimplePlayerFragment) }
                }
            }
        }

    /**
     * Set in onPause so that onResume restarts only playback that was running before the pause.
     */
    var wasPlaying: Boolean = false

    override fun configureToolBar(isFirstTime: Boolean) {
        super.configureToolBar(isFirstTime)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString(URL, "")
            try {
                // A missing key or a value that is not such a function throws on this cast. The
                // exception is printed and swallowed, and the callback stays null.
                endCallback = it.getSerializable(END_CALLBACK) as (fragment: Fragment) -> Unit
            } catch (ex: Exception) {ex.printStackTrace()}
            try {
                backPressed = it.getSerializable(BACK_PRESSED) as (fragment: Fragment) -> Unit
            } catch (ex: Exception) {ex.printStackTrace()}
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_simple_player, container, false)
        bottomBar = rootView.findViewById(R.id.bottombar) as RelativeLayout
        seekBar = rootView.findViewById(R.id.seek_bar) as SeekBar
        playerView = rootView.findViewById(R.id.player_view) as PlayerView
        playBtn = rootView.findViewById(R.id.btn_play) as PlayButtonView
        bottomBar.layoutParams.height = Utils.getBottomBarHeight()
        (seekBar.layoutParams as RelativeLayout.LayoutParams).width = Math.round(Utils.screenWidth * 0.6f)
        // The seek bar starts transparent and gone. showSeekBar fades it in.
        seekBar.alpha = 0f
        seekBar.visibility = SeekBar.GONE
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // needSeek is false while showSeekBar sets the progress itself, so that update
                // does not seek the player. Progress is treated as a percentage: with progress 25
                // and a duration of 200000 ms, the player seeks to 50000 ms.
                if (needSeek && player != null) player?.let {
                    it.seekTo(Math.round(progress / 100.0 * (player?.duration ?: 0L)))
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) { }
            override fun onStopTrackingTouch(seekBar: SeekBar?) { }
        })

        // Tapping while playing pauses and shows the controls. Tapping while paused plays and
        // hides them.
        playerView.setOnClickListener {
            if (player != null) {
                if (player!!.playWhenReady) {
                    player?.pause()
                    showSeekBar()
                } else {
                    player?.play()
                    hideSeekBar()
                }
            }
        }

        return rootView
    }

    override fun onBackPressed(): Boolean {
        // The back callback runs only for its side effect. The method always returns false.
        backPressed?.let { p : (fragment: Fragment) -> Unit -> p(this) }
        return false
    }

    var needSeek = true
    fun showSeekBar() {
        if (player != null) {
            needSeek = false
            // The current position becomes a percentage: 30000 ms of 120000 ms gives 25.
            seekBar.progress = Math.round(player!!.currentPosition * 100f / player!!.duration)
            needSeek = true
        }
        // Alpha is reset to 0 before the bar is made visible, so the fade always starts from
        // transparent, even if a hide fade was still running.
        seekBar.alpha = 0f
        seekBar.visibility = SeekBar.VISIBLE
        seekBar.animate().alpha(1f).setDuration(300)
        playBtn.show()
    }

    fun hideSeekBar() {
        seekBar.animate().alpha(0f).setDuration(300).withEndAction {
            // The bar is set to GONE only after the fade-out finishes.
            seekBar.visibility = SeekBar.GONE
        }
        playBtn.hide()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initPlayer(url)
    }

    fun initPlayer(url: String) {
        // The fragment must be attached when this runs, because context is forced non-null.
        player = SimpleExoPlayer.Builder(context!!).build()
        player?.let { it.addListener(playerListener) }
        player?.let { it.setMediaItem(MediaItem.fromUri(url)) }
        player?.let { it.prepare() }
        player?.let { it.play() }
        playerView.setPlayer(player)
    }

    fun stopPlayer() {
        // The listener is removed first, so later state changes no longer touch the loading
        // indicator or the end callback. The player is paused, not released.
        player?.let { it.removeListener(playerListener) }
        player?.let { it.pause() }
    }

    override fun onPause() {
        // playWhenReady is read before pause(), which clears it.
        wasPlaying = player?.playWhenReady ?: false
        player?.let { it.pause() }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (wasPlaying) player?.play()
    }

    override fun onDestroyView() {
        // The player field still holds the released instance after this.
        player?.let { it.release() }
        super.onDestroyView()
    }

    companion object {
        val TAG = "simple_player_fragment"
        val URL = "URL"
        val END_CALLBACK = "END_CALLBACK"
        val BACK_PRESSED = "BACK_PRESSED"


        /**
         * Each callback is stored only when it is non-null, and it must really implement
         * Serializable for the cast to succeed, as ShowNextButtonAction and BackPressedAction do.
         */
        fun newInstance(url: String, endCallback: ((fragment: Fragment) -> Unit)?,
                        backPressed: ((fragment: Fragment) -> Unit)?) =
            SimplePlayerFragment().apply {
                arguments = Bundle().apply {
                    putString(URL, url)
                    if (endCallback != null)
                        putSerializable(END_CALLBACK, endCallback as Serializable)
                    if (backPressed != null)
                        putSerializable(BACK_PRESSED, backPressed as Serializable)
                }
            }
    }
}
