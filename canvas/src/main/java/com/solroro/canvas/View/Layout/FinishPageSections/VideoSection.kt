/*
 * Plays a local video file in a loop and sends taps on polaroidImage or on the save/share button
 * to a single callback. The three-argument constructor stores the path and callback and then
 * builds the player. The other constructors only inflate the layout and wire listeners, so they
 * have no player and taps do nothing. initPlayer creates the ExoPlayer, loads the file, starts
 * looping playback and attaches it to playerView.
 */
package com.solroro.canvas.View.Layout.FinishPageSections

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.solroro.canvas.R
import com.solroro.canvas.Utils.Extensions.localized
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView

import java.io.File

class VideoSection(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : FrameLayout(context, attrs, defStyleAttr) {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)
    /**
     * Runs after init has wired the listeners. This still works because the listeners read
     * mButtonCallback at tap time, not when they are set.
     */
    constructor(context: Context, videoUrl: String, buttonCallback: () -> Unit) : this(context) {
        mVideoUrl = videoUrl
        mButtonCallback = buttonCallback

        initPlayer(videoUrl)
    }

    // members
    private var mVideoUrl: String = ""
    /**
     * Null until the three-argument constructor assigns it, and the ?. invoke makes earlier taps
     * do nothing.
     */
    private var mButtonCallback : (() -> Unit)? = null

    //players
    private var player : ExoPlayer? = null

    // views
    private lateinit var playerView : PlayerView
    private lateinit var polaroidImage : ImageView
    private lateinit var btnSaveShare : View
    private lateinit var btnSaveShareText : TextView


    init {
        inflate(context, R.layout.view_video_section, this)
        clipChildren = false
        clipToPadding = false

        playerView = findViewById(R.id.player_view)
        polaroidImage = findViewById(R.id.polaroid_image)
        btnSaveShare = findViewById(R.id.btn_save_share)
        btnSaveShareText = findViewById(R.id.btn_save_share_text)

        btnSaveShareText.text = "FinalVideoButton".localized()

        polaroidImage.setOnClickListener {
            mButtonCallback?.invoke()
        }
        btnSaveShare.setOnClickListener {
            mButtonCallback?.invoke()
        }
    }


    //Functions
    fun initPlayer(url: String) {
        val trackSelector = DefaultTrackSelector(context).apply {
            parameters = (buildUponParameters().setMaxVideoSize(1280, 720).build())
        }
        player = SimpleExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .build()

        val mediaItem: MediaItem = MediaItem.fromUri(Uri.fromFile(File(url)))

        player?.setMediaItem(mediaItem)
        player?.prepare()
        // REPEAT_MODE_ONE replays this single item endlessly after prepare and before play.
        player?.repeatMode = Player.REPEAT_MODE_ONE
        player?.play()

        playerView.player = player
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (player == null && mVideoUrl.isNotEmpty()) {
            initPlayer(mVideoUrl)
        }
    }

    override fun onDetachedFromWindow() {
        playerView.player = null
        player?.release()
        player = null
        super.onDetachedFromWindow()
    }
}
