/*
 * Plays one video full screen from a URL passed in the intent. It supports tap-to-pause with a
 * seek bar and play button, an optional buy button that opens a web page, and a replay-or-leave
 * choice when the video ends. onCreate reads the intent extras, builds the player through
 * initPlayer and wires the listeners, after which playerListener drives the loading spinner and
 * the end state. isSeekListenerEnabled is shared by showProgress and the seek bar listener so that
 * setting progress from code does not trigger a seek. onPause and onResume carry the play state
 * across backgrounding, and onDestroy releases the player.
 */
package com.solroro.canvas.View.Activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.View.CommonView.WindowWithSpinner
import com.solroro.canvas.View.Layout.PlayButtonView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

class VideoPlayerActivity : BaseActivity() {
    /**
     * Intent extra keys read in onCreate.
     */
    companion object {
        val INTRO_VIDEO_URL = "INTRO_VIDEO_URL"
        val LAUNCHED_FROM_EXPERIENCE = "LAUNCHED_FROM_EXPERIENCE"
        val ORIENTATION = "ORIENTATION"
        val BUY_NOW_URL = "BUY_NOW_URL"
        val PRODUCT_SKU = "PRODUCT_SKU"
    }

    lateinit var playerView: PlayerView
    lateinit var seekBar: SeekBar
    lateinit var playBtn: PlayButtonView
    lateinit var closeBtn : View
    lateinit var rootLt : RelativeLayout
    lateinit var fadeBg : View
    lateinit var btnReplay : View
    lateinit var btnBuy : View
    lateinit var btnBuyText : TextView
    var windowWithSpinner : WindowWithSpinner? = null

    var launchedFromExperience : Boolean = false
    var url: String = ""
    var buyNowUrl : String? = null

    var player : ExoPlayer? = null
    /**
     * Written in onPause and read in onResume.
     */
    var wasPlaying : Boolean = false

    /**
     * False only while showProgress writes seekBar.progress, so that write does not seek the
     * player.
     */
    var isSeekListenerEnabled = true
    var productSku : String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        //바인딩
        playerView = findViewById(R.id.player_view)
        seekBar = findViewById(R.id.seek_bar)
        playBtn = findViewById(R.id.btn_play)
        closeBtn = findViewById(R.id.btn_close)
        rootLt = findViewById(R.id.root_lt)
        fadeBg = findViewById(R.id.bg_fade)
        btnReplay = findViewById(R.id.btn_replay)
        btnBuy = findViewById(R.id.btn_buy)
        btnBuyText = findViewById(R.id.btn_buy_text)

        btnBuyText.text = "BuyNow".localized()
        buyNowUrl = intent.getStringExtra(BUY_NOW_URL)

        // The same null-or-empty test in initPlayer turns on looping, so the buy button and
        // looping playback always go together.
        if(buyNowUrl == null || buyNowUrl == "") {
            btnBuy.visibility = View.GONE
        }

        productSku = intent.getStringExtra(PRODUCT_SKU)

        btnBuy.setOnClickListener {
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.buyABoxTap,
                hashMapOf(Pair(AnalyticsTypes.Parameter.screen, "connect-my-box"),
                        Pair(AnalyticsTypes.Parameter.sku, productSku ?: "")
                ))
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("url", buyNowUrl)
            startActivity(intent)
        }

        btnReplay.visibility = View.GONE
        btnReplay.setOnClickListener {
            player?.seekTo(0)
            player?.play()
            hideProgress()
            btnReplay.clearAnimation()
            btnReplay.animate().alpha(0f).setDuration(200).withEndAction {
                btnReplay.visibility = View.GONE
            }
        }

        // Decides at STATE_ENDED whether to show the replay button or leave the screen.
        launchedFromExperience = intent.getBooleanExtra(LAUNCHED_FROM_EXPERIENCE, false)
        if(intent.hasExtra(ORIENTATION)) {
            // The fallback value is never used because the extra is checked for first.
            requestedOrientation = intent.getIntExtra(ORIENTATION, -100)
        }
        if(intent.hasExtra(INTRO_VIDEO_URL)) {
            // Without the extra, url stays an empty string and the player is still built with it.
            url = intent.getStringExtra(INTRO_VIDEO_URL) ?: ""
        }

        // Must run after buyNowUrl is read, because initPlayer checks it to choose the repeat
        // mode.
        initPlayer(url)

        closeBtn.alpha = 0f
        closeBtn.animate()
            .setDuration(500)
            .setStartDelay(200)
            .alpha(1f)
            .setInterpolator(AccelerateDecelerateInterpolator())
        closeBtn.setOnClickListener {
            onBackPressed()
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is a percentage of the duration: progress 25 on an 80000 ms video seeks
                // to 25 * 80000 / 100 = 20000 ms. With no player, the duration falls back to 0.
                if(isSeekListenerEnabled) {
                    val duration = player?.duration ?: 0L
                    player?.seekTo(progress * duration / 100)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

        })

        rootLt.setOnClickListener {
            // A tap on the root toggles playback: pausing shows the seek bar and play button, and
            // resuming hides them.
            if(player!!.playWhenReady) {
                player?.pause()
                showProgress()
            } else {
                player?.play()
                hideProgress()
            }
        }
        // The spinner is shown now and hidden when the player first reports STATE_READY.
        windowWithSpinner = WindowWithSpinner(this)
        windowWithSpinner?.addSpinner(rootLt)
        showLoading()
    }

    fun showProgress() {
        isSeekListenerEnabled = false
        // Position is turned into a percentage, for example 20000 ms of 80000 ms gives 25. The
        // listener is disabled around this write so it does not seek.
        seekBar.progress = Math.round(((player!!.currentPosition * 100f) / player!!.duration))
        isSeekListenerEnabled = true
        seekBar.alpha = 0f
        seekBar.visibility = View.VISIBLE
        seekBar.animate().alpha(1f).setDuration(300)
        playBtn.show()
    }

    fun hideProgress() {
        // The seek bar fades out and becomes GONE only when the animation ends.
        seekBar.animate().alpha(0f).setDuration(300).withEndAction{
            seekBar.visibility = View.GONE
        }
        playBtn.hide()
    }

    val playerListener = object : Player.Listener{
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // READY hides the spinner and BUFFERING shows it. ENDED shows a fading-in replay
            // button or closes the screen.
            when(playbackState) {
                Player.STATE_READY -> {
                    hideLoading()
                }
                Player.STATE_BUFFERING -> {
                    showLoading()
                }
                Player.STATE_ENDED -> {
                    if(launchedFromExperience) {
                        btnReplay.clearAnimation()
                        btnReplay.visibility = View.VISIBLE
                        btnReplay.alpha = 0f
                        btnReplay.animate().alpha(1f).setDuration(200)
                    } else {
                        onBackPressed()
                    }
                }
            }
        }
    }

    fun showLoading() {
        windowWithSpinner?.showLoading()
    }

    fun hideLoading() {
        windowWithSpinner?.hideLoading()
    }

    /**
     * Creates a new player on each call. The listener is added before prepare so that the state
     * changes from preparing reach playerListener.
     */
    fun initPlayer(url: String) {
        player = SimpleExoPlayer.Builder(this).build()
        if(buyNowUrl != null && buyNowUrl != "") {
            player?.repeatMode = Player.REPEAT_MODE_ONE
        }
        player?.addListener(playerListener)
        player?.setMediaItem(MediaItem.fromUri(url))
        player?.prepare()
        player?.play()
        playerView.player = player
    }

    /**
     * Detaches the listener and pauses without releasing the player.
     */
    fun stopPlayer() {
        player?.removeListener(playerListener)
        player?.pause()
    }

    override fun onPause() {
        // Saves playWhenReady before pausing, so onResume restarts only a video that was playing.
        wasPlaying = player?.playWhenReady ?: false
        player?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if(wasPlaying) {
            player?.play()
        }
    }

    override fun onDestroy() {
        // Frees the player before the activity is torn down.
        player?.release()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // No enter animation is used, and the screen slides out to the right when it closes.
        overridePendingTransition(0, R.anim.slide_out_right)
    }
}
