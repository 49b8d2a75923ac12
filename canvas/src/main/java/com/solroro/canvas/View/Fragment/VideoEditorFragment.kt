/*
 * Plays the video at the path given in the URL argument in a looping ExoPlayer, with tap-to-toggle
 * controls over it: a dimming overlay, a play/pause button, a seek bar with a time label, and a
 * share button that shows whenever the controls are hidden. onCreate reads the path, and the
 * player is built half a second after the view is created. Player state changes call
 * updateProgressBar, which reposts itself on playerHandler to keep the seek bar and time text
 * current. needSeek is cleared around progress set by code so the seek bar listener does not seek
 * the player back. Controls hide 3.5 seconds after being shown or touched, and pause and resume
 * remember whether playback was running.
 */
package com.solroro.canvas.View.Fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Utils
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import kotlin.math.roundToInt

class VideoEditorFragment : Fragment(), BaseFragment {

    companion object {

        val URL = "URL"
        val TAG = "VideoEditorFragment"

        /**
         * Stores the path in the arguments Bundle under URL; onCreate reads it back and falls back
         * to an empty string when it is absent.
         */
        fun newInstance(url: String): VideoEditorFragment =
            VideoEditorFragment().apply {
                arguments = Bundle().apply {
                    putString(URL, url)
                }
            }

    }

    lateinit var rootView: View

    lateinit var playerView: PlayerView
    lateinit var clickableArea: View
    lateinit var playPauseButton: ImageView
    lateinit var overlayView: View
    lateinit var seekBar: SeekBar
    lateinit var downloadShareButton: View
    lateinit var downloadShareButtonText: TextView
    lateinit var videoTimeText: TextView
    lateinit var seekBarContainer: View
    lateinit var backButton: View

    /**
     * Stays empty until onCreate reads the argument; initPlayer and showShareDialog both use it.
     */
    private var url: String = ""

    var player: ExoPlayer? = null
    /**
     * Set in onPause from playWhenReady and read in onResume; it starts true.
     */
    var wasPlaying: Boolean = true

    /**
     * clickableArea reads this to choose between showing and hiding the controls.
     */
    var videoControlsVisible: Boolean = false

    var playerHandler = Handler(Looper.getMainLooper())
    /**
     * While false, seek bar progress changes are not turned into player seeks; code that sets
     * progress itself clears it first and restores it afterwards.
     */
    var needSeek = true
    /**
     * Only ever holds hideControlsTask, and every schedule clears it first, so at most one hide is
     * pending.
     */
    var hideControlsHandler = Handler(Looper.getMainLooper())
    var uiHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            url = it.getString(URL, "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_video_editor, container, false)

        playerView = rootView.findViewById(R.id.player_view)
        clickableArea = rootView.findViewById(R.id.clickable_area)
        playPauseButton = rootView.findViewById(R.id.play_pause_btn)
        overlayView = rootView.findViewById(R.id.overlay_view)
        seekBar = rootView.findViewById(R.id.seek_bar)
        downloadShareButton = rootView.findViewById(R.id.btn_download_share)
        downloadShareButtonText = rootView.findViewById(R.id.btn_download_share_text)
        videoTimeText = rootView.findViewById(R.id.video_time_text)
        seekBarContainer = rootView.findViewById(R.id.seek_bar_touch_wrapper)
        backButton = rootView.findViewById(R.id.btn_back)

        AppConfig.showActiveSavedVideosIcon = false

        downloadShareButtonText.text = "FinalVideoEditorButton".localized()

        // The seek bar wrapper gets 56.8% of the window width; a 1080 px window gives 1080 × 0.568
        // = 613.44, which rounds to 613 px.
        seekBarContainer.layoutParams.width = (Utils.getWindowWidth() * 0.568).roundToInt()

        downloadShareButton.setOnClickListener {
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.timelapseShare, hashMapOf(
                AnalyticsTypes.Parameter.exp_name to (AppConfig.currentProject?.experience?.name ?: ""),
                AnalyticsTypes.Parameter.product to (AppConfig.currentProject?.product ?: "")
            ))
            showShareDialog()
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (needSeek) {
                    // Progress is a 0–100 percentage of the duration, so on a 20 000 ms video
                    // progress 25 seeks to 5 000 ms; with no player the duration counts as 0.
                    val seekPosition = Math.round((progress / 100.0) * (player?.duration ?: 0L))
                    player?.seekTo(seekPosition)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        backButton.setOnClickListener { activity?.onBackPressed() }

        // Any touch on the seek bar restarts the hide timer, and returning false still lets the
        // SeekBar handle the drag itself.
        seekBar.setOnTouchListener { _, _ ->
            scheduleHideControls()
            false
        }

        playPauseButton.setOnClickListener {
            player?.let {
                // Flipping playWhenReady pauses or resumes playback; resuming hides the controls
                // at once, while pausing leaves them up and only schedules the hide.
                it.playWhenReady = !it.playWhenReady

                if (it.playWhenReady) {
                    playPauseButton.setImageResource(R.drawable.pause_button)
                    hideVideoControls()
                } else {
                    playPauseButton.setImageResource(R.drawable.play_button)
                    scheduleHideControls()
                }
            }
        }

        clickableArea.setOnClickListener {
            if (videoControlsVisible) hideVideoControls()
            else showVideoControls()
        }

        // Seek bar, time text and share button start gone and transparent, so the later fade-ins
        // start from alpha 0.
        resetUI()

        AnalyticsUtils.logAmplitudeScreen(AnalyticsTypes.Screen.timelapseEditor, hashMapOf(
            AnalyticsTypes.Parameter.exp_name to (AppConfig.currentProject?.experience?.name ?: ""),
            AnalyticsTypes.Parameter.product to (AppConfig.currentProject?.product ?: "")
        ))

        return rootView
    }

    fun showShareDialog() {
        val file = File(url)
        // activity!! requires the fragment to be attached when the share button is tapped.
        Utils.showVideoShareDialog(file, activity!!, "Draw_with_Paintly", "", "")
    }

    /**
     * Any finish page or experience feed fragment in the activity's fragment manager refreshes its
     * saved-videos button first; the method always returns true.
     */
    override fun onBackPressed(): Boolean {
        (activity?.supportFragmentManager?.findFragmentByTag(FinishPageFragment.TAG) as? FinishPageFragment)?.checkSavedVideosButtonColor()
        (activity?.supportFragmentManager?.findFragmentByTag(ExperienceFeedFragment.TAG) as? ExperienceFeedFragment)?.checkSavedVideosButtonColor()
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The player and the share button appear 500 ms after view creation, on the main thread.
        uiHandler.postDelayed({
            initPlayer(url)
            showDownloadShareButton()
        }, 500)
    }

    fun initPlayer(url: String) {
        // context!! requires the fragment to still be attached when the delayed task runs;
        // REPEAT_MODE_ONE loops the single item, and the listener starts the progress loop.
        // Assigned before prepare and play: the listener reads player when playback state changes.
        player = SimpleExoPlayer.Builder(context!!).build()
        player!!.apply {
            setMediaItem(MediaItem.fromUri(url))
            addListener(playerListener)
            repeatMode = Player.REPEAT_MODE_ONE
            prepare()
            play()
        }

        // Binding the player to playerView makes the video render.
        playerView.player = player
    }

    fun showDownloadShareButton() {
        downloadShareButton.visibility = View.VISIBLE
        // Fades in from the current alpha, which resetUI leaves at 0.
        downloadShareButton.animate().alpha(1f).setDuration(500).interpolator = DecelerateInterpolator()
    }

    fun hideDownloadShareButton() {
        downloadShareButton.animate().alpha(0f).setDuration(500).interpolator = DecelerateInterpolator()
        // The end action goes on the same view's animator, so GONE is applied only after the
        // fade-out finishes.
        downloadShareButton.animate().withEndAction { downloadShareButton.visibility = View.GONE }
    }

    fun showSeekBar() {
        player?.apply {
            needSeek = false
            // Progress is set as a percentage with seeking suppressed, e.g. 3 000 of 12 000 ms
            // gives 25.
            seekBar.progress = Math.round((currentPosition.toFloat() * 100 / duration))
            needSeek = true
        }

        // Forcing alpha to 0 first makes every show a full fade-in, even if a fade-out was still
        // running.
        seekBar.alpha = 0f
        seekBar.visibility = View.VISIBLE
        seekBar.animate().alpha(1f).setDuration(500)
        videoTimeText.visibility = View.VISIBLE
        videoTimeText.animate().alpha(1f).setDuration(500)
    }

    fun hideSeekBar() {
        seekBar.animate().alpha(0f).setDuration(500).withEndAction { seekBar.visibility = View.GONE }
        videoTimeText.animate().alpha(0f).setDuration(500).withEndAction { videoTimeText.visibility = View.GONE }
    }

    /**
     * Passing false for scheduleHide leaves the controls up until the user taps again.
     */
    fun showVideoControls(scheduleHide: Boolean = true) {
        videoControlsVisible = true
        showOverlayView()
        showSeekBar()
        hideDownloadShareButton()
        showPlayPauseButton()

        // add hiding controls
        if (scheduleHide) scheduleHideControls()
    }

    fun scheduleHideControls() {
        // Clearing first makes repeated touches push the hide back instead of stacking several
        // hides.
        hideControlsHandler.removeCallbacksAndMessages(null)
        hideControlsHandler.postDelayed(hideControlsTask, 3500)
    }

    fun hideVideoControls() {
        // Cancels a pending hide so it cannot fire again after this manual hide.
        hideControlsHandler.removeCallbacksAndMessages(null)
        videoControlsVisible = false
        hideOverlayView()
        hideSeekBar()
        showDownloadShareButton()
        hidePlayPauseButton()
    }

    fun hidePlayPauseButton() {
        playPauseButton.clearAnimation()
        playPauseButton.animate().alpha(0f).setDuration(500).interpolator = DecelerateInterpolator()
        playPauseButton.animate().withEndAction { playPauseButton.visibility = View.GONE }
    }

    fun showPlayPauseButton() {
        // With no player there is no state to pick an icon from, so the button stays hidden.
        player ?: return
        playPauseButton.visibility = View.VISIBLE

        if (player?.playWhenReady == true) playPauseButton.setImageResource(R.drawable.pause_button)
        else playPauseButton.setImageResource(R.drawable.play_button)

        playPauseButton.animate().alpha(1f).setDuration(500).interpolator = DecelerateInterpolator()
    }

    fun showOverlayView() {
        overlayView.visibility = View.VISIBLE
        // The overlay fades to 65% opacity, dimming the video behind the controls.
        overlayView.animate().alpha(0.65f).setDuration(500).interpolator = DecelerateInterpolator()
    }

    fun hideOverlayView() {
        overlayView.animate().alpha(0f).setDuration(500).interpolator = DecelerateInterpolator()
        overlayView.animate().withEndAction { overlayView.visibility = View.GONE }
    }

    private fun updateProgressBar() {
        // Once the duration is known, the position is clamped to it, so the percentage below never
        // passes 100.
        val position: Long = if (player == null) {
            0L
        } else {
            if (player!!.duration > 0 && player!!.currentPosition > player!!.duration)
                player!!.duration
            else
                player!!.currentPosition
        }

        // Any pending tick is dropped, so calls from the listener and from the loop itself never
        // run two loops at once.
        playerHandler.removeCallbacksAndMessages(null)

        needSeek = false
        // The percentage is set with seeking suppressed; 4 500 of 18 000 ms gives 25.
        seekBar.progress = ((100 * position).toDouble() / player!!.duration.toDouble()).roundToInt()
        needSeek = true

        // Seconds are shown as mm:ss with an hour prefix only when needed, e.g. 3 725 s gives
        // "1:02:05" and 125 s gives "02:05".
        val totalDuration = (player?.duration ?: 0L) / 1000
        val totalHours = totalDuration / 3600
        val totalTimeText = ((if (totalHours > 0) "${totalHours}:" else "") + String.format("%02d:%02d", totalDuration / 60 % 60, totalDuration % 60))

        val currentDuration = position / 1000
        val currentHours = currentDuration / 3600
        val currentTimeText = (if (currentHours > 0) "${currentHours}:" else "") + String.format("%02d:%02d", (currentDuration / 60) % 60, currentDuration % 60)

        // Until the duration is known and positive, the label shows zero times.
        if ((player?.duration ?: 0L) > 0) videoTimeText.text = "$currentTimeText / $totalTimeText"
        else videoTimeText.text = "00:00 / 00:00"

        val playbackState = player?.playbackState ?: Player.STATE_IDLE
        // The tick loop stops in the idle and ended states and keeps going in every other state.
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            var delayMillis: Long = 1000

            // While playing, tick on the next full second of the position
            if (player!!.playWhenReady && playbackState == Player.STATE_READY) {
                // While playing, the next tick lands on the next whole second: at 4 300 ms the
                // delay is 700 ms. At 4 850 ms it would be 150 ms, which is under 200, so it
                // becomes 1 150 ms.
                delayMillis = 1000 - (position % 1000)

                if (delayMillis < 200) {
                    delayMillis += 1000
                }
            }

            playerHandler.postDelayed(updateProgressAction, delayMillis)
        }
    }

    fun resetUI() {
        // Only the seek bar, time text and share button are reset here; the overlay and the play
        // button are left as they are.
        videoControlsVisible = false
        videoTimeText.visibility = View.GONE
        videoTimeText.alpha = 0f
        seekBar.alpha = 0f
        seekBar.visibility = View.GONE
        downloadShareButton.visibility = View.GONE
        downloadShareButton.alpha = 0f
    }

    override fun onPause() {
        // Playback restarts in onResume only if it was wanted before the pause; with no player
        // this records false.
        wasPlaying = player?.playWhenReady ?: false
        player?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (wasPlaying) player?.play()
    }

    override fun onDestroyView() {
        uiHandler.removeCallbacksAndMessages(null)
        player?.release()
        super.onDestroyView()
    }

    /**
     * updateProgressBar posts this on playerHandler to run the next tick.
     */
    private val updateProgressAction: Runnable = Runnable { updateProgressBar() }

    private val playerListener: Player.Listener = object : Player.Listener {

        // Every play/pause or playback state change runs updateProgressBar, which restarts the
        // tick loop.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            updateProgressBar()
        }
    }

    /**
     * scheduleHideControls posts this to run 3.5 s later.
     */
    var hideControlsTask: () -> Unit = { hideVideoControls() }
}
