/*
 * Shows a row of slides (images, videos, AR and a color picker), sizing each cell from the
 * container height and the slide's aspect ratio and centering the first and last cells with
 * margins. Video slides share a fixed pool of three ExoPlayers. Attaching a holder claims a free
 * slot through prepareVideo and stores it in Slide.playerIndex, and detaching or replacing blend
 * slides gives the slot back by removing its listener and marking it free. Binding queues each
 * video, and the next slide's video, for background download. The host plays, pauses and seeks
 * through activePlayer and must call releaseAdapter at the end.
 */
package com.solroro.canvas.Adapter

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.solroro.canvas.SolroroApp
import com.solroro.canvas.Model.DataModels.ColorPaletteDataModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.CustomListener.OnSwipeTouchListener
import com.solroro.canvas.Utils.Networking.NetworkManager
import com.solroro.canvas.Utils.Networking.VideoDownloadService
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Layout.ColorPickerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import java.io.IOException
import kotlin.math.roundToLong

/**
 * The height argument is the cell height used when not full screen, and the activity serves as the
 * context for inflation, players, downloads and touch listeners.
 */
class SlideAdapter (var activity: AppCompatActivity, var height: Int): RecyclerView.Adapter<SlideAdapter.ViewHolder>() {


    /**
     * These callbacks and the palette are only handed to the color picker when its holder
     * attaches, so later changes reach it only on the next attach.
     */
    var blendClicked: ((colorIndex: String,isAutoClick: Boolean) -> Unit)? = null
    var actionButtonClicked: (() ->Unit)? = null
    /**
     * Fired on every STATE_READY from any pooled player, not only the active one.
     */
    var videoReadyCallback: (() ->Unit)? = null
    var videoEndCallback: (() ->Unit)? = null
    var arClickCallback: (() ->Unit)? = null
    /**
     * Receives the slide position and the playback percent, or -1 when nothing is playing.
     */
    var videoClickCallback: ((position:Int,videoWatchingTime:Int) ->Unit)? = null
    /**
     * A single picker instance, created on first use and moved between holders.
     */
    var colorPickerView: ColorPickerView? = null
    var palette: ColorPaletteDataModel? = null

    /**
     * Mutated by addItems and insertBlendItems; the adapter reads it by position everywhere.
     */
    private var items: ArrayList<Slide> = ArrayList()
    /**
     * Images are decoded no larger than a quarter of the screen width on each side.
     */
    var options = ResizeOptions(Utils.windowWidth/4,Utils.windowWidth/4)
    /**
     * Gap between neighbouring cells, 2.5% of the window width, possibly lowered in init.
     */
    var defaultMargin = Math.round(Utils.windowWidth * 0.025f)

    /**
     * Read only in onBindViewHolder, so switching it takes effect on rebind.
     */
    var isFullScreen = false
    /**
     * Set by tryPlayVideoAtPosition; pauseCurrentPlayer uses the index to save the stop position
     * on that slide.
     */
    var activePlayerItemIndex: Int = 0
    var activePlayer: ExoPlayer? = null

    //Player reuse variable
    val screenAspectRatio = Utils.windowWidth.toFloat() / Utils.windowHeight
    /**
     * Width of a cell whose aspect matches the screen, e.g. window 1080x2160 and height 1000 give
     * 0.5 and 500.
     */
    val maxSlideWidth = Math.round(height * screenAspectRatio)
    /**
     * players, playerFree and listeners are parallel lists indexed by pool slot and must stay the
     * same length and order.
     */
    var players = ArrayList<ExoPlayer>()
    var playerFree = ArrayList<Boolean>()
    var listeners = ArrayList<SlidePlayerListener?>()
    /**
     * Set by onPause so onResume restarts only a player that was playing.
     */
    var wasPlaying = false




    init {
        // Keeps the gap no larger than the side space around the widest centered cell, e.g. window
        // 1080 and maxSlideWidth 1060 give a gap of 10 instead of 27.
        if(defaultMargin > (Utils.windowWidth - maxSlideWidth)/2) {
            defaultMargin = (Utils.windowWidth - maxSlideWidth)/2
        }

        // A selector capped at 1280x720 is passed to each player's EventLogger for logging.
        val trackSelector = DefaultTrackSelector(activity)
        val trackParameters = trackSelector.buildUponParameters().setMaxVideoSize(1280, 720).build()
        trackSelector.parameters = (trackParameters);

        // The pool holds exactly three players, and prepareVideo gives up when all are claimed.
        for(i in 0..2) {
            val player: ExoPlayer = SimpleExoPlayer.Builder(activity).build()
            players.add(player)
            player.addAnalyticsListener(EventLogger(trackSelector))
            playerFree.add(true)
            listeners.add(null)
        }
    }

    /**
     * Forwarded to the color picker on attach.
     */
    var extraInstructionsKey: String = ""

    /**
     * Appends without any notify call, so the caller must refresh the view or add items before the
     * list is shown.
     */
    fun addItems(items:ArrayList<Slide>) {
        this.items.addAll(items)
    }

    /**
     * Marks the incoming slides as blend slides, drops every existing blend slide and then inserts
     * the new ones. Position indexes the list after removal, e.g. [A,B1,B2,C] with [X] at 1
     * removes range (1,2) and yields [A,X,C]. The removal is reported as one range from the first
     * blend slide, so that matches the list only when blend slides are contiguous.
     */
    fun insertBlendItems(items: ArrayList<Slide>, position: Int) {
        run {
            items.forEach {
                it.isBlendSlide = true
            }
            var removeIndex = -1
            val list = ArrayList<Slide>()
            this.items.forEachIndexed { index, slide ->
                if (slide.isBlendSlide) {
                    list.add(slide)
                    // A removed slide still holding a pool slot gives it back so prepareVideo can
                    // reuse it.
                    if(slide.playerIndex != -1) {
                        players[slide.playerIndex]?.let {
                            it.removeListener(listeners[slide.playerIndex]!!)
                        }
                        listeners[slide.playerIndex] = null
                        playerFree[slide.playerIndex] = true
                        slide.playerIndex = -1
                    }
                    if (removeIndex == -1)
                        removeIndex = index
                }
            }

            if (removeIndex != -1) {
                this.items.removeAll(list)
                notifyItemRangeRemoved(removeIndex, list.size)
            }

            this.items.addAll(position, items)
            notifyItemRangeInserted(position, items.size)
        }
    }

    /**
     * The loading spinner is a square 25.9% of the window height, plays an animated asset and
     * starts hidden until a video slide attaches.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_slide,parent,false)
        val viewHolder = ViewHolder(view)
        viewHolder.spinnerView.layoutParams.width = Math.round(Utils.windowHeight * 0.259f)
        viewHolder.spinnerView.layoutParams.height = Math.round(Utils.windowHeight * 0.259f)
        val uri: Uri = Uri.parse("asset:///spinner.webp")
        val controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .build()
        viewHolder.spinnerView.controller = controller
        viewHolder.spinnerView.visibility = View.GONE
        return viewHolder
    }


    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        Log.v("SLIDE_VIEWVER_ADAPTER","Position "+ position)


        // Holders are recycled, so every visual property below is reset on each bind.
        holder.rootLt.tag = position

            val item = getItemAtIndex(position)

            if(item == null)
            return

        // Unviewed slides stay dimmed until markItemViewed is called and the cell is rebound.
        if(!item.isViewed) {
            holder.rootLt.alpha = Slide.INIT_SLIDE_ALPHA
        } else {
            holder.rootLt.alpha = 1f
        }



        var containerHeight = height
        if(isFullScreen){
            containerHeight = Utils.windowHeight
        }

        // E.g. height 1000 and aspect 0.5625 give 563. In full screen the width is always the
        // window width, whatever the aspect.
        var exactWidth = Math.round(containerHeight * item.aspectRatio.toFloat())

        if(isFullScreen) {
            exactWidth = Utils.windowWidth
        }

        Log.v("temp_width", exactWidth.toString())
        item.tempWidth = exactWidth

        // The first cell's start margin centers it, e.g. (1080 - 563) / 2 = 258. The last cell, if
        // not also the first, gets the same end margin so it can be centered at the end of the
        // scroll; a single slide keeps the default end margin.
        if(!isFullScreen) {
            //margin setup
            if(position == 0) {
                (holder.rootLt.layoutParams as MarginLayoutParams).marginStart = (Utils.windowWidth - exactWidth)/2
            } else {
                (holder.rootLt.layoutParams as MarginLayoutParams).marginStart = defaultMargin
            }

            if (position == itemCount - 1 && position != 0) {
                (holder.rootLt.layoutParams as MarginLayoutParams).marginEnd = (Utils.windowWidth - exactWidth)/2
            } else {
                (holder.rootLt.layoutParams as MarginLayoutParams).marginEnd = defaultMargin
            }
        }



         holder.content.layoutParams.height = containerHeight
        holder.content.layoutParams.width = exactWidth


            // Clears the previous content of a recycled holder so an old image or player never
            // shows under the new slide.
            holder.imageView.setActualImageResource(R.drawable.empty_drawable)
        holder.playerView.visibility = View.GONE
        holder.spinnerView.visibility = View.GONE

        // Video types only queue a download here; the player is attached in
        // onViewAttachedToWindow. AR, ColorPicker and unknown types load no media.
        when(item.type) {
            "Image"   -> {
                loadImage(item.url, holder.imageView)
            }

            "PromotionEmailImage"   -> {
                loadImage(item.url, holder.imageView)
            }

            "Video" -> {
                downLoadVideo(item.url)
            }

            "PromotionEmailVideo" -> {
                downLoadVideo(item.url)
            }

            "AR" -> {}

            else -> {
            }
        }


        // Start downloading the next video slide ahead of time
        if(position + 1 <itemCount) {
            val nextItem = items[position+1]
            if(nextItem.type == "Video" || nextItem.type == "PromotionEmailVideo") {
                downLoadVideo(items[position+1].url)
            }
        }


    }

    /**
     * The resize options decode the image scaled down rather than at full size.
     */
    fun loadImage(url: String, imageView: SimpleDraweeView) {
        imageView.setImageRequest(
                ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(url))
                        .setResizeOptions(options)
                        .build()
        )
    }


    /**
     * Claims the lowest-index free pool slot and stores it in the slide. It then attaches a
     * listener bound to this holder, prepares the media paused and binds it to the view. When all
     * three slots are busy it logs and returns, so the spinner shown on attach stays visible and
     * the slide gets no player.
     */
    fun prepareVideo(item: Slide, holder: ViewHolder) {
        var freePlayerId = -1

        // Once a free slot is found, later iterations return early so the first free index wins.
        playerFree.forEachIndexed { index, isFree ->
            if(freePlayerId != -1)
                return@forEachIndexed
            if(isFree)
                freePlayerId = index
        }

        if (freePlayerId == -1) {
            Log.e("playback", "FREE PLAYER NOT FOUND!")
            return
        }

        playerFree[freePlayerId] = false

        val player = players[freePlayerId]
        item.playerIndex = freePlayerId
        val playerView = holder.playerView
        Log.v("downloading", "PREPARING: READY")

        listeners[freePlayerId] = SlidePlayerListener(holder)

        player?.let {
            val listener = listeners[freePlayerId]
            it.addListener(listener!!)
        }

        player?.setMediaItem(MediaItem.fromUri(item.url))
        player?.prepare()
        player?.pause()
        playerView.player = player
    }


    /**
     * Does nothing when NetworkManager already knows a request for this URI or reports it started.
     * Otherwise it prepares a DownloadHelper asynchronously, and on success registers the request
     * and hands it to VideoDownloadService without forcing the service to the foreground.
     */
    fun downLoadVideo(url: String) {

        val mediaItemUri = Uri.parse(url)

        if ((NetworkManager.getDownloadRequest(mediaItemUri) != null) || NetworkManager.isDownloadStarted(mediaItemUri)) {
            Log.v("downloading", "url: exist!! $url")
        } else {
            Log.v("downloading", "url: downloading $url")
            val downloadHelper = getDownloadHelper(
                mediaItemUri,
                mimeType = mediaItemUri.lastPathSegment.orEmpty()
            )
            downloadHelper.prepare(object : DownloadHelper.Callback {
                override fun onPrepared(helper: DownloadHelper) {
                    // The callback arrives later, so it skips queueing when the activity is
                    // already finishing.
                    if (activity.isFinishing) {
                        // The activity is no longer running.
                        downloadHelper.release()
                        return
                    }

                    val downloadRequest = downloadHelper.getDownloadRequest(Util.getUtf8Bytes("asdsa"))
                    downloadHelper.release()
                    NetworkManager.addDownloadRequest(mediaItemUri, downloadRequest)
                    DownloadService.sendAddDownload(
                        activity,
                        VideoDownloadService::class.java,
                        downloadRequest,
                        false
                    )
                }
                // Preparation errors are only printed and nothing is registered for the URI here.
                override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                    helper.release()
                    e.printStackTrace()
                }
            })
        }
    }

    /**
     * Requires the application object to be SolroroApp, whose HTTP data source factory is used to
     * fetch the media for preparation.
     */
    private fun getDownloadHelper(uri: Uri, mimeType: String): DownloadHelper {
        val renderersFactory =
            DefaultRenderersFactory(activity)
        return DownloadHelper.forMediaItem(
            activity,
            MediaItem.fromUri(uri),
            renderersFactory,
            (activity.applicationContext as SolroroApp).buildHttpDataSourceFactory()
        )
    }


    /**
     * Clears touch handlers and unbinds the player so a recycled view keeps no old behavior. Then
     * it frees the pool slot of the slide at adapterPosition - 1, the same offset attach uses.
     */
    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        Log.v("loading_video", "DETACH CALLED!!!")


        holder.rootLt.setOnTouchListener(null)
        holder.playerView.setOnTouchListener(null)
        holder.playerView.player = null
        // The shared color picker must leave this container before another holder's container can
        // add it, since a view can have only one parent.
        holder.colorPickerContainer.removeAllViews()
        holder.colorPickerContainer.visibility = View.GONE


        val prevItem = getItemAtIndex(holder.adapterPosition-1)

        if(prevItem != null && prevItem.playerIndex != -1) {
            players[prevItem.playerIndex]?.let {
                it.removeListener(listeners[prevItem.playerIndex]!!)
            }
            listeners[prevItem.playerIndex] = null
            playerFree[prevItem.playerIndex] = true
            prevItem.playerIndex = -1
        }

        super.onViewDetachedFromWindow(holder)
    }


    override fun onViewAttachedToWindow(holder: ViewHolder) {
        Log.v("loading_video", "ATTACH CALLED!!!")

        // The same offset index picks the slide here and is reported to videoClickCallback.
        val position = holder.adapterPosition - 1

        holder.placeHolder.alpha = 1f
        val item = getItemAtIndex(position)
        item?.let {
            when(it.type) {
                "AR" -> {
                    holder.rootLt.setOnTouchListener(object : OnSwipeTouchListener(activity) {
                        override fun onClick() {
                            arClickCallback?.invoke()
                        }
                    })
                }


                "Video", "PromotionEmailVideo" -> {
                    // The player stays invisible behind the spinner until its listener sees
                    // STATE_READY.
                    holder.playerView.visibility = View.INVISIBLE
                    holder.spinnerView.visibility = View.VISIBLE

                    holder.playerView.setOnTouchListener(object : OnSwipeTouchListener(activity) {
                        override fun onClick() {
                            // Progress is a percent of duration, e.g. 15000 of 60000 ms gives 25.
                            // When nothing is playing it reports -1.
                            if (activePlayer !== null && activePlayer!!.playWhenReady) {
                                (videoClickCallback)?.invoke(
                                    position,
                                    ((((activePlayer?.currentPosition ?: 0) * 100) / (activePlayer?.duration
                                        ?: 1)).toInt())
                                )
                            } else {
                                (videoClickCallback)?.invoke(position, -1)
                            }
                        }
                    })
                    prepareVideo(it, holder)
                }


                "PromotionEmailImage" -> {}
                "Image" -> {
                    //Image Touch disabled
                    holder.imageView.setOnTouchListener(null)
                }

                "ColorPicker" -> {
                    // Created once, then rewired with the current callbacks and palette on every
                    // attach.
                    if(colorPickerView == null) {
                        colorPickerView = ColorPickerView(activity)
                    }

                    colorPickerView?.actionButtonClicked = actionButtonClicked
                    colorPickerView?.extraInstructionsKey = extraInstructionsKey
                    colorPickerView?.setPalette(palette)
                    colorPickerView?.blendClicked = blendClicked

                    holder.colorPickerContainer.addView(colorPickerView)
                    holder.colorPickerContainer.visibility = View.VISIBLE
                }

            }
        }
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Acts only on a slide that holds a pool slot. It restarts from zero, loops when the slide
     * asks for it and records the player as active. It does not pause the previously active
     * player.
     */
    fun tryPlayVideoAtPosition(position: Int) {
        val item = getItemAtIndex(position)
        if(item != null && item.playerIndex != -1 &&
            (item.type == "PromotionEmailImage" || item.type == "PromotionEmailVideo" || item.type == "Video")) {
            if(players[item.playerIndex] != null) {
                players[item.playerIndex]!!.let { player->
                    player.seekTo(0)
                    player.play()
                    if (item.loop) {
                        player.repeatMode = Player.REPEAT_MODE_ALL
                    } else {
                        player.repeatMode = Player.REPEAT_MODE_OFF
                    }
                    activePlayer = player
                    activePlayerItemIndex = position
                }
            }
        }
    }

    /**
     * Remembers whether playback was on so onResume does not start a player the user had paused.
     */
    fun onPause() {
        wasPlaying = activePlayer?.playWhenReady ?: false
        activePlayer?.pause()
    }

    fun onResume() {
        if(wasPlaying) {
            activePlayer?.play()
        }
    }

    /**
     * Position is a percent, e.g. 25 with a 60000 ms duration seeks to 15000 ms.
     */
    fun videoSeekTo(position: Int) {
        if(activePlayer != null)
            activePlayer?.seekTo(
                (position/100.toDouble() * (activePlayer?.duration ?: 0)).roundToLong()
            )
    }

    /**
     * Saves the stop position on the slide recorded as active when playback was last started.
     */
    fun pauseCurrentPlayer() {
        activePlayer?.pause()
        getItemAtIndex(activePlayerItemIndex)?.lastPlayerPosition =
            activePlayer?.currentPosition ?: 0
    }
    fun playCurrentPlayer() {
        activePlayer?.play()
    }

    fun markItemViewed(position: Int) {
        getItemAtIndex(position)?.isViewed = true
    }

    /**
     * Out-of-range positions count as not viewed.
     */
    fun isSlideViewed(position: Int) : Boolean {
        getItemAtIndex(position)?.let {
            return it.isViewed
        }
        return false
    }

    /**
     * Returns null for any out-of-range position, so callers such as attach and detach can pass
     * adapterPosition - 1 at the first cell.
     */
    fun getItemAtIndex(position: Int) : Slide? {
        if(position < 0 || position >= items.size)
            return null
        return items[position]
    }


    /**
     * Releases every pooled player and recycles slide bitmaps, after which the pool cannot play
     * again. Call it only when the slides are no longer shown.
     */
    fun releaseAdapter() {
        activePlayer?.release()
        activePlayer = null


        for(player in players) {
            if(player == null) {
                continue
            }
            player.release()
        }

        items.forEachIndexed { index, item ->
            item.bitmap?.recycle()
            item.bitmap = null
        }
    }


    /**
     * The non-null assertions fail at holder creation if item_slide lacks any of these ids.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var content = v.findViewById<RelativeLayout>(R.id.content)!!
        var imageView = v.findViewById<SimpleDraweeView>(R.id.image_view)!!
        var playerView = v.findViewById<PlayerView>(R.id.player_view)!!
        var rootLt = v.findViewById<FrameLayout>(R.id.root_lt)!!
        var spinnerView = v.findViewById<SimpleDraweeView>(R.id.spinner_view)!!
        var placeHolder = v.findViewById<ImageView>(R.id.placeholder_image)!!
        var colorPickerContainer: FrameLayout = v.findViewById(R.id.color_picker_container)
    }

    /**
     * The type string picks the branch in bind and attach: Image, PromotionEmailImage, Video,
     * PromotionEmailVideo, AR or ColorPicker. aspectRatio is the cell width over its height.
     */
    data class Slide(val aspectRatio: Double,
                var url: String,
                val type: String,
                val loop: Boolean,
                val opacity: Float = 1f,
                var isBlendSlide: Boolean = false,
                var promotionInfo: PromotionInfo? = null,
                ) {

        /**
         * Written by pauseCurrentPlayer when the slide is the active one.
         */
        var lastPlayerPosition: Long = 0
        var bitmap: Bitmap? = null
        var tempWidth = 0
        var isViewed = false

        ///---- Player
        var playerIndex = -1

        companion object {
            /**
             * Alpha for slides not yet marked viewed.
             */
            val INIT_SLIDE_ALPHA = 0.3f
        }

    }

    data class PromotionInfo(
        val campaign: String,
        val messageBodyFirst: String,
        val messageBodySecond: String
    )


    /**
     * Bound to one holder, it shows the spinner while buffering and reveals the player when ready.
     */
    inner class SlidePlayerListener(
        val holder: ViewHolder
    ) : Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when(playbackState) {
                ExoPlayer.STATE_IDLE -> {

                }

                ExoPlayer.STATE_BUFFERING -> {
                    //Show Loader
                    holder.spinnerView.visibility = View.VISIBLE
                }

                ExoPlayer.STATE_READY   -> {
                    // Fades in only when the view is not yet visible, so a READY after seeking or
                    // looping does not flash the video.
                    if(holder.playerView.visibility != View.VISIBLE) {
                        holder.playerView.alpha = 0f
                        holder.playerView.animate().alpha(1f).setDuration(300).interpolator = DecelerateInterpolator()
                    }

                    holder.playerView.visibility = View.VISIBLE
                    holder.spinnerView.visibility = View.GONE
                    videoReadyCallback?.invoke()
                }

                // With REPEAT_MODE_ALL the player keeps looping and never reaches this state.
                ExoPlayer.STATE_ENDED   -> {
                    videoEndCallback?.invoke()
                }
            }
        }
    }

}
