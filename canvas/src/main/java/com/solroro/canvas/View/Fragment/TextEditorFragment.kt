/*
 * Hosts a screen where the user places text on a source image, moves, rotates, scales or drags it
 * onto a trash icon, and exports the result as a PNG along with a second bitmap made by a native
 * outline routine. Taps on the root view open a TextEditorDialog, and its onTextEdited callback
 * adds, resizes or removes entries in textViewArr, the newest-first list that hit testing, saving
 * and restoring all read. Multi-touch gestures go to the inner listener, which picks a target text
 * view in onBegin, changes it during the gesture and drives the trash-can states. Saving sends the
 * presenter a screenshot and a TextEditorSaveData built from textViewArr. isCurrentConfigSaved
 * records whether the layout matches the last save, so back, done and saved-items actions can
 * prompt first. finish hands the result to finishCallback, then fades and removes the fragment.
 */
package com.solroro.canvas.View.Fragment

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.StaticLayout
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.solroro.canvas.R
import com.solroro.canvas.Contracts.ISavedItemsContract
import com.solroro.canvas.Contracts.ITextEditorContract
import com.solroro.canvas.Presenter.SavedItemsTextEditorUtils
import com.solroro.canvas.Presenter.TextEditorPresenter
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.Common.getElasticOut
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.CustomListener.MultiTouchGestureDetector
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.BaseActivity
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Dialog.TextEditorDialog
import com.solroro.canvas.View.Layout.NotificationSnackbar
import com.facebook.drawee.backends.pipeline.Fresco

import java.io.File
import java.io.FileOutputStream
import java.io.Serializable
import java.lang.ref.WeakReference

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Serves as the view side of ITextEditorContract, so the presenter reports save outcomes through
 * showItemSavedNotification, showItemSaveError, showConfiguration and setSaveItemButtonEnabled. It
 * is also the TextEditorDialog callback that receives finished edits.
 */
class TextEditorFragment : Fragment(), BaseFragment, TextEditorDialog.TextEditorDialogCallBack, ITextEditorContract.IView {

    lateinit var btnBack: View
    lateinit var btnNewText: TextView
    lateinit var btnDone: TextView
    lateinit var btnShare: ImageView
    lateinit var btnSaveItem : ImageView
    lateinit var btnSavedItems: ImageView
    lateinit var helpBtn: View

    private lateinit var workingLayout: FrameLayout
    private lateinit var workingLayoutContainer: RelativeLayout
    private lateinit var trashCanLight: ImageView
    private lateinit var trashCanDark: ImageView
    lateinit var titleText: TextView

    lateinit var placeholderImage : ImageView
    lateinit var moveZoomTipText: TextView

    lateinit var trashIconBg: ImageView
    /**
     * Screen-space bounds of trashIconBg, measured on the first move of a gesture and reused after
     * that, so a later change to the icon's position is not picked up.
     */
    private var trashRect: android.graphics.RectF? = null

    /**
     * Last dialog opened, kept so onPause and onResume can be forwarded to it.
     */
    private var currentTextEditorDialog: TextEditorDialog? = null
    /**
     * Text view changed by the current gesture. onBegin sets it and onEnd clears it, and every
     * gesture callback returns early while it is null.
     */
    private var currentTextViewProps: TextEditorDialog.TextViewProps? = null

    lateinit var presenter: ITextEditorContract.IPresenter
    var savedItemsUtils: ISavedItemsContract.IUtils? = null

    /**
     * Guards that stop repeated onMove calls from restarting the same trash-can animation;
     * hideTrashCan clears both.
     */
    var isSwitchingToLight: Boolean = false
    var isSwitchingToDark: Boolean = false

    /**
     * True while the text on the layout matches the last successful save. Any edit, move, rotate
     * or scale clears it through resetSaveItemBtn, and while it is false the back, done and
     * saved-items actions prompt or save first.
     */
    var isCurrentConfigSaved = false

    /**
     * Scale of the target text view before a trash preview shrank it, so switchCanToDark can
     * animate it back; onBegin and onScale keep it current.
     */
    var lastTextViewScale : Float = 1f

    //Save config entities
    data class TextViewSaveInfo(
        var textSize: Float,
        var fontResourceId: Int,
        var rotation : Float,
        var scale: Float,
        var gravityIdx : Int,
        var x : Float,
        var y : Float,
        var text : String,
        var paddingLeft : Int,
        var paddingRight : Int
    )

    private lateinit var sourceImageView : ImageView
    private var imageInUri: Uri? = null
    lateinit var overlayFrame : ViewGroup

    /**
     * Font index chosen in the last dialog, passed to the next one so new text starts with the
     * same font.
     */
    private var lastFontNumber: Int = 0

    lateinit var rootView: View

    /**
     * Set by the presenter; while false, btnSaveItemClicked does nothing.
     */
    var mSaveItemButtonEnabled: Boolean = true

    /**
     * Text views on the layout, newest first. addNewTextView and showConfiguration insert at index
     * 0, so when views overlap findTextView meets the most recently added one first.
     */
    private var textViewArr = arrayListOf<TextEditorDialog.TextViewProps>()

    /**
     * Raw screen position of the last ACTION_DOWN, used on ACTION_UP to tell a tap from a drag.
     */
    private val touchLoc = floatArrayOf(0f,0f)

    private lateinit var multiTouchGestureDetector: MultiTouchGestureDetector

    /**
     * Which trash icon is showing. The switch methods set currentCanState on every call, even when
     * the animation guard skips the rest of the work.
     */
    enum class CanState {
        invisible, light, dark
    }

    var currentCanState: CanState = CanState.invisible

    /**
     * Receives the export result. It stays null unless it was restored from the arguments or
     * assigned directly, and in that case finish only removes the fragment.
     */
    var finishCallback : ((fragment: Fragment, isSuccess: Boolean, outlineImageUri: String, imageUri: String) -> Unit)? = null

    companion object {
        var TAG = "TextOnImage"

        var IMAGE_IN_URI = "imageInURI"
        var FINISH_CALLBACK = "FINISH_CALLBACK"

        /**
         * Directory below the app's internal files dir; each export overwrites the two files named
         * below it.
         */
        var SAVE_DIR = "/PP/"
        var SAVE_FILE = "lastPPImage.png"
        var SAVE_FILE_OUTLINE = "tempTextImageOutline.png"

        /**
         * Puts the image URI and the callback in the arguments. If the callback cannot be cast to
         * Serializable, the exception is swallowed and only the URI is stored, so in that case set
         * finishCallback directly.
         */
        @JvmStatic
        fun newInstance(imageInUri:String, finishCallback: (fragment: Fragment, isSuccess: Boolean, outlineImageUri:String, imageUri:String) -> Unit) =
            TextEditorFragment().apply {
                arguments = Bundle().apply {
                    putString(IMAGE_IN_URI, imageInUri)
                    try { putSerializable(FINISH_CALLBACK, finishCallback as Serializable) } catch (e: Exception) {}
                }
            }
    }

    /**
     * Native routine that fills dstBitmap from bitmapInput. exportImageToFile calls it with
     * thickness 2 and a 1020 by 1020 target; width and height default to 0.
     */
    private external fun getContoursOutline(bitmapInput: Bitmap, dstBitmap: Bitmap, thickness: Int, width: Int = 0, height: Int = 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Reads back what newInstance stored; if the cast of the callback fails,
            // finishCallback keeps its current value.
            imageInUri = Uri.parse(it.getString(IMAGE_IN_URI))

            try { finishCallback = it.getSerializable(FINISH_CALLBACK) as ((fragment: Fragment, isSuccess: Boolean, outlineImageUri:String, imageUri:String) -> Unit) } catch (e: java.lang.Exception) { }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching to the container. init must run before anything touches the
        // lateinit views or the presenter.
        rootView = inflater.inflate(R.layout.fragment_text_editor, container, false)

        //Init
        init()

        return rootView
    }

    private fun init(){

        // Touches on the root view are first checked for taps, then passed to the gesture
        // detector; see rootViewTouchListener.
        rootView.setOnTouchListener (rootViewTouchListener)

        multiTouchGestureDetector = MultiTouchGestureDetector(context!!, MultiTouchGestureDetectorListener())

        workingLayout = rootView.findViewById(R.id.workingLayout)
        workingLayoutContainer = rootView.findViewById(R.id.workingLayoutContainer)
        sourceImageView = rootView.findViewById(R.id.sourceImageView)

        trashCanLight = rootView.findViewById(R.id.trashIconLight)
        trashCanDark = rootView.findViewById(R.id.trashIconDark)
        titleText = rootView.findViewById(R.id.title_text)
        btnNewText = rootView.findViewById(R.id.btnNewText)
        trashIconBg = rootView.findViewById(R.id.trash_icon_bg)

        btnDone = rootView.findViewById(R.id.btnDone)
        btnBack = rootView.findViewById(R.id.btn_back)

        helpBtn = rootView.findViewById(R.id.btn_help)
        btnShare = rootView.findViewById(R.id.btn_share)
        btnSaveItem = rootView.findViewById(R.id.btn_save_item)

        placeholderImage = rootView.findViewById(R.id.placeholder_image)
        moveZoomTipText = rootView.findViewById(R.id.move_zoom_tip_text)

        overlayFrame = rootView.findViewById(R.id.activity_text_on_image_message_box_container)

        btnSavedItems = rootView.findViewById(R.id.btn_saved_items)

        moveZoomTipText.text = "TextEditorMoveAndZoomTipText".localized()
        // The move-and-zoom tip, share and save buttons stay hidden until updateUi(true) runs
        // after the first text is added.
        moveZoomTipText.visibility = View.GONE
        btnSaveItem.visibility = View.GONE

        // The presenter gets weak references, so it does not keep the context or this fragment
        // alive.
        presenter = TextEditorPresenter(WeakReference(context!!), WeakReference(this))

        btnSaveItem.setOnClickListener{ this.btnSaveItemClicked() }
        btnSavedItems.setOnClickListener(btnSavedItemsClickListener)
        btnShare.visibility = View.GONE
        btnShare.setOnClickListener{ this.btnShareClicked() }
        helpBtn.setOnClickListener { IntercomHelper.startIntercom(AnalyticsTypes.Value.topBar) }
        btnBack.setOnClickListener { this.onBackPressed() }
        // Done starts fully transparent; showBtnDone fades it in and makes it clickable once text
        // exists.
        btnDone.alpha = 0f
        btnDone.text = "StartExperienceTextEditor".localized()
        btnNewText.text = "TextEditorAddText".localized()
        titleText.text = "TextEditorExpressYourself".localized()
        btnDone.setOnClickListener(btnDoneClickListener)
        btnDone.isClickable = false
        btnNewText.setOnClickListener {
            // Opens the editor for a new, empty TextViewProps; the result comes back through
            // onTextEdited.
            currentTextEditorDialog =
                TextEditorDialog(context!!, this, TextEditorDialog.TextViewProps(), lastFontNumber, lastFontNumberCallback)
        }

        // Loads the image synchronously through the content resolver; an input of Uri.EMPTY gives
        // a plain white canvas instead.
        if (imageInUri != Uri.EMPTY) {
            val sourceBitmap = MediaStore.Images.Media.getBitmap(context!!.contentResolver, imageInUri)
            sourceImageView.setImageBitmap(sourceBitmap)
        } else {
            sourceImageView.setBackgroundColor(Color.WHITE)
        }

        savedItemsUtils = SavedItemsTextEditorUtils(context!!)
    }

    /**
     * Done saves the layout first when it is unsaved, and starts the experience only after that
     * save succeeds; a failed save leaves the user on this screen.
     */
    var btnDoneClickListener: (View) -> Unit = {
        if (!isCurrentConfigSaved) {
            saveCurrentConfig {
                startTextExperience()
            }
        } else {
            startTextExperience()
        }
    }

    /**
     * Exports the layout and passes both file URIs to finish; success requires both URIs to differ
     * from Uri.EMPTY.
     */
    fun startTextExperience() {
        //Analytics
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.startTextEditorExperience)

        exportImageToFile { imageUri, outlineImageUri ->

            val isSuccess = (imageUri != Uri.EMPTY && outlineImageUri != Uri.EMPTY)

            this.finish(isSuccess, outlineImageUri.toString(), imageUri.toString())
        }
    }

    /**
     * Switches between the empty-state placeholder and the editing controls. It is called with
     * true when text is added or restored, and with false when the last text is removed.
     */
    fun updateUi(hasTextOnWorkingLayout: Boolean) {
        if (hasTextOnWorkingLayout) {
            placeholderImage.visibility = View.GONE
            moveZoomTipText.visibility = View.VISIBLE
            btnShare.visibility = View.VISIBLE
            btnSaveItem.visibility = View.VISIBLE
            showBtnDone()
        } else {
            placeholderImage.visibility = View.VISIBLE
            moveZoomTipText.visibility = View.GONE
            btnShare.visibility = View.GONE
            btnSaveItem.visibility = View.GONE
            hideBtnDone()
        }
    }

    /**
     * Fades both can icons and the background out over 200 ms and resets the switch guards, so the
     * next drag onto or off the can animates again.
     */
    fun hideTrashCan() {
        isSwitchingToLight = false
        isSwitchingToDark = false
        currentCanState = CanState.invisible

        Log.v("trash_can_animations","hiding all")

        trashCanDark.clearAnimation()
        trashCanLight.clearAnimation()

        trashIconBg.clearAnimation()

        trashCanDark.animate().alpha(0f).setDuration(200L)
        trashCanLight.animate().alpha(0f).setDuration(200L)
        trashIconBg.animate().alpha(0f).setDuration(200L).setInterpolator(LinearInterpolator())

    }

    /**
     * Shows the dark can and grows the target text view back to lastTextViewScale over 250 ms. It
     * records the state first, then returns early if a switch to dark is already running.
     */
    fun switchCanToDark() {
        currentCanState = CanState.dark
        if (isSwitchingToDark) return

        Log.v("trash_can_animations","switching to dark")

        isSwitchingToDark = true
        isSwitchingToLight = false

        trashCanDark.clearAnimation()
        trashCanLight.clearAnimation()

        trashIconBg.clearAnimation()
        trashIconBg.animate().alpha(0f).setDuration(200L).setInterpolator(LinearInterpolator())

        trashCanDark.animate().alpha(1f).setDuration(200L)
        trashCanLight.animate().alpha(0f).setDuration(200L)

        currentTextViewProps?.textView?.let { iv ->
            iv.clearAnimation()
            // A view that switchCanToLight shrank all the way to zero is set to 0.01 before the
            // grow animation starts.
            if (iv.scaleX == 0f) {
                iv.scaleX = 0.01f
                iv.scaleY = 0.01f
            }
            if (iv.scaleX != lastTextViewScale) {
                iv.animate().scaleX(lastTextViewScale).scaleY(lastTextViewScale)
                    .setDuration(250L)
                    .setInterpolator(
                        DecelerateInterpolator()
                    )
            }
        }
    }

    /**
     * Previews the deletion. The background pops in from 0.01 scale with an elastic curve over 800
     * ms, the light can replaces the dark one, and the target text view shrinks to zero. The early
     * return stops repeated moves inside the can from restarting this.
     */
    fun switchCanToLight() {
        currentCanState = CanState.light
        if (isSwitchingToLight) return

        Log.v("trash_can_animations","switching to light")

        isSwitchingToDark = false
        isSwitchingToLight = true

        trashCanDark.clearAnimation()
        trashCanLight.clearAnimation()

        trashIconBg.clearAnimation()
        trashIconBg.scaleX = 0.01f
        trashIconBg.scaleY = 0.01f
        trashIconBg.alpha = 1f
        trashIconBg.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(800L).setInterpolator { t -> getElasticOut(t) }

        trashCanDark.animate().alpha(0f).setDuration(200L)
        trashCanLight.animate().alpha(1f).setDuration(200L)

        currentTextViewProps?.textView?.let {
            it.clearAnimation()
            it.animate().scaleX(0f).scaleY(0f).setDuration(250L).setInterpolator(
                DecelerateInterpolator()
            )
        }
    }

    /**
     * Passes the lifecycle on to an open editor dialog; any exception from it is swallowed so the
     * fragment lifecycle carries on.
     */
    override fun onPause() {
        try { currentTextEditorDialog?.onPause() } catch (e: Exception) {}
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        try { currentTextEditorDialog?.onResume() } catch (e: Exception) {}
    }

    /**
     * Works as a toggle. When the layout is saved, it removes the last configuration through the
     * presenter. Otherwise it screenshots the working layout and passes it with the save data to
     * the presenter, which reports back through showItemSavedNotification or showItemSaveError. In
     * both cases the flag flips at the end, before the presenter answers.
     */
    fun btnSaveItemClicked() {
        if (!mSaveItemButtonEnabled) return
        if (isCurrentConfigSaved) {
            btnSaveItem.setImageResource(R.drawable.btn_save_item_inactive)
            presenter.removeLastConfiguration()
        } else {
            (activity as MainActivity).showLoading()
            getScreenShotFromView(workingLayout) { sourceImageBitmap ->
                //Save configuration
                val saveEntry: TextEditorSaveData = createConfigurationArray()
                presenter.btnSaveItemClicked(saveEntry, sourceImageBitmap)
            }
        }
        this.isCurrentConfigSaved = !this.isCurrentConfigSaved
    }

    //Export text-image screenshot to file
    fun btnShareClicked() {
        // Exports the same files as Done, and opens the share dialog for the plain image if its
        // file exists; the outline URI is not used here.
        exportImageToFile { imageUri, outlineImageUri ->
            File(imageUri.path ?: "").let {
                if(it.exists()) Utils.showDrawWithSolroroShareDialog(it, activity!!)
            }
        }
    }

    fun showErrorMessageBox() {
        val errorMessageString = "UnknownError".localized()

        // The error dialog has a single button whose action does nothing on its own.
        val errorDialogButton = DialogBoxFragment.DialogBoxButton { _: Fragment -> }
        errorDialogButton.setText("GotIt".localized())

        showDialogBox(body = errorMessageString, buttons = arrayOf(errorDialogButton))
    }

    /**
     * Remembers the font picked in the dialog, then after 100 ms on the main thread asks a
     * BaseActivity host to recheck status bar visibility.
     */
    var lastFontNumberCallback = fun (index: Int) { lastFontNumber = index; Handler(Looper.getMainLooper()).postDelayed({ if(activity is BaseActivity) {(activity as BaseActivity).checkStatusBarVisibility()} },100) }

    //region Dialog Boxes
    fun showDialogBox(title: Spanned = SpannedString(""), body: Spanned, soundResource: Int? = null, buttons: Array<DialogBoxFragment.DialogBoxButton>? = null, closeAction: ((fragment: Fragment) -> Unit)? = null) {
        // Dialogs open in this layout's message-box container through Utils.showDialogBox; the
        // host must be an AppCompatActivity.
        Utils.showDialogBox(activity as AppCompatActivity, R.id.activity_text_on_image_message_box_container,title, body, soundResource, buttons, closeAction)
    }
    //endregion

    //region Navigation
    override fun onBackPressed(): Boolean {
        // Order matters. A child fragment such as the saved items list closes first; unsaved text
        // triggers the save prompt next; only otherwise does the screen finish. Always returns
        // false.
        if (childFragmentManager.fragments.size > 0) {
            childFragmentManager.popBackStack()
        } else if (textViewArr.isNotEmpty() && !isCurrentConfigSaved) {
            showSaveChangesDialog { finish() }
        } else {
            finish()
        }
        return false
    }
    //endregion

    fun finish(isSuccess: Boolean = false, outlineImageUri: String = "", imageUri: String = "") {
        // The callback runs before the fade, so the caller gets the result at once. Removal
        // through the activity's fragment manager happens when the 300 ms fade ends, even after
        // the state is saved.
        this.finishCallback?.invoke(this, isSuccess, outlineImageUri, imageUri)
        this.rootView.animate().alpha(0f).setDuration(300L).setInterpolator(DecelerateInterpolator()).withEndAction {
            this.activity?.supportFragmentManager?.beginTransaction()
                ?.remove(this@TextEditorFragment)
                ?.commitAllowingStateLoss()
        }
    }

    //region Buttons
    fun showBtnDone() {
        // Fades Done in over 200 ms; it becomes clickable at once, not when the fade ends.
        btnDone.clearAnimation()
        btnDone.animate().alpha(1f).setDuration(200L).setInterpolator(DecelerateInterpolator())
        btnDone.isClickable = true
    }

    fun hideBtnDone() {
        btnDone.clearAnimation()
        btnDone.animate().alpha(0f).setDuration(200L).setInterpolator(DecelerateInterpolator())
        btnDone.isClickable = false
    }
    //endregion

    //Return TextViewProps of the text view under the hit point, or null if there is none
    private fun findTextView(hitX: Float, hitY: Float) : TextEditorDialog.TextViewProps? {
        // Hit test for rotated, scaled views. The view's screen origin and the hit point are both
        // rotated by the negative of the view's rotation about the screen origin, which puts them
        // in the view's unrotated frame. The point is then checked against a rectangle of
        // width*scaleX by height*scaleY starting at that origin. Example: rotation 0, origin (100,
        // 200), size 50x20 and scale 2 give bounds (100, 200)-(200, 240), so a hit at (150, 230)
        // matches. The first match in newest-first order wins.
        val location = IntArray(2)
        val originLocation = FloatArray(2)
        for(tvProps in textViewArr) {
            // Every entry in textViewArr is expected to carry a view, since entries are only added
            // with one attached.
            val textView: TextView = tvProps.textView!!
            textView.getLocationOnScreen(location)
            originLocation[0] = location[0].toFloat()
            originLocation[1] = location[1].toFloat()
            val mat = Matrix()
            mat.setRotate(-1 * textView.rotation)
            mat.mapVectors(originLocation)

            val hitPoint = floatArrayOf(hitX, hitY)
            mat.mapVectors(hitPoint)

            val bounds = RectF()
            bounds.right = (textView.width) * textView.scaleX
            bounds.bottom = (textView.height) * textView.scaleY
            bounds.offset(originLocation[0], originLocation[1])
            if(bounds.contains(hitPoint[0], hitPoint[1])) {
                return tvProps
            }
        }
        return null
    }

    private fun addNewTextView(tv: TextEditorDialog.TextViewProps, tapPositionX: Float, tapPositionY: Float) {
        // Any added text makes the layout differ from the last save.
        this.resetSaveItemBtn()

        // Index 0 keeps the list newest first.
        textViewArr.add(0, tv)

        //Calculate textView height for its layout params
        val minHeight = calculateTextViewHeight(tv.textView!!)
        // Height is fixed to the wrapped text height at the working layout's width instead of
        // WRAP_CONTENT; the width still wraps.
        val tvParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, minHeight)
        tvParams.gravity = Gravity.CENTER
        tv.textView?.layoutParams = tvParams
        workingLayout.addView(tv.textView!!)

        // -1 for either coordinate means there is no tap position, so the view stays centered by
        // gravity.
        if (tapPositionX != -1f && tapPositionY != -1f) {
            tv.textView!!.visibility = View.INVISIBLE
            // Position is set after layout, when width and height are known, so the view can be
            // centered on the tap. It stays hidden until then. Example: a tap at raw (540, 900), a
            // 200x60 view and container y 150 give x 440 and y 900-150-30 = 720.
            tv.textView!!.post {
                tv.textView?.x = tapPositionX - (tv.textView?.width ?: 0) / 2
                tv.textView?.y = tapPositionY - workingLayoutContainer.y - (tv.textView?.height ?: 0) / 2
                tv.textView!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Lays the text out at the working layout's width with center alignment, line spacing
     * multiplier 1, no extra spacing and font padding included, and returns the height in pixels.
     * The result depends on workingLayout having been laid out.
     */
    fun calculateTextViewHeight(tv: TextView): Int {
        return StaticLayout(
            tv.text, 0, tv.text.length, tv.paint, workingLayout.width, Layout.Alignment.ALIGN_CENTER, 1F, 0F, true
        ).height
    }

    /**
     * Runs the callback synchronously with a bitmap of the view at its current size.
     */
    private fun getScreenShotFromView(view: View, callback: (Bitmap) -> Unit) {
        val location = intArrayOf(0, 0)
        view.getLocationInWindow(location)
        callback(getBitmapFromView(view))
    }

    /**
     * Draws into an ARGB_8888 bitmap of the view's size: first the view's background, or white
     * when it has none, then the view itself. The child text views are captured with their
     * transforms.
     */
    private fun getBitmapFromView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val bgDrawable = view.background
        if (bgDrawable != null) bgDrawable.draw(canvas)
        else canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Screenshots the working layout and builds the outline bitmap from it. Both are written as
     * PNG to filesDir plus SAVE_DIR, replacing earlier files, and the callback then runs on the
     * same thread with their file URIs.
     */
    private fun exportImageToFile(callback:  (imageUri: Uri, outlineImageUri: Uri) -> Unit) {
        getScreenShotFromView(workingLayout) { sourceImageBitmap ->
            val dstBitmap = Bitmap.createBitmap(1020, 1020, sourceImageBitmap.config)
            // The outline target is always 1020 by 1020 in the screenshot's config, whatever the
            // working layout's size.
            getContoursOutline(sourceImageBitmap, dstBitmap, 2, 1020, 1020)

            // Clear existing saves
            val dir = context!!.filesDir.absolutePath + SAVE_DIR
            // Old files are deleted first, so each export replaces them at the same paths.
            File(dir).mkdirs()
            var file = File(dir, SAVE_FILE)
            if (file.exists()) file.delete()

            var outlinefile = File(dir, SAVE_FILE_OUTLINE)
            if (outlinefile.exists()) outlinefile.delete()

            // Store both original image and outlined image
            var outline = FileOutputStream(outlinefile)
            outline.use { dstBitmap.compress(Bitmap.CompressFormat.PNG, 100 /* Ignored for PNGs */, it) }
            val fos = FileOutputStream(file)
            fos.use { sourceImageBitmap.compress(Bitmap.CompressFormat.PNG, 100 /* Ignored for PNGs */, it) }


            // The file URIs stay the same from one export to the next, so Fresco's cached entries
            // for them are evicted and viewers load the new content.
            Fresco.getImagePipeline().evictFromCache(Uri.fromFile(file))
            Fresco.getImagePipeline().evictFromCache(Uri.fromFile(outlinefile))

            // call callback with the original image and the outlined version
            callback(Uri.fromFile(file), Uri.fromFile(outlinefile))

        }
    }

    //Callbacks
    override fun onTextEdited(textViewProps: TextEditorDialog.TextViewProps, tapPositionX: Float, tapPositionY: Float) {
        // Handles results from the dialog. A new text that is not empty is added and the editing
        // controls appear. An emptied text is dropped from textViewArr, and the placeholder
        // returns when none remain. An edited text gets its height recomputed for the new content.
        // A new text that comes back empty takes the second branch, where remove finds nothing.
        if(textViewProps.textView == null) return

        this.resetSaveItemBtn()

        if (textViewProps.isNew && textViewProps.textView!!.text.isNotEmpty()) {
            addNewTextView(textViewProps, tapPositionX, tapPositionY)
            updateUi(true)
        } else if (textViewProps.textView!!.text.isEmpty()) {

            textViewArr.remove(textViewProps)
            if (textViewArr.isEmpty()) {
                updateUi(false)
            }
        } else {
            textViewProps.textView?.let {
                val minHeight = calculateTextViewHeight(it)
                it.layoutParams.height = minHeight
            }
        }
    }

    //Save Items
    fun showSavedItemsFragment() {
        // Opens the saved items list as a child fragment in the message-box container and puts it
        // on the back stack, so onBackPressed pops it and showConfiguration closes it after a
        // pick.
        val savedItemsTypeTextOnImage = SavedItemsFragment.SavedItemsType.TextEditor

        val fragment = SavedItemsFragment.newInstance(savedItemsTypeTextOnImage, SavedItemSelectedHandler, SavedItemLoadHandler)
        this.childFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
            .add(R.id.activity_text_on_image_message_box_container, fragment, SavedItemsFragment.TAG)
            .addToBackStack(SavedItemsFragment.TAG)
            .commit()
    }

    /**
     * Action to run after the save-changes dialog. It is stored here because the dialog buttons
     * reach this fragment again by tag through the activity.
     */
    var currentDialogButtonCallback: (() -> Unit)? = null


    /**
     * Offers discard or save before buttonCallback runs. The first button runs the callback
     * without saving; the second saves and runs it only once the save succeeds. Both look up the
     * fragment tagged TAG in the activity's fragment manager, so they do nothing unless this
     * fragment was added under that tag.
     */
    fun showSaveChangesDialog(buttonCallback: () -> Unit) {
        currentDialogButtonCallback = buttonCallback

        val title = "SaveChangesDialogTitle".localized()
        // Upper-cased with the default locale.
        val titleSpannable = SpannableString(title.toString().uppercase())
        val body = "SaveTextChangesDialogBody".localized()

        val undoButton = DialogBoxFragment.DialogBoxButton { fragment: Fragment ->
            val managerFragment = fragment.activity?.supportFragmentManager?.findFragmentByTag(TextEditorFragment.TAG)

            if (managerFragment is TextEditorFragment) {
                managerFragment.currentDialogButtonCallback?.invoke()
            }
        }
        undoButton.setText("VideoUndoActionButton".localized())

        val saveAction = fun (fragment: Fragment) {
            var activity = fragment.activity
            var managerFragment = activity?.supportFragmentManager?.findFragmentByTag(TextEditorFragment.TAG)

            if(managerFragment is TextEditorFragment) {
                saveCurrentConfig {
                    managerFragment.currentDialogButtonCallback?.invoke()
                }
            }
        }

        val saveButton = DialogBoxFragment.DialogBoxButton(saveAction)
        saveButton.setText("SaveChangesDialogSaveButton".localized())

        val buttons = arrayOf(undoButton, saveButton)
        (activity as MainActivity).showDialogBox(title = titleSpannable, body = body, buttons = buttons)
    }

    /**
     * Shows loading, screenshots the working layout and saves it with the current
     * TextEditorSaveData. The presenter answers null for an error, false when the item could not
     * be added, or true on success. Only true marks the layout saved and runs finishCallback. The
     * reply is handled on the UI thread, and is dropped if the fragment is no longer attached to
     * an activity.
     */
    fun saveCurrentConfig(finishCallback: () -> Unit) {
        (activity as MainActivity).showLoading()
        getScreenShotFromView(workingLayout) { sourceImageBitmap ->

            val saveEntry: TextEditorSaveData = createConfigurationArray()
            presenter.saveCurrentConfiguration(saveEntry, sourceImageBitmap) { saveResult: Boolean? ->
                activity?.runOnUiThread {
                    if (saveResult == null) {
                        (activity as MainActivity).hideLoading()
                        showErrorMessageBox()
                    } else if (saveResult == false) {
                        (activity as MainActivity).hideLoading()
                        btnSaveItem.setImageResource(R.drawable.btn_save_item_inactive)

                        NotificationSnackbar(context!!, overlayFrame,"SavedItemCouldNotAdd".localized()).show()
                    } else { //saveResult == true
                        (activity as MainActivity).hideLoading()
                        btnSaveItem.setImageResource(R.drawable.btn_save_item_active)

                        NotificationSnackbar(context!!, overlayFrame,"SavedTextItemAdded".localized()).show()

                        isCurrentConfigSaved = true

                        finishCallback()
                    }
                }
            }
        }
    }

    /**
     * Build the save data for all text views on the working layout, oldest first
     */
    fun createConfigurationArray(): TextEditorSaveData {
        // Reversing the newest-first list gives oldest first, so restoring adds views in the same
        // order and keeps the same stacking. Text size is the TextView's pixel size, which matches
        // COMPLEX_UNIT_PX on restore. Only scaleX is stored because both axes always get the same
        // scale here.
        val saveEntryInfoArr = TextEditorSaveData()

        for (tv in textViewArr.asReversed()) {
            val saveEntryTextViewInfo = TextViewSaveInfo(
                tv.textView?.textSize ?: 0f,
                tv.fontResourceId,
                tv.textView?.rotation ?: 0f,
                tv.textView?.scaleX ?: 1f,
                tv.gravityIdx,
                tv.textView?.x ?: 0f,
                tv.textView?.y ?: 0f,
                tv.textView?.text?.toString() ?: "",
                tv.textView?.paddingLeft ?: 0,
                tv.textView?.paddingRight ?: 0
            )

            saveEntryInfoArr.add(saveEntryTextViewInfo)
        }

        return saveEntryInfoArr
    }

    //Show saved items fragment to user
    var btnSavedItemsClickListener: (View) -> Unit = { view: View ->
        if (!isCurrentConfigSaved && textViewArr.isNotEmpty()) {
            // With unsaved text, the save prompt comes first, and the list opens after a discard
            // or a successful save.
            showSaveChangesDialog { showSavedItemsFragment() }
        } else {
            showSavedItemsFragment()
        }
    }

    /**
     * Posts to the UI thread so the presenter can report from any thread, and hides the loading
     * shown when the save began.
     */
    override fun showItemSaveError() {
        activity?.runOnUiThread {
            (activity as MainActivity).hideLoading()
            isCurrentConfigSaved = false
            btnSaveItem.setImageResource(R.drawable.btn_save_item_inactive)
            NotificationSnackbar(context!!, overlayFrame,"SavedItemCouldNotAdd".localized()).show()
        }
    }

    override fun showItemSavedNotification() {
        activity?.runOnUiThread {
            (activity as MainActivity).hideLoading()
            btnSaveItem.setImageResource(R.drawable.btn_save_item_active)
            NotificationSnackbar(context!!, overlayFrame,"SavedTextItemAdded".localized()).show()
        }
    }

    /**
     * Replaces the current text with a saved configuration. It removes every existing view, clears
     * the list and rebuilds each entry with its saved font, size, text and padding. It then marks
     * the layout saved and closes the saved items list. Runs on the UI thread.
     */
    override fun showConfiguration(savedItem: ISavedItemsContract.SavedItem) {
        activity?.runOnUiThread {

            savedItem.configuration?.let {
                if (it is TextEditorSaveData) {
                    for (tv in textViewArr) {
                        try {
                            workingLayout.removeView(tv.textView)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    textViewArr.clear()

                    for (saveEntryTextViewInfo in it) {
                        val tev = TextEditorDialog.TextViewProps()
                        tev.fontResourceId = saveEntryTextViewInfo.fontResourceId
                        tev.gravityIdx = saveEntryTextViewInfo.gravityIdx

                        val textView = TextView(context!!)
                        textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                        textView.includeFontPadding = false
                        // If the font cannot be loaded, the first entry of TextEditorDialog.FONTS
                        // is used instead.
                        try { textView.typeface = ResourcesCompat.getFont(context!!, saveEntryTextViewInfo.fontResourceId) } catch (e: Exception) { textView.typeface = ResourcesCompat.getFont(context!!, TextEditorDialog.FONTS.get(0)) }
                        // The saved size is in pixels, so it is restored with COMPLEX_UNIT_PX.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, saveEntryTextViewInfo.textSize)
                        textView.text = saveEntryTextViewInfo.text
                        textView.setTextColor(Color.parseColor("#394156"))

                        textView.setShadowLayer(textView.textSize,0f,0f, 0)

                        //Padding
                        textView.setPadding(
                            saveEntryTextViewInfo.paddingLeft,
                            0,
                            saveEntryTextViewInfo.paddingRight,
                            0)

                        val minHeight = calculateTextViewHeight(textView)

                        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, minHeight)
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)

                        tev.textView = textView
                        workingLayout.addView(tev.textView!!, lp)

                        // x and y are applied after layout because setting them stores an offset
                        // from the view's laid-out position; set any earlier, the layout pass
                        // would shift the view away from the saved spot.
                        textView.post {
                            textView.x = saveEntryTextViewInfo.x
                            textView.y = saveEntryTextViewInfo.y
                            textView.rotation = saveEntryTextViewInfo.rotation
                            textView.scaleX = saveEntryTextViewInfo.scale
                            textView.scaleY = saveEntryTextViewInfo.scale
                        }
                        // Inserting at 0 while reading oldest first rebuilds the newest-first
                        // order.
                        textViewArr.add(0, tev)
                    }
                }
            }

            updateUi(true)
            this.btnSaveItem.setImageResource(R.drawable.btn_save_item_active)
            // Marks the restored layout as matching the saved item before the saved items list is
            // popped off the child back stack.
            this.isCurrentConfigSaved = true
            (activity as MainActivity).hideLoading()
            this.childFragmentManager.popBackStack()
        }
    }

    override fun setSaveItemButtonEnabled(enabled: Boolean) {
        this.mSaveItemButtonEnabled = enabled
    }

    /**
     * Called by edits and gestures; clears the saved flag and shows the inactive save icon.
     */
    override fun resetSaveItemBtn() {
        this.isCurrentConfigSaved = false
        this.btnSaveItem.setImageResource(R.drawable.btn_save_item_inactive)
    }

    override fun showError() {
        activity?.runOnUiThread {
            (activity as MainActivity).hideLoading()
            (activity as MainActivity).showErrorMessageBox()
        }
    }

    override fun showLoading() {
        (activity as MainActivity).showLoading()
    }

    /**
     * A touch counts as a tap when the finger moves less than 15 dp and lifts within 500 ms; for
     * example, 30 px on a density-2 screen is 15 dp, which is not a tap. A tap on a text view
     * reopens its editor; a tap elsewhere inside workingLayout opens a new editor and gives it the
     * raw tap position. Every event also goes to the gesture detector, and its result is the
     * listener's return value.
     */
    val rootViewTouchListener = View.OnTouchListener { view, event ->
        when {
            event.action == MotionEvent.ACTION_DOWN -> {
                touchLoc[0] = event.rawX
                touchLoc[1] = event.rawY
            }
            event.action == MotionEvent.ACTION_UP -> {
                val time = event.eventTime - event.downTime
                val dist = sqrt((touchLoc[0] - event.rawX).pow(2) + (touchLoc[1] - event.rawY).pow(2))
                if ((dist / resources.displayMetrics.density) < 15f && time < 500) {
                    val tvProps = findTextView(event.rawX, event.rawY)
                    if (tvProps != null) {
                        currentTextEditorDialog = TextEditorDialog(context!!, this@TextEditorFragment, tvProps, lastFontNumber, lastFontNumberCallback)
                    } else if (Utils.isViewContains(workingLayout, event.x.toInt(), event.y.toInt())) {
                        currentTextEditorDialog = TextEditorDialog(context!!, this@TextEditorFragment, TextEditorDialog.TextViewProps(), lastFontNumber, lastFontNumberCallback, event.rawX, event.rawY)
                    }
                }
            }
            else -> {
            }
        }

        multiTouchGestureDetector.onTouchEvent(event)
    }

    /**
     * Changes currentTextViewProps during a gesture; each change clears the saved state.
     */
    inner class MultiTouchGestureDetectorListener : MultiTouchGestureDetector.SimpleOnMultiTouchGestureListener() {
        override fun onMove(detector: MultiTouchGestureDetector) {
            if (currentTextViewProps == null) return
            // The detector's move deltas are added to the view's x and y.
            currentTextViewProps!!.textView!!.x += detector.moveX
            currentTextViewProps!!.textView!!.y += detector.moveY

            if (trashRect == null) {
                val theLocation = intArrayOf(0, 0)
                trashIconBg!!.getLocationOnScreen(theLocation)
                trashRect = android.graphics.RectF(theLocation[0].toFloat(), theLocation[1].toFloat(), theLocation[0].toFloat() + trashIconBg!!.width, theLocation[1].toFloat() + trashIconBg!!.height)
            }

            // The focus point is widened to a 20 by 20 px square and checked against the can. Tag
            // 1 on trashIconBg marks the view as over the can, and onEnd deletes the view in that
            // case.
            if (trashRect!!.intersects(detector.focusX - 10, detector.focusY - 10, detector.focusX + 10, detector.focusY + 10)) {
                switchCanToLight()
                trashIconBg.tag = 1
            } else {
                // Switches to dark when leaving the can, or on the first move if the can is not
                // yet dark; switchCanToDark itself skips repeated calls.
                if (trashIconBg.tag == 1 || currentCanState != CanState.dark) switchCanToDark()
                trashIconBg.tag = 0
            }
            this@TextEditorFragment.resetSaveItemBtn()
        }

        override fun onRotate(detector: MultiTouchGestureDetector) {
            if (currentTextViewProps == null) return

            currentTextViewProps!!.textView!!.rotation += detector.rotation
            this@TextEditorFragment.resetSaveItemBtn()
        }

        override fun onScale(detector: MultiTouchGestureDetector) {
            if (currentTextViewProps == null) return

            // The current scale is multiplied by the detector's factor, held at a minimum of 0.5
            // and applied to both axes. Example: 0.6 times 0.5 gives 0.3, which is raised to 0.5.
            val scale: Float = Math.max(0.5f, currentTextViewProps!!.textView!!.scaleX * detector.scale)
            currentTextViewProps!!.textView!!.scaleX = scale
            currentTextViewProps!!.textView!!.scaleY = scale
            lastTextViewScale = scale
            this@TextEditorFragment.resetSaveItemBtn()
        }

        /**
         * Keeps the first target for the whole gesture, and starts a gesture only when the focus
         * point hits a text view, returning false otherwise. The view's scale is recorded so that
         * a trash preview can restore it.
         */
        override fun onBegin(detector: MultiTouchGestureDetector): Boolean {
            if (detector.isInProgress && currentTextViewProps != null) return false
            val tvProps = findTextView(detector.focusX, detector.focusY) ?: return false
            currentTextViewProps = tvProps
            if(currentTextViewProps!!.textView != null) lastTextViewScale = tvProps.textView!!.scaleX

            return true
        }

        /**
         * If the gesture ends over the can, the view is removed from the layout and from
         * textViewArr, and the placeholder returns if nothing remains. In every case the target is
         * then cleared and the can hidden.
         */
        override fun onEnd(detector: MultiTouchGestureDetector) {
            if (currentTextViewProps == null) return
            if (trashIconBg!!.tag == 1) {
                trashIconBg!!.tag = 0
                workingLayout!!.removeView(currentTextViewProps!!.textView)
                textViewArr!!.remove(currentTextViewProps!!)

                if (textViewArr!!.isEmpty()) this@TextEditorFragment.updateUi(false)
            }
            currentTextViewProps = null

            this@TextEditorFragment.hideTrashCan()
        }
    }
 }
