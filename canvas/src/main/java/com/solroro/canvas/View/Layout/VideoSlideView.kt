/*
 * Plays one video slide of a slide show with ExoPlayer and lays fading controls over it: a dim
 * overlay, a seek bar, time text, play/pause with a centered title, or an end title instead. bind
 * or attached creates the player, and attached also registers playerListener. Each player state
 * change calls updateProgressBar, which reschedules itself on playerHandler about once a second
 * until the player is idle or ended. Each tick stores the position in the slide and reports it to
 * the fragment. setOnPosition seeks to the saved position and starts playback. detached releases
 * the player, so a later attached has to build a new one. Controls shown by a tap hide themselves
 * after 3.5 s unless an end title is visible.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.solroro.canvas.R
import com.solroro.canvas.Model.DataModels.SlideShowDataModel
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Fragment.PortraitSlideViewerFragment
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoSize

import java.lang.ref.WeakReference

import kotlin.math.roundToInt

class VideoSlideView : SlideView {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * Inflates the layout and wires the listeners before any player exists, so every handler here
     * either null-checks player or uses safe calls.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        FrameLayout.inflate(context, R.layout.view_slide_video, this)
        playerView = findViewById(R.id.player_view)
        blurOverlay = findViewById(R.id.blur_overlay)
        spinner = findViewById(R.id.spinner)
        bottomGradient = findViewById(R.id.bottom_gradient)
        bottomContainer = findViewById(R.id.bottom_container)
        durationText = findViewById(R.id.duration_text)
        titleText = findViewById(R.id.title_text)
        clickableArea = findViewById(R.id.clickable_area)
        playPauseButton = findViewById(R.id.play_pause_btn)
        centerTitle = findViewById(R.id.center_title_text)
        // No parent is set yet while the constructor runs, so rootView is this view and these
        // lookups search the same inflated layout as findViewById.
        overlayView = rootView.findViewById(R.id.overlay_view)
        seekBar = rootView.findViewById(R.id.seek_bar)
        videoTimeText = rootView.findViewById(R.id.video_time_text)
        endTitleText = rootView.findViewById(R.id.end_title_text)

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is read as a percentage of the duration: on a 200000 ms video, progress
                // 25 seeks to 50000 ms. Code that sets progress itself clears needSeek first, so
                // its own updates do not seek.
                if (needSeek) {
                    val toSeek = Math.round(progress / 100.0 * (player?.duration ?: 0L))
                    player?.seekTo(toSeek)
                    slideViewerFragment?.updateLocalProjectSlideTime(currentItem?.index ?: 0, toSeek)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        // Each touch restarts the 3.5 s hide timer. Returning false leaves the drag to the SeekBar
        // itself.
        seekBar.setOnTouchListener { _, _ ->
            scheduleHideControls()

            false
        }

        // Starting playback hides the controls at once. Pausing keeps them on screen and restarts
        // the hide timer.
        playPauseButton.setOnClickListener {
            if (player != null) {
                player!!.playWhenReady = !player!!.playWhenReady
                if(player!!.playWhenReady) {
                    playPauseButton.setImageResource(R.drawable.pause_button)
                    hideVideoControls()
                } else {
                    playPauseButton.setImageResource(R.drawable.play_button)
                    scheduleHideControls()
                }
            }
        }

        clickableArea.setOnClickListener {
            if(videoControlsVisible) {
                hideVideoControls()
            } else {
                showVideoControls()
            }
        }
    }

    var currentItem: SlideShowDataModel.Slide? = null

    lateinit var playerView: PlayerView
    var player: SimpleExoPlayer? = null
    lateinit var blurOverlay: ImageView
    lateinit var spinner: View
    lateinit var bottomGradient: View
    /**
     * Set by showVideoControls and cleared by hideVideoControls and resetUI. Tap toggling,
     * checkControls and the end-zone auto-show all read it.
     */
    var videoControlsVisible = false
    lateinit var bottomContainer: View
    lateinit var durationText: TextView
    lateinit var titleText: TextView
    lateinit var clickableArea: View
    lateinit var playPauseButton: ImageView
    lateinit var centerTitle: TextView
    lateinit var overlayView: View
    /**
     * A one-shot latch so the end-zone auto-show fires once per entry into the end zone. It is
     * cleared when the position moves back out of the zone or when resetUI runs.
     */
    var wasEndControlsShowed = false
    var wasPlayingBeforePause = false
    lateinit var seekBar: SeekBar
    lateinit var videoTimeText: TextView
    lateinit var endTitleText: TextView

    /**
     * Carries only the progress-update chain, so clearing it with removeCallbacksAndMessages(null)
     * never drops a pending hide of the controls.
     */
    var playerHandler = Handler()
    var needSeek = true


    /**
     * The blur overlay and spinner stay up until the READY state fades them out. The player is
     * prepared but paused; setOnPosition is what starts playback.
     */
    fun initPlayer(url: String) {
        blurOverlay.clearAnimation()
        blurOverlay.alpha = 1f
        blurOverlay.visibility = View.VISIBLE
        spinner.visibility = View.VISIBLE

        player = SimpleExoPlayer.Builder(context).build()
        player?.setMediaItem(MediaItem.fromUri(url))
        player?.playWhenReady = false
        player?.prepare()
        playerView.player = player
    }

    fun showSeekBar() {
        if (player != null) {
            needSeek = false
            // Syncs the bar to the player before it fades in. At 30000 ms of 120000 ms the bar
            // shows 25. needSeek is off around this line so the listener does not seek back to the
            // rounded value.
            seekBar.progress = Math.round(player!!.currentPosition * 100f / player!!.duration)
            needSeek = true
        }
        seekBar.alpha = 0f
        seekBar.visibility = View.VISIBLE
        seekBar.animate()
            .alpha(1f)
            .setDuration(500)
        videoTimeText.visibility = View.VISIBLE
        videoTimeText.animate()
            .alpha(1f)
            .setDuration(500)
    }

    /**
     * Visibility becomes GONE only in the end action, so the fade finishes before the views leave
     * the layout.
     */
    fun hideSeekBar() {
        seekBar.animate()
            .alpha(0f)
            .setDuration(500)
            .withEndAction {
                seekBar.visibility = View.GONE
            }
        videoTimeText.animate()
            .alpha(0f)
            .setDuration(500)
            .withEndAction {
                videoTimeText.visibility = View.GONE
            }
    }

    /**
     * Kept apart from playerHandler so that cancelling a pending hide does not stop the progress
     * updates.
     */
    var hideControlsHandler = Handler()
    var hideControlsTask: () -> Unit = { hideVideoControls() }

    fun showVideoControls(scheduleHide: Boolean = true) {
        videoControlsVisible = true

        // Cancels any slow fade started by showTitleAndDuration. A title block that is still
        // visible is then faded out so it does not sit under the controls.
        bottomGradient.clearAnimation()
        bottomGradient.animate().cancel()
        titleText.clearAnimation()
        titleText.animate().cancel()
        durationText.clearAnimation()
        durationText.animate().cancel()

        if (bottomGradient.alpha > 0f) {
            bottomGradient.animate()
                .alpha(0f)
                .setStartDelay(0)
                .setDuration(500)
                .setInterpolator(DecelerateInterpolator())
            titleText.animate()
                .alpha(0f)
                .setStartDelay(0)
                .setDuration(500)
                .setInterpolator(DecelerateInterpolator())
            durationText.animate()
                .alpha(0f)
                .setStartDelay(0)
                .setDuration(500)
                .setInterpolator(DecelerateInterpolator())
        }

        showOverlayView()

        showSeekBar()
        slideViewerFragment?.showSkipForwardButton()
        // The skip-back button appears only when the slide is not the first one.
        if (currentItem?.isFirst == false) {
            slideViewerFragment?.showSkipBackButton()
        }
        slideViewerFragment?.showToolBarButtons()

        // The end zone is the last endZoneDuration seconds of the video. With endZoneDuration 3
        // and a 60000 ms video, a position of 57000 or more on a slide that does not auto-advance
        // shows the end title. A last slide shows the end title in its end zone as well.
        if(player!!.currentPosition + currentItem!!.endZoneDuration * 1000 >= player!!.duration
                && ((currentItem != null && !currentItem!!.autoAdvance)
                    || (currentItem != null && currentItem!!.isLast)))
        {
            showEndTitle()
        } else {
            showPlayPauseButtonAndTitle()
        }

        // updateProgressBar passes false, so controls it opens at the end zone stay up until the
        // user taps.
        if(scheduleHide) {
            scheduleHideControls()
        }
    }

    /**
     * Runs on every progress tick while controls are visible. Here both the non-auto-advance case
     * and the last-slide case need the position to be inside the end zone.
     */
    fun checkControls() {
        if(videoControlsVisible) {
            if(player!!.currentPosition + currentItem!!.endZoneDuration * 1000 >= player!!.duration
                && ((currentItem != null && !currentItem!!.autoAdvance)
                    || (currentItem != null && currentItem!!.isLast)))
            {
                showEndTitle()
            } else {
                showPlayPauseButtonAndTitle()
            }
        }
    }

    fun scheduleHideControls() {
        hideControlsHandler.removeCallbacksAndMessages(null)
        // While an end title is visible, no hide is scheduled, so the end title stays until the
        // user taps the screen.
        if (endTitleText.visibility != View.VISIBLE) {
            hideControlsHandler.postDelayed(hideControlsTask, 3500)
        }

    }

    fun hideVideoControls() {
        // Drops any pending hide first so a stale task cannot run after the controls are shown
        // again.
        hideControlsHandler.removeCallbacksAndMessages(null)

        videoControlsVisible = false

        hideOverlayView()
        hideSeekBar()
        slideViewerFragment?.hideSkipForwardButton()
        slideViewerFragment?.hideSkipBackButton()
        slideViewerFragment?.hideToolBarButtons()

        hidePlayPauseButtonAndTitle()
        hideEndTitle()
    }

    fun showEndTitle() {
        // The end title appears only when it is a non-empty string. Play/pause and the center
        // title are faded out either way.
        if(currentItem?.endTitle != null && currentItem?.endTitle != "") {
            endTitleText.text = currentItem?.endTitle
            endTitleText.visibility = View.VISIBLE
            endTitleText.animate()
                .alpha(1f)
                .setDuration(500)
                .setInterpolator(DecelerateInterpolator())
        }
        if(playPauseButton.visibility == View.VISIBLE) {
            hidePlayPauseButtonAndTitle()
        }
    }

    fun hideEndTitle() {
        endTitleText.animate()
            .alpha(0f)
            .setDuration(500)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                endTitleText.visibility = View.GONE
            }
    }

    fun hidePlayPauseButtonAndTitle() {
        playPauseButton.clearAnimation()
        playPauseButton.animate()
            .alpha(0f)
            .setDuration(500)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                playPauseButton.visibility = View.GONE
            }
        centerTitle.clearAnimation()
        centerTitle.animate()
            .alpha(0f)
            .setDuration(500)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                centerTitle.visibility = View.GONE
            }
    }

    fun showPlayPauseButtonAndTitle() {
        if(endTitleText.visibility == View.VISIBLE) {
            hideEndTitle()
        }
        playPauseButton.visibility = View.VISIBLE
        // The icon shows the action a tap would undo: pause while playing, play while paused.
        if (player!!.playWhenReady) {
            playPauseButton.setImageResource(R.drawable.pause_button)
        } else {
            playPauseButton.setImageResource(R.drawable.play_button)
        }
        playPauseButton.animate()
            .alpha(1f)
            .setDuration(500)
            .setInterpolator(DecelerateInterpolator())
        centerTitle.visibility = View.VISIBLE
        centerTitle.animate()
            .alpha(1f)
            .setDuration(500)
            .setInterpolator(DecelerateInterpolator())
    }

    /**
     * Posts to the main looper so the animators start on the UI thread. Each view gets its own
     * animator with the same end action, so the callback runs once per view in the array.
     */
    fun slowAnimateViewsToAlpha(views: Array<View>, alpha: Float, startDelay: Long, endAction: (() -> Unit)? = null) {
        uiHandler.post() {
            for (view in views) {
                view.animate()
                    .alpha(alpha)
                    .setStartDelay(startDelay)
                    .setDuration(1000)
                    .setInterpolator(DecelerateInterpolator())
                    .withEndAction(endAction)
            }
        }
    }

    /**
     * One shared Runnable instance. removeCallbacksAndMessages(null) clears it, and postDelayed
     * re-arms it.
     */
    private val updateProgressAction = Runnable { updateProgressBar() }

    internal fun updateProgressBar() {
        // Clamped to the duration so the saved position and the percentage never pass the end.
        val position: Long = if (player == null) 0 else if(player!!.duration > 0 && player!!.currentPosition > player!!.duration) player!!.duration else player!!.currentPosition

        // Drops the pending tick so extra calls from the listener do not start a second update
        // chain.
        playerHandler.removeCallbacksAndMessages(null)
        // A zero position is not saved, so a freshly prepared player sitting at 0 does not
        // overwrite the stored resume point.
        if(position != 0L && currentItem != null) {
            currentItem!!.lastPlayerPosition = position
        }
        needSeek = false
        seekBar.progress = (100 * position / player!!.duration.toDouble()).roundToInt()
        needSeek = true
        slideViewerFragment?.updateLocalProjectSlideTime(currentItem?.index ?: 0, position)

        val duration = if (player == null) 0L else player!!.duration
        val durationInSeconds = duration / 1000
        val durationInHours = durationInSeconds / 3600
        // Hours are added only when present. 3725000 ms gives 3725 s, hour 1 and "02:05", so the
        // text is "1:02:05".
        var totalDurationText = String.format("%02d:%02d", durationInSeconds % 3600 / 60, durationInSeconds % 60)
        if (durationInHours > 0) {
            totalDurationText = "$durationInHours:$totalDurationText"
        }
        val positionInSeconds = position / 1000
        val positionInHours = positionInSeconds / 3600
        var currentDurationText = String.format("%02d:%02d", positionInSeconds % 3600 / 60, positionInSeconds % 60)
        if (positionInHours > 0) {
            currentDurationText = "$positionInHours:$currentDurationText"
        }


        if((player?.duration ?: 0L) > 0) {
            videoTimeText.text = "$currentDurationText / $totalDurationText"
        } else {
            videoTimeText.text = "00:00 / 00:00"
        }

        checkControls()
        // When a slide that does not auto-advance, or the last slide, enters its end zone with
        // controls hidden, the controls open once and stay up. The latch is set even when there is
        // no end title, so an empty title does not trigger a retry on every tick.
        if((currentItem != null && !currentItem!!.autoAdvance)
            || (currentItem != null && currentItem!!.isLast)) {
            if (player!!.duration > 0) {
                if (player!!.currentPosition + currentItem!!.endZoneDuration * 1000 >= player!!.duration) {
                    if (!wasEndControlsShowed && !videoControlsVisible) {
                        wasEndControlsShowed = true
                        if (currentItem?.endTitle != null && currentItem?.endTitle != "") {
                            showVideoControls(false)
                        }
                    }
                } else {
                    wasEndControlsShowed = false
                }
            }
        }

        // The chain continues while the player is buffering, ready or paused. It stops on IDLE or
        // ENDED, and the next state change starts it again through the listener.
        val playbackState = player?.playbackState ?: Player.STATE_IDLE
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            var delayMs: Long

            // While playing, refresh right after the next whole second of playback
            if (player!!.playWhenReady && playbackState == Player.STATE_READY) {
                delayMs = 1000 - position % 1000

                // A tick less than 200 ms away is pushed one second later. Position 12350 waits
                // 650 ms, while 12900 would wait 100 ms and so waits 1100 ms.
                if (delayMs < 200)
                {
                    delayMs += 1000
                }
            } else {
                delayMs = 1000
            }
            playerHandler.postDelayed(updateProgressAction, delayMs)
        }
    }

    /**
     * Stores the slide and builds a fresh player for its url.
     */
    override fun bind(item: SlideShowDataModel.Slide) {
        currentItem = item
        initPlayer(item.url)
    }

    /**
     * Builds a player only if none exists, for example after detached released it. Then it
     * registers the listener, which drives all later progress updates.
     */
    override fun attached(item: SlideShowDataModel.Slide) {
        slideViewerFragment?.hideToolBarButtons()
        slideViewerFragment?.hideSkipBackButton(true)
        slideViewerFragment?.hideSkipForwardButton(true)
        hideEndTitle()
        hidePlayPauseButtonAndTitle()
        hideOverlayView()

        if (player == null) {
            initPlayer(item.url)
        }
        player?.addListener(playerListener)

        titleText.text = item.title
        val totalDuration = item.duration
        // item.duration is counted in seconds here, unlike the millisecond player duration, so 125
        // becomes "02:05".
        var durationText = String.format("%02d:%02d", totalDuration % 3600 / 60, totalDuration % 60)
        if (totalDuration / 3600 > 0) {
            durationText = "${item.duration / 3600}:$durationText"
        }
        this.durationText.text = durationText
        centerTitle.text = item.title

        resetUI()
    }

    /**
     * Returns the latches and the title and seek views to their hidden starting state. The overlay
     * and end title are faded out separately by attached.
     */
    fun resetUI() {
        videoControlsVisible = false
        wasEndControlsShowed = false

        bottomGradient.alpha = 0f
        titleText.alpha = 0f
        durationText.alpha = 0f
        videoTimeText.visibility = View.GONE
        videoTimeText.alpha = 0f
        seekBar.alpha = 0f
        seekBar.visibility = View.GONE
    }

    /**
     * The player is nulled after release so the next attached rebuilds it. Both handlers are
     * cleared so no pending task touches views or a released player.
     */
    override fun detached() {
        player?.removeListener(playerListener)
        player?.release()
        player = null
        playerHandler.removeCallbacksAndMessages(null)
        hideControlsHandler.removeCallbacksAndMessages(null)
        bottomGradient.clearAnimation()
        titleText.clearAnimation()
        durationText.clearAnimation()
    }

    val playerListener: Player.Listener = object : Player.Listener {
        // Every state change restarts the progress chain. READY removes the loading visuals. ENDED
        // moves to the next slide only on auto-advancing slides that are not the last one.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            updateProgressBar()
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    spinner.visibility = View.VISIBLE
                }
                Player.STATE_READY -> {
                    spinner.visibility = View.GONE
                    blurOverlay.animate().alpha(0f)
                            .setDuration(500)
                            .setInterpolator(DecelerateInterpolator())
                            .withEndAction{
                                blurOverlay.visibility = View.GONE
                            }
                }
                Player.STATE_ENDED -> {
                    if((currentItem != null && currentItem!!.autoAdvance)
                        && (currentItem != null && !currentItem!!.isLast)) {
                        slideViewerFragment?.swipeToNextSlide()
                    }
                }
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // Compares aspect ratios to find where the video ends on screen. With a 1080x2340
            // window and a 1920x1080 video, 0.5625 < 2.167, so the height is 607.5 and the bottom
            // margin is (2340 − 607.5) / 2, rounded to 866. Taller videos get a left margin
            // instead.
            if ((videoSize.height.toFloat() / videoSize.width) < ((Utils.windowHeight).toFloat() / Utils.windowWidth))
            {
                val resultHeight = (Utils.windowWidth * videoSize.height).toFloat() / videoSize.width
                val resultBottomMargin = (Utils.windowHeight - resultHeight) / 2
                (bottomContainer.layoutParams as ViewGroup.MarginLayoutParams?)?.bottomMargin = resultBottomMargin.roundToInt()
            } else {
                val resultWidth = (Utils.windowHeight * videoSize.width).toFloat() / videoSize.height
                val resultLeftMargin = (Utils.windowWidth - resultWidth) / 2
                (bottomContainer.layoutParams as ViewGroup.MarginLayoutParams?)?.leftMargin = resultLeftMargin.roundToInt()
            }
            super.onVideoSizeChanged(videoSize)
        }
    }

    /**
     * Leaving the window releases the player just as an explicit detach would.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        detached()
    }

    override fun setOnPosition() {
        if(currentItem != null && player != null) {
            Log.v("video_slide_bug",
                "lastPlayerPosition: ${currentItem!!.lastPlayerPosition}, duration: ${player!!.duration}")
            // A saved position at or past a known duration restarts the video from 0 rather than
            // resuming at the end.
            if (currentItem!!.lastPlayerPosition >= player!!.duration && player!!.duration > 0){
                currentItem?.lastPlayerPosition = 0
            }
            player?.seekTo(currentItem?.lastPlayerPosition ?: 0)
            // The title and duration intro appears only when playback starts from the beginning.
            // Playback starts even when there is no slide.
            if(currentItem!!.lastPlayerPosition == 0L) {
                showTitleAndDuration()
            }
        }
        player?.playWhenReady = true
    }

    fun showTitleAndDuration() {
        // Skipped only when both the title and the duration are empty. The gradient rises to 0.3
        // after 1 s, then a 4 s delayed fade clears the gradient, title and duration together.
        if (currentItem?.title == "" && currentItem?.duration == 0) {
            return
        }
        slowAnimateViewsToAlpha(arrayOf(bottomGradient), 0.3f, 1000) {
            slowAnimateViewsToAlpha(arrayOf(bottomGradient, titleText, durationText), 0f, 4000)
        }
        if (currentItem?.title != "") {
            slowAnimateViewsToAlpha(arrayOf(titleText), 1f, 1000)
        }
        if (currentItem?.duration != 0) {
            slowAnimateViewsToAlpha(arrayOf(durationText), 1f, 1000)
        }
    }

    fun showOverlayView () {
        overlayView.visibility = View.VISIBLE
        overlayView.animate().alpha(0.65f)
            .setDuration(500)
            .setInterpolator(DecelerateInterpolator())
    }

    fun hideOverlayView () {
        overlayView.animate().alpha(0f)
            .setDuration(500)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction{
                overlayView.visibility = View.GONE
            }
    }

    /**
     * Remembers whether the video was playing so that onResume restores that state instead of
     * always playing.
     */
    override fun onPause() {
        wasPlayingBeforePause = player?.playWhenReady ?: false
        player?.playWhenReady = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player?.playWhenReady = wasPlayingBeforePause
    }

    class ViewHolder(view: SlideView) : SlideView.SlideViewHolder(view)

    override fun swipeForwardRequested() {
        slideViewerFragment?.swipeToNextSlide()
    }

    val weakThis = WeakReference(this)
    /**
     * Bound to the main looper whatever thread builds the view, so slowAnimateViewsToAlpha always
     * animates on the UI thread.
     */
    var uiHandler = Handler(Looper.getMainLooper())
}
