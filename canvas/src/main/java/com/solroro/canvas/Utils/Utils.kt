/*
 * Measures the display once in init and keeps those sizes, a design reference size and the density
 * in shared singleton state. The size getters and scaling helpers read that state and swap width
 * and height according to currentOrientation. init must run before any scaling call, because until
 * then the divisors and density are zero and tempFilesDir is empty. Alongside that state sit
 * stateless helpers. They launch share sheets by copying a file into the temp folder and exposing
 * it through a FileProvider, start slide viewer and dialog fragments, restyle links in TextViews,
 * blend and load bitmaps, and round-trip colored text spans through JSON.
 */
package com.solroro.canvas.Utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.util.DisplayMetrics
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.annotation.RawRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.solroro.canvas.Adapter.SlideAdapter
import com.solroro.canvas.Model.DataModels.ColorPaletteDataModel
import com.solroro.canvas.Model.DataModels.SlideShowDataModel
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.Common.ClickableMovementMethod
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Networking.NetworkManager
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Activity.WebActivity
import com.solroro.canvas.View.Fragment.DialogBoxFragment
import com.solroro.canvas.View.Fragment.PortraitSlideShowControllerFragment
import com.solroro.canvas.View.Fragment.SlideViewerFragment
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.Util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

object Utils {

    /**
     * Physical display size including system decorations, as getRealSize reported it in whatever
     * orientation the device had when init ran; read through getScreenWidth and getScreenHeight.
     */
    private var mScreenWidth: Int = 0
    private var mScreenHeight: Int = 0

    /**
     * App window area from Display.getSize, which can be smaller than the real size by the system
     * bars; read through getWindowWidth and getWindowHeight.
     */
    private var mWindowWidth: Int = 0
    private var mWindowHeight: Int = 0
    // The orientation-aware sizes of the get functions below, read as properties by callers.
    val screenWidth: Int @JvmName("screenWidthValue") get() = getScreenWidth()
    val screenHeight: Int @JvmName("screenHeightValue") get() = getScreenHeight()
    val windowWidth: Int @JvmName("windowWidthValue") get() = getWindowWidth()
    val windowHeight: Int @JvmName("windowHeightValue") get() = getWindowHeight()

    /**
     * Reference layout size that scaled values are measured against; init flips it to 1080 by 1920
     * when the display is taller than wide.
     */
    private var designWidth: Float = 1920f
    private var designHeight: Float = 1080f

    /**
     * Multiplier and divisor of the min-width scaling: the shorter real display side and the
     * design side paired with it. Both stay 0 until init runs.
     */
    private var smallestDesightWidthPx = 0f
    private var smallestWidthPx = 0f

    private var logicalDensity: Float = 0f

    /**
     * Every size getter reads this to decide whether to swap the stored width and height, and
     * nothing in this object updates it, so callers must keep it current.
     */
    var currentOrientation = Configuration.ORIENTATION_PORTRAIT

    private var isScreenSizeCalculated: Boolean = false

    var leftOffset: Int = 0
    var screenTop: Int = 0
    /**
     * Default used until init replaces it with 115 scaled by calculateMinWidthScaledValue.
     */
    var bottomBarHeight = 100
    @JvmName("bottomBarHeightValue") fun getBottomBarHeight() = bottomBarHeight
    @JvmName("leftOffsetValue") fun getLeftOffset() = leftOffset
    var audioManager: AudioManager? = null
    /**
     * Empty until init sets it to filesDir/temp, the same folder downloadFile caches into; the
     * share dialogs write their renamed copies here.
     */
    var tempFilesDir = ""

    /**
     * Worked example: a 1080 by 2340 portrait display sets design 1080 by 1920 and a min-width
     * ratio of 1080 over 1080, so scaled values stay unchanged. A 2560 by 1600 landscape display
     * keeps design 1920 by 1080 and gives a ratio of 1600 over 1080.
     */
    fun init(context: Context) {
        //디스플레이 사이즈 정보 저장
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val display = wm.defaultDisplay
        val realSize = Point()
        display.getRealSize(realSize)

        tempFilesDir = "${context.filesDir.absolutePath}${File.separator}temp"
        mScreenWidth = realSize.x
        mScreenHeight = realSize.y
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // The shorter side is paired with the matching design side, so smallestDesightWidthPx is
        // 1080 in both branches. The else branch leaves designWidth and designHeight untouched, so
        // they keep whatever an earlier call set.
        if (mScreenWidth < mScreenHeight) {
            designWidth = 1080f
            designHeight = 1920f

            smallestWidthPx = mScreenWidth.toFloat()
            smallestDesightWidthPx = designWidth
        } else {
            smallestWidthPx = mScreenHeight.toFloat()
            smallestDesightWidthPx = designHeight

        }

        val size = Point()
        display.getSize(size)
        mWindowHeight = size.y
        mWindowWidth = size.x


        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        logicalDensity = metrics.density
        // Computed last because it needs the smallest-width values set above; in the 1600-pixel
        // example, 115 * 1600 / 1080 = 170.4, which rounds to 170.
        bottomBarHeight = calculateMinWidthScaledValue(115)

    }

    /**
     * The callback gets the file when it is already cached or when NetworkManager reports a
     * successful download, and null when the download fails.
     */
    fun downloadFile(context: Context, url: String, callback: ((File?) -> Unit)?) {
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.fileDownloadTap)

        //앨범에 저장안되게 앱이 설치된 os 내부에 파일 저장
        val appFolder: File = File(context.filesDir, "temp")
        if (!appFolder.exists()) {
            appFolder.mkdir()
        }

        val uri = Uri.parse(url)
        // Files are keyed only by the URL's last path segment, so a name already present in the
        // folder is returned at once with no network call. A URL with no path segment yields an
        // empty name.
        val fileName = uri.lastPathSegment.orEmpty()
        val file = File(appFolder, fileName)

        if (file.exists()) {
            callback?.invoke(file)
        } else {
            NetworkManager.downloadFileAsync(url, file.absolutePath) { downloaded ->
                if (downloaded) {
                    callback?.invoke(file)
                } else {
                    callback?.invoke(null)
                }
            }
        }
    }

    fun showVideoShareDialog(
        file: File,
        activity: Activity,
        shareFileName: String,
        subject: String,
        body: String
    ) {
        if (file.exists()) {
            File(tempFilesDir).mkdirs()
            // Only the text after the last dot is kept as the extension: clip.final.mov gives mov,
            // and a name with no dot falls back to mp4.
            val fileName = file.name.split(".").let {
                if (it.size > 1) {
                    it.last()
                } else {
                    "mp4"
                }
            }

            // The copy gives the shared stream the name shareFileName. copyFile overwrites any
            // earlier copy with the same name, and the mkdirs above is needed because copyFile's
            // createNewFile fails when the folder is missing.
            val clonedFile = File("$tempFilesDir${File.separator}${shareFileName}.$fileName")
            copyFile(file, clonedFile)

            val intent = Intent(Intent.ACTION_SEND)
            intent.setType("video/mp4")
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, body)

            // FileProvider throws IllegalArgumentException unless the file lies under a path
            // configured for this authority.
            val uriToImage: Uri = FileProvider.getUriForFile(
                activity,
                "com.solroro.canvas.provider",
                clonedFile
            )
            intent.putExtra(Intent.EXTRA_STREAM, uriToImage)
            // The grants are made before the chooser starts, so the receiving app can open the
            // content URI.
            grantUriPermissions(intent, activity, uriToImage)

            activity.startActivity(Intent.createChooser(intent, "Share File"))
        } else {
            // A missing file only produces feedback when the caller is MainActivity; other
            // activities get no response.
            if (activity is MainActivity) {
                activity.showErrorMessageBox()
            }
        }
    }

    /**
     * Unlike the image and video variants, the PDF is shared in place without a renamed copy, so
     * it must already sit under a path configured for the provider.
     */
    fun showPdfShareDialog(pdfFile: File, activity: MainActivity) {
        if (pdfFile.exists()) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.setType("application/pdf")
            intent.putExtra(Intent.EXTRA_SUBJECT, "PaperShareSubject".localized().toString())
            val uriToImage: Uri = FileProvider.getUriForFile(
                activity,
                "com.solroro.canvas.provider",
                pdfFile
            )
            intent.putExtra(Intent.EXTRA_STREAM, uriToImage)
            grantUriPermissions(intent, activity, uriToImage)

            activity.startActivity(Intent.createChooser(intent, "Share File"))
        } else {
            activity.showErrorMessageBox()
        }
    }

    fun showDrawWithSolroroShareDialog(imageFile: File, activity: Activity) {
        showImageShareDialog(imageFile,
            activity,
            "Draw_with_Solroro",
            "ImageShareSubject".localized().toString(),
            "ImageShareBody".localized().toString()
        )
    }

    fun showFinalPageShareDialog(imageFile: File, activity: Activity) {
        // Same as showDrawWithSolroroShareDialog, but with an empty subject and body.
        showImageShareDialog(imageFile, activity, "Draw_with_Solroro", "", "")
    }

    private fun showImageShareDialog(
        finalImageFile: File,
        mActivity: Activity,
        shareFileName: String,
        subject: String,
        content: String
    ) {
        if (finalImageFile.exists()) {

            File(tempFilesDir).mkdirs()
            // The extension is derived as in showVideoShareDialog but falls back to jpg: photo.png
            // gives png, photo gives jpg.
            val fileName = finalImageFile.name.split(".").let {
                if (it.size > 1) {
                    it.last()
                } else {
                    "jpg"
                }
            }

            val clonedFile = File("$tempFilesDir${File.separator}${shareFileName}.$fileName")
            copyFile(finalImageFile, clonedFile)

            val intent = Intent(Intent.ACTION_SEND)
            intent.setType("image/*")
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, content)

            val uriToImage: Uri = FileProvider.getUriForFile(
                mActivity,
                "com.solroro.canvas.provider",
                clonedFile
            )
            intent.putExtra(Intent.EXTRA_STREAM, uriToImage)
            grantUriPermissions(intent, mActivity, uriToImage)

            mActivity.startActivity(Intent.createChooser(intent, "Share File"))
        } else {
            if (mActivity is MainActivity) {
                mActivity.showErrorMessageBox()
            }
        }
    }

    /**
     * Resolves the ACTION_SEND intent itself, not the chooser. It grants read-only access on the
     * URI to every package that has a matching default activity.
     */
    fun grantUriPermissions(intent: Intent, activity: Activity, uri: Uri) {
        val resInfoList = activity.packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            activity.grantUriPermission(
                packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    /**
     * Returns designHeight when currentOrientation is portrait and designWidth otherwise; after
     * init on a portrait display this gives 1920 in portrait and 1080 in landscape.
     * getDesignHeight mirrors it.
     */
    fun getDesignWidth(): Int {
        return if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            designHeight.roundToInt()
        } else {
            designWidth.roundToInt()
        }
    }

    fun getDesignHeight(): Int {
        return if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            designWidth.roundToInt()
        } else {
            designHeight.roundToInt()
        }
    }


    /**
     * The screen and window getters return the stored values as measured when currentOrientation
     * is portrait, and swap width and height otherwise.
     */
    fun getScreenHeight(): Int {
        return if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mScreenHeight
        } else {
            mScreenWidth
        }
    }

    fun getWindowHeight(): Int {
        return if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mWindowHeight
        } else {
            mWindowWidth
        }
    }

    fun getWindowWidth(): Int {
        return if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mWindowWidth
        } else {
            mWindowHeight
        }
    }

    fun getScreenWidth(): Int {
        return if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mScreenWidth
        } else {
            mScreenHeight
        }
    }

    fun dpTopx(value: Float): Int {
        // Rounds up, so any fraction becomes a whole extra pixel: 10 dp at density 2.75 is 27.5
        // and returns 28. Returns 0 before init.
        return Math.ceil((value * logicalDensity).toDouble()).toInt() // Density Independent Pixel 비율에 따라 계산
    }

    /**
     * Scales by the ratio of the shorter real side to its design side; before init this is 0
     * divided by 0, which is NaN.
     */
    fun calculateMinWidthScaledValue(value: Float): Float {
        return (value * smallestWidthPx) / smallestDesightWidthPx
    }

    fun calculateMinWidthScaledValue(value: Int): Int {
        // Before init the division is NaN, and Math.round returns 0 for it.
        return Math.round((value * smallestWidthPx) / smallestDesightWidthPx)
    }


    /**
     * Uses the orientation-aware getters: with a 1080-wide portrait screen and a design width of
     * 1920, 100 becomes 56.25 and rounds to 56.
     */
    fun calculateWidthScaledValue(value: Int): Int {
        return Math.round((value * getScreenWidth().toFloat()) / getDesignWidth().toFloat())
    }

    fun hideKeyboard(context: Context, view: View) {
        val imm =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(context: Context) {
        val imm =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput flips the current state, so calling this while the keyboard is already
        // visible hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    fun isValidEmail(target: String): Boolean {
        val emails = target.split(" ")
        val email = if (emails.size > 2 || emails.isEmpty()) {
            ""
        } else {
            emails[0]
        }

        return if (TextUtils.isEmpty(email)) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }
    }

    fun getValidEmail(target: String): String {
        // Applies the same split rule as isValidEmail but returns the candidate without any
        // pattern check, or an empty string when there are more than two parts.
        val emails = target.split(" ")
        return if (emails.size > 2 || emails.isEmpty()) {
            ""
        } else {
            emails[0]
        }
    }

    /**
     * Allows us to blend (aka color multiply) the given Bitmap with a second, tiled Bitmap.
     *
     * @param firstImage  Bitmap to blend onto
     * @param secondImage     bitmap tiled over the first image for the blend
     * @param mode         how to blend the colors from the two bitmaps
     * @param addSecondImageAsBg         add the second image as the background for the blend
     * @return a new Bitmap with the blended results
     */
    fun blendBitmaps(
        firstImage: Bitmap,
        secondImage: Bitmap,
        mode: PorterDuff.Mode = PorterDuff.Mode.MULTIPLY,
        addSecondImageAsBg: Boolean = true
    ): Bitmap {
        val outBitmap = Bitmap.createBitmap(firstImage)
        val width = firstImage.getWidth()
        val height = firstImage.getHeight()
        // getConfig can return null for some bitmaps, in which case ARGB_8888 is used for both new
        // bitmaps.
        val config = firstImage.getConfig() ?: Bitmap.Config.ARGB_8888

        val outImage: Bitmap
        try {
            outImage = Bitmap.createBitmap(width, height, config)
        } catch (e: Exception) {
            e.printStackTrace()
            // This fallback is returned when outImage cannot be allocated.
            return outBitmap
        }

        try {
            val canvas = Canvas(outImage)
            // The tiled second image is painted first as a background layer, starting at the
            // origin and repeating in both directions.
            if (addSecondImageAsBg) {
                val bgPaint = Paint()
                bgPaint.shader = BitmapShader(
                    secondImage,
                    Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT
                )
                canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)
            }

            // The blend happens on a separate layer, so the mode mixes only the first image with
            // the tiles. With MULTIPLY each color channel and the alpha become the product; for
            // example 200 and 128 give about 100. Transparent parts of the first image therefore
            // stay transparent.
            val tempImage = Bitmap.createBitmap(width, height, config)
            val tempCanvas = Canvas(tempImage)
            tempCanvas.drawBitmap(firstImage, 0f, 0f, null)

            val paint = Paint()
            paint.xfermode = PorterDuffXfermode(mode)
            paint.shader = BitmapShader(
                secondImage,
                Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT
            )
            tempCanvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
            // The blended layer is drawn normally over the background, so the background shows
            // wherever the blend left transparency.
            canvas.drawBitmap(tempImage, 0f, 0f, null)

            // tempImage is recycled only after it has been drawn onto outImage.
            tempImage.recycle()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // After a drawing error, outImage is still returned, holding whatever was drawn before the
        // failure.
        return outImage
    }

    fun runSlideViewer(
        activity: AppCompatActivity,
        containerId: Int,
        id: String,
        slideShowName: SlideViewerFragment.SlideShowName?,
        isBackButtonX: Boolean = false,
        inputSlides: ArrayList<SlideShowDataModel.Slide>? = null,
        addFragment: Boolean = false,
        hasSkipButton: Boolean = false,
        isTapEvent: Boolean = false,
        palette: ColorPaletteDataModel? = null,
        blendSlides: HashMap<String, List<SlideAdapter.Slide>>? = null,
        extraInstructionsKey: String = "",
        hasBackButton: Boolean = false,
        arUrl: String? = null
    ) {
        // Every palette color's scaled flag is cleared before the palette is handed to the
        // fragment.
        palette?.colors?.forEach {
            it.isScaled = false
        }

        val slideshowFrag: SlideViewerFragment =
            SlideViewerFragment.newInstance().apply {
                this@apply.slideShowId = id
                this@apply.slideShowName = slideShowName
                this@apply.inputSlides = inputSlides
                this@apply.isBackButtonX = isBackButtonX
                this@apply.hasSkipButton = hasSkipButton
                this@apply.isTapEvent = isTapEvent
                this@apply.palette = palette
                this@apply.blendSlides = blendSlides?.mapValuesTo(HashMap()) { it.value.toMutableList() }
                this@apply.hasBackButton = hasBackButton
                this@apply.extraInstructionsKey = extraInstructionsKey
                this@apply.arUrl = arUrl
            }

        // The same fade pair serves the enter, exit, pop-enter and pop-exit animations.
        val transaction = activity
            .supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out,
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )

        // add stacks the viewer over the container's existing fragments, while replace removes
        // them first. In both cases it is tagged with SlideViewerFragment.TAG.
        if (addFragment) {
            transaction
                .add(containerId, slideshowFrag, SlideViewerFragment.TAG)
        } else {
            transaction
                .replace(containerId, slideshowFrag, SlideViewerFragment.TAG)
        }
        // commitAllowingStateLoss lets this run after the activity has saved its state, at the
        // cost that the transaction can be lost if the activity is later restored.
        transaction.commitAllowingStateLoss()
    }

    fun showDialogBox(
        activity: AppCompatActivity,
        containerId: Int,
        title: Spanned = SpannedString(""),
        body: Spanned,
        @RawRes soundResource: Int? = null,
        buttons: Array<DialogBoxFragment.DialogBoxButton>? = null,
        closeAction: ((Fragment) -> Unit)? = null
    ): DialogBoxFragment {
        // A null closeAction becomes an empty lambda, so the fragment always receives a non-null
        // action.
        val dialogBoxFragment = DialogBoxFragment.newInstance(closeAction ?: {}, title, body, buttons, soundResource)

        // The dialog is added over the existing content, never replacing it. Unlike the slide
        // viewer launchers, a plain commit throws IllegalStateException if the activity has
        // already saved its state.
        activity
            .supportFragmentManager
            .beginTransaction()
            .add(containerId, dialogBoxFragment, DialogBoxFragment.TAG)
            .commit()

        return dialogBoxFragment
    }

    fun runPortraitSlideViewer(
        activity: AppCompatActivity,
        containerId: Int,
        id: String,
        slideShowName: SlideViewerFragment.SlideShowName,
        arUrl: String? = null,
        resumeState: Boolean = false,
        showCloseDialog: Boolean = false,
        showFinishPage: Boolean = false
    ) {
        // A null arUrl is passed on as an empty string.
        val slideshowFrag: PortraitSlideShowControllerFragment =
            PortraitSlideShowControllerFragment.newInstance(id, resumeState, arUrl ?: "", slideShowName, showCloseDialog, showFinishPage)

        val transaction = activity
            .supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out,
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )

        // Always added rather than replaced, so the controller sits over whatever already fills
        // the container.
        transaction
            .add(containerId, slideshowFrag, PortraitSlideShowControllerFragment.TAG)

        transaction.commitAllowingStateLoss()
    }

    fun getSourceFactory(uri: Uri, extension: String, dataSourceFactory: DataSource.Factory): MediaSourceFactory {
        // A non-empty extension overrides what the URI path implies. DASH, SmoothStreaming and HLS
        // sources get their adaptive factories, and anything else falls back to progressive
        // playback.
        return when (Util.inferContentType(uri, extension)) {
            C.CONTENT_TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory)
            C.CONTENT_TYPE_SS -> SsMediaSource.Factory(dataSourceFactory)
            // Chunkless preparation lets HLS prepare from the playlist without downloading media
            // chunks, when the playlist declares enough format information.
            C.CONTENT_TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true)
            else -> ProgressiveMediaSource.Factory(dataSourceFactory)
        }
    }

    /**
     * Created when the Utils object is first accessed, so it binds to that thread's Looper; the
     * no-argument Handler constructor throws if that thread has none.
     */
    val playersHandler: Handler = Handler()

    fun setTextViewHTML(context: Context, text: TextView, sequence: Spanned) {
        val strBuilder = SpannableStringBuilder(sequence)
        // getSpans returns an array, so removing spans from the builder inside the loop does not
        // disturb the iteration.
        val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
        for (span in urls) {
            makeLinkClickable(context, strBuilder, span)
        }

        text.text = strBuilder
        text.movementMethod = ClickableMovementMethod.getInstance()

        // Setting a movement method makes a TextView clickable and long-clickable, so these resets
        // must come after it.
        text.isClickable = false
        text.isLongClickable = false
    }

    fun makeLinkClickable(context: Context, strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        // The original flags are reused, so the replacement span behaves the same as the URLSpan
        // when text is inserted at its edges.
        val flags = strBuilder.getSpanFlags(span)
        val clickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                // Logs the tap, then opens the link in WebActivity with the address under the
                // "url" extra instead of firing the URLSpan's own handling.
                Log.v("span_clicked", span.url)

                AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.linkTapped, hashMapOf(AnalyticsTypes.Parameter.url to span.url))
                val browserIntent = Intent(context, WebActivity::class.java)
                browserIntent.putExtra("url", span.url)
                context.startActivity(browserIntent)
            }
        }
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.setSpan(
            ForegroundColorSpan(Color.parseColor("#7B8CDE")), start, end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Removing the URLSpan stops its own click handling from firing alongside the replacement.
        strBuilder.removeSpan(span)
    }

    fun copyFile(src: File, dst: File) {
        // createNewFile throws if the parent directory is missing, which is why the share dialogs
        // create tempFilesDir first. An existing destination is truncated and overwritten.
        if (!dst.exists()) {
            dst.createNewFile()
        }
        FileInputStream(src).use { `in` ->
            FileOutputStream(dst).use { out ->
                // Transfer bytes from in to out
                val buf = ByteArray(1024)
                var len: Int
                // Copies in 1 KB chunks until read returns -1 at the end of the stream, so an
                // empty source gives an empty destination. use closes both streams even when a
                // read or write throws.
                while (`in`.read(buf).also { len = it } > 0) {
                    out.write(buf, 0, len)
                }
            }
        }
    }

    /**
     * View안에 touch point가 있는지 계산
     */
    fun isViewContains(view: View, rx: Int, ry: Int): Boolean {
        val location = IntArray(2)
        view.getLocationInWindow(location)

        val x = location[0]
        val y = location[1]

        val w = view.width
        val h = view.height

        // Edges are inclusive: a 50 by 40 view at window position 100,200 contains 150,240 but not
        // 151,240. The point must be given in window coordinates to match getLocationInWindow.
        return !(rx < x || rx > x + w || ry < y || ry > y + h)
    }

    fun shouldPlayerMute(): Boolean {
        // Reports whether any music is playing; returns false before init, while audioManager is
        // still null.
        return audioManager?.isMusicActive ?: false
    }

    fun loadImage(url: String, endAction: ((bitmap: Bitmap?) -> Unit)? = null) {
        val imagePipeline = Fresco.getImagePipeline()
        val imageRequest = ImageRequestBuilder
            .newBuilderWithSource(Uri.parse(url))
            .build()

        // The Utils object is passed as Fresco's caller context.
        val dataSource = imagePipeline.fetchDecodedImage(imageRequest, this)

        // CallerThreadExecutor runs the callbacks on whichever thread delivers the result.
        dataSource.subscribe(object : BaseBitmapDataSubscriber() {
            override fun onFailureImpl(dataSource: com.facebook.datasource.DataSource<CloseableReference<CloseableImage>?>) {
                endAction?.invoke(null)
            }

            // Intermediate results are ignored, and a finished result with a null bitmap never
            // reaches endAction, so the callback may never be called. Only a failure passes null.
            override fun onNewResultImpl(bitmap: Bitmap?) {
                // We need to do the following check because this is a cached image.
                // If we do not make any check, it will give us a recycled bitmap, and the program will crash when we try to use it.
                if (dataSource.isFinished && bitmap != null) {
                    val bitmapCopy = Bitmap.createBitmap(bitmap)

                    endAction?.invoke(bitmapCopy)
                }
            }
        }, CallerThreadExecutor.getInstance())
    }

    /**
     * spannablestring으로 만들어진 하이라이트 정보들을 json string으로 변환하고 나중에 복원하기 위한 helper  함수들
     */
    fun spannableString2JsonString(ss: Spanned): String {
        val jsonObject = JSONObject()
        jsonObject.put("text", ss.toString())

        val array = JSONArray()
        // Only ForegroundColorSpan ranges are kept, each as an ARGB color int plus start and end;
        // other spans and span flags are dropped. Red over the first two characters of Hello gives
        // {"text":"Hello","spans":[{"color":-65536,"start":0,"end":2}]}.
        for (fcs in ss.getSpans(
            0,
            ss.length,
            ForegroundColorSpan::class.java
        )) {
            val color = fcs.foregroundColor
            val start = ss.getSpanStart(fcs)
            val end = ss.getSpanEnd(fcs)
            val o = JSONObject()
            o.put("color", color)
            o.put("start", start)
            o.put("end", end)
            array.put(o)
        }

        jsonObject.put("spans", array)

        return jsonObject.toString()

    }

    fun jsonString2SpannableString(strjson: String): Spanned {
        // Reverses spannableString2JsonString, restoring every span as exclusive-exclusive.
        // Missing keys throw JSONException, and offsets outside the text make setSpan throw.
        val jObj = JSONObject(strjson)

        val ss = SpannableString(jObj.getString("text"))

        val spans = jObj.getJSONArray("spans")
        val n = spans.length()
        for (i in 0 until n) {
            val o = spans.getJSONObject(i)
            val color = o.getInt("color")
            val start = o.getInt("start")
            val end = o.getInt("end")

            ss.setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return ss
    }

    fun getRandomString(length: Int): String {
        // Each character is drawn uniformly from 62 letters and digits; a length of 0 or less
        // gives an empty range and therefore an empty string.
        val charPool : List<Char> = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return (1..length)
            .map { kotlin.random.Random.nextInt(0, charPool.size).let { charPool[it] } }
            .joinToString("")
    }
}
