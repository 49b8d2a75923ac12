/*
 * Lets the user pick a photo, crop it, then tune a line-drawing filter with four seek bars or a
 * row of presets, while the result is previewed in place and configurations can be saved.
 * onCreateView builds the views and reads the preset list and the value ranges from AppConfig. It
 * loads the first preset into the bars, creates the presenter and launches the image picker.
 * onActivityResult hands the picked image to the presenter, which calls startCropper; the cropped
 * result goes back through presenter.imageCropped, and the presenter then calls
 * processAndShowFirstPreset, which slides the screen in. Every render builds an FDOGParams from
 * the bars, which map progress 0..100 linearly into the configured ranges, and passes it to
 * presenter.processImageWithPreset. isCurrentConfigSaved tracks whether the current bar state has
 * been saved: each change clears it through resetSaveItemBtn, and leaving the screen or opening
 * saved items first asks the user to save.
 */
package com.solroro.canvas.View.Fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.SpannableString
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.chauthai.overscroll.RecyclerViewBouncy
import com.solroro.canvas.R
import com.solroro.canvas.Adapter.PresetsAdapter
import com.solroro.canvas.Contracts.IPersonalPhotosContract
import com.solroro.canvas.Contracts.ISavedItemsContract
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.Model.DataModels.GalleryItemDataModel
import com.solroro.canvas.Model.PersonalPhotosModel
import com.solroro.canvas.Presenter.FineTunePPPresenter
import com.solroro.canvas.Presenter.SavedItemsPPUtils
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Filter.FDOGParams
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.CropImageActivity
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Layout.NotificationSnackbar
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.yalantis.ucrop.model.MatrixInfo
import java.io.File
import java.io.Serializable
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * Implements IPersonalPhotosContract.IView, so the presenter drives the screen through the
 * overridden callbacks, several of which switch to the UI thread themselves because they may
 * arrive from other threads.
 */
class FineTunePPFragment : Fragment(), BaseFragment, IPersonalPhotosContract.IView {
    lateinit var rootView: View
    lateinit var mainImage : SimpleDraweeView
    lateinit var toolBar: View
    lateinit var btnBack : View
    lateinit var btnHelp : ImageView
    lateinit var widthSeekHeader : TextView
    lateinit var contoursSeekHeader : TextView
    lateinit var shadowsSeekHeader : TextView
    lateinit var detailsSeekHeader : TextView
    lateinit var widthSeek : SeekBar
    lateinit var contoursSeek : SeekBar
    lateinit var detailsSeek : SeekBar
    lateinit var shadowsSeek : SeekBar
    lateinit var btnDone : TextView
    lateinit var seekBarFirstLineContainer : View
    lateinit var seekBarSecondLineContainer : View
    lateinit var bottomContainer : View
    lateinit var presets : ArrayList<FDOGParams>

    /**
     * Called with this fragment and the outline, image and original URIs once Done has finished.
     * It comes from the fragment arguments, and stays null if the stored value can't be cast back
     * in onCreate.
     */
    var btnDoneCallback : ((frag : Fragment, outlineUri : String, imageUri: String, originalUri : String) -> Unit)? = null
    /**
     * Request codes that onActivityResult uses to tell a picker result (10) from a cropper result
     * (20).
     */
    val RESULT_LOAD_IMAGE = 10
    val RESULT_CROP_IMAGE = 20

    private var paperExpObject : ExperienceFeedDataModel.Experience? = null

    lateinit var btnPresetsAdjustments : TextView
    lateinit var recyclerView: RecyclerViewBouncy
    lateinit var secondImage: SimpleDraweeView
    lateinit var barsMainContainer : LinearLayout
    lateinit var layoutManager : LinearLayoutManager

    lateinit var btnBg : ImageView
    var curImageUri : String? = null
    /**
     * The eight min/max pairs are fallback ranges. onCreateView replaces them with the
     * "cpxFilterRanges" config values, and each pair bounds the linear mapping of a seek bar's
     * 0..100 progress.
     */
    var widthMin = 0.05f
    var widthMax = 3.0f
    var contoursMin = 1.0f
    var contoursMax = 3.0f
    var detailsMin = 0.0f
    var detailsMax = 150.0f
    var shadowsMin = 0.0f
    var shadowsMax = 1.0f
    /**
     * Always the inverse of FDOGParams.blur in the params built here; true shows the background
     * and false blurs it.
     */
    var isBackgroundEnabled = false
    lateinit var adapter : PresetsAdapter
    lateinit var btnShare : ImageView
    lateinit var btnSaveItem : ImageView
    lateinit var btnSavedItems : ImageView
    /**
     * True only while the bar state matches a stored configuration; it decides the save button
     * icon and whether leaving needs the save-changes dialog.
     */
    var isCurrentConfigSaved = false
    lateinit var overlayFrame : FrameLayout
    var savedItemsUtils : ISavedItemsContract.IUtils? = null

    /**
     * The crop state reported by the cropper, passed back to it in goToPreviousScreen so the crop
     * reopens with the same framing.
     */
    var lastCropperMatrixInfo : MatrixInfo? = null

    /**
     * Set to false around progress changes made in code so that onProgressChanged skips rendering
     * for each of the four bars.
     */
    var isSeekBarTouchable = true

    lateinit var presenter : IPersonalPhotosContract.IPresenter
    /**
     * Read from the IS_PAPER argument in onCreate.
     */
    private var isPaper = false
    /**
     * These three are file URIs built in onCreateView; they point at fixed paths, so each render
     * overwrites the same files.
     */
    var imageUrl = ""
    var outlineUrl = ""
    var originalImageUrl = ""
    var isPresetsVisible = false
    var curBitmap: Bitmap? = null
    /**
     * Kept on the fragment because the dialog actions receive only a Fragment and reach the
     * pending action through that instance.
     */
    var currentDialogButtonCallback : (() -> Unit)? = null

    /**
     * Set by the presenter through setSaveItemButtonEnabled; while it is false, taps on the save
     * button are ignored.
     */
    private var mSaveItemButtonEnabled = true

    companion object {
        val TAG = "FineTunePPFragment"
        val BTN_DONE_CALLBACK = "BTN_DONE_CALLBACK"
        val IS_PAPER = "IS_PAPER"
        val PAPER_EXP_OBJECT = "PAPER_EXP_OBJECT"

        /**
         * A null callback or experience is left out of the bundle, and onCreate then reads it back
         * as null. The callback is cast to Serializable before it is stored.
         */
        fun newInstance(btnDoneCallback: ((frag : Fragment, outlineUri : String, imageUri : String, originalUri : String) -> Unit)?, isPaper: Boolean, paperExpObject: ExperienceFeedDataModel.Experience?): FineTunePPFragment {
            val fr = FineTunePPFragment()
            val args = Bundle()
            btnDoneCallback?.let {
                args.putSerializable(BTN_DONE_CALLBACK, it as Serializable)
            }
            args.putBoolean(IS_PAPER, isPaper)
            paperExpObject?. let{
                args.putSerializable(PAPER_EXP_OBJECT,it)
            }
            fr.arguments = args
            return fr
        }
    }

    /**
     * Opens saved items straight away when nothing is unsaved; otherwise it shows the save-changes
     * dialog with the opening as the pending action.
     */
    var btnSavedItemsClickListener: (View) -> Unit = {
        if (isCurrentConfigSaved)
            showSavedItemsFragment()
        else
        {
            showSaveChangesDialog { showSavedItemsFragment() }
        }
    }

    /**
     * Opens a full preview of curBitmap that starts from the tapped view's window rectangle. For
     * example, a 300x400 view at window position (40, 200) gives Rect(40, 200, 340, 600).
     */
    var mainImageCickListener: (View) -> Unit = { view ->
        val fr = PicPreviewFragment.newInstance()
        val location = IntArray(2)
        view.getLocationInWindow(location)
        fr.showToolbar = true
        fr.image = (curBitmap)
        fr.initRect = (
            Rect(
                location[0],
                location[1],
                location[0] + view.width,
                location[1] + view.height
            )
        )
        activity?. let {
            // Added on top of the activity container with a back-stack entry, so Back closes the
            // preview and returns here.
            it.supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fr, PicPreviewFragment.TAG)
                .addToBackStack(PicPreviewFragment.TAG)
                .commit()
        }
    }

    /**
     * Renders the vectorized result first and then evicts the Fresco cache entries for the two
     * fixed URIs, because the file names never change and an older cached render would otherwise
     * show. It also publishes the result as AppConfig.currentImage (type 5, personal photo).
     */
    var btnDoneCLickListener: (View) -> Unit = {
        processCurrentImageVectorized()

        Fresco.getImagePipeline().evictFromCache(Uri.parse(imageUrl))
        Fresco.getImagePipeline().evictFromCache(Uri.parse(outlineUrl))

        AppConfig.currentImage = GalleryItemDataModel(
            url = imageUrl,
            name = "PPPaintingTitle".localized().toString(),
            isPersonalPhoto = true,
            outline = outlineUrl,
            original = originalImageUrl
            )


            if (!isCurrentConfigSaved)
            {
                // When the state is unsaved, the callback runs inside saveCurrentConfig's finish
                // callback, so it fires only after the save attempt has finished, whether or not
                // it succeeded.
                saveCurrentConfig { btnDoneCallback?.invoke(this, outlineUrl, imageUrl, originalImageUrl) }
            }
        else
        {
            btnDoneCallback?.invoke(this, outlineUrl, imageUrl, originalImageUrl)
        }
    }


    /**
     * Flips background mode, updates the icon and renders again with blur = !isBackgroundEnabled.
     * The render runs on the calling thread; only the 250 ms fade-out, the bitmap swap and the 250
     * ms fade-in are posted to the UI thread.
     */
    var btnBgClickListener: (View) -> Unit = {
        resetSaveItemBtn()

        isBackgroundEnabled = !isBackgroundEnabled

        if (isBackgroundEnabled) btnBg.setImageResource(R.drawable.ic_bg_button_on)
        else btnBg.setImageResource(R.drawable.ic_bg_button_off)

        val tmpBlackness = getBlacknessLevel()
        val tmpContours = getContoursLevel()
        val tmpLineWidth = getLineWidthLevel()
        val tmpDetails = getDetailsLevel()
        val params = FDOGParams(tmpBlackness, tmpContours, tmpLineWidth, tmpDetails, blur = !isBackgroundEnabled)
        (activity as MainActivity).showLoading()

        val bitmap = presenter.processImageWithPreset(params, true)

        curBitmap = bitmap

        activity?.runOnUiThread {
            (activity as MainActivity).hideLoading()
            // The new bitmap is set in the end action, so it replaces the old one only once the
            // image is fully transparent.
            mainImage.animate().alpha(0f).setDuration(250).setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    mainImage.apply {
                        setImageBitmap(bitmap)
                        animate().alpha(1f).setInterpolator(DecelerateInterpolator()).setDuration(250)
                    }
                }
        }
    }

    /**
     * While the user drags, each progress step renders without vectorizing, which gives a quick
     * preview. Releasing the bar renders once with vectorizing. Both paths mark the configuration
     * as unsaved.
     */
    var seekListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
            if (isSeekBarTouchable) {
                processCurrentPreset(false)
                resetSaveItemBtn()
            }
        }

        override fun onStartTrackingTouch(p0: SeekBar?) {}

        // Not gated by isSeekBarTouchable, because only a real touch ends tracking.
        override fun onStopTrackingTouch(p0: SeekBar?) {
            processCurrentPreset(true)
            resetSaveItemBtn()
        }
    }

    /**
     * Moves the bars to the selected preset and then rebuilds the params from the bars rather than
     * from the preset, so the values are quantized to whole progress steps. For example, lineWidth
     * 1.0 in 0.05..3.0 gives progress round(32.2) = 32, which reads back as 32 * 2.95 / 100 + 0.05
     * = 0.994. Blur still comes from the preset.
     */
    var presetSelected: (idx: Int) -> Unit = {
        resetSaveItemBtn()

        isSeekBarTouchable = false

        setSeekBarsPositions(presets[it])

        isSeekBarTouchable = true

        val tmpBlackness = getBlacknessLevel()
        val tmpContours = getContoursLevel()
        val tmpLineWidth = getLineWidthLevel()
        val tmpDetails = getDetailsLevel()
        val params = FDOGParams(tmpBlackness, tmpContours, tmpLineWidth, tmpDetails, blur = presets[it].blur)

        curBitmap = presenter.processImageWithPreset(params, true)

        isBackgroundEnabled = !params.blur

        if (isBackgroundEnabled) btnBg.setImageResource(R.drawable.ic_bg_button_on)
        else btnBg.setImageResource(R.drawable.ic_bg_button_off)

        secondImage.clearAnimation()
        mainImage.clearAnimation()

        secondImage.alpha = 0f
        secondImage.setImageBitmap(curBitmap)
        secondImage.animate()
            .alpha(1f)
            .setDuration(300)

        mainImage.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                // secondImage has faded in on top with the new bitmap. Once mainImage is invisible
                // it takes the bitmap and becomes opaque again, and the overlay is hidden, which
                // gives a crossfade with no flash.
                mainImage.setImageBitmap(curBitmap)
                mainImage.alpha = 1f
                secondImage.alpha = 0f
            }

    }

    override fun configureToolBar(isFirstTime: Boolean) {
        super.configureToolBar(isFirstTime)
    }

    /**
     * A failed cast of the stored callback is caught and printed, which leaves btnDoneCallback
     * null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isPaper = it.getBoolean(IS_PAPER)
            try {
                btnDoneCallback = (it.getSerializable(BTN_DONE_CALLBACK)) as ((frag: Fragment, outlineUri: String, imageUri: String, originalUri: String) -> Unit)?
            }catch (ex : Exception){
                ex.printStackTrace()
            }
            paperExpObject = it.getSerializable(PAPER_EXP_OBJECT) as ExperienceFeedDataModel.Experience?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The main render lives in the presets folder as preset_with_bg.jpg, with preset.png as
        // its outline; the per-preset thumbnails use indexed names in setPresetsAdapter.
        imageUrl = "file://" + context!!.filesDir.absolutePath + File.separator + PersonalPhotosModel.PRESETS_FOLDER + File.separator + "preset_with_bg.jpg"
        outlineUrl = "file://" + context!!.filesDir.absolutePath + File.separator + PersonalPhotosModel.PRESETS_FOLDER + File.separator + "preset.png"
        originalImageUrl = File(context!!.filesDir.absolutePath + File.separator + "PP/lastPPImage.png").toURI().toString()
        rootView = inflater.inflate(R.layout.fragment_fine_tune_pp, container, false)

        with(rootView) {
            mainImage = findViewById(R.id.image)
            toolBar = findViewById(R.id.toolbar)
            btnBack = findViewById(R.id.btn_back)
            btnHelp = findViewById(R.id.btn_help)
            widthSeekHeader = findViewById(R.id.seek_width_header)
            contoursSeekHeader = findViewById(R.id.seek_contours_header)
            detailsSeekHeader = findViewById(R.id.seek_details_header)
            shadowsSeekHeader = findViewById(R.id.seek_shadows_header)
            widthSeek = findViewById(R.id.seek_width)
            contoursSeek = findViewById(R.id.seek_contours)
            detailsSeek = findViewById(R.id.seek_details)
            shadowsSeek = findViewById(R.id.seek_shadows)
            btnDone = findViewById(R.id.btn_done)
            seekBarFirstLineContainer = findViewById(R.id.seek_bar_first_row)
            seekBarSecondLineContainer = findViewById(R.id.seek_bar_second_row)
            bottomContainer = findViewById(R.id.bottom_container)

            btnPresetsAdjustments = findViewById(R.id.btn_presets_adjustments)
            recyclerView = findViewById(R.id.recycler_view)
            secondImage = findViewById(R.id.second_image)

            barsMainContainer = findViewById(R.id.bars_main_container)

            btnShare = findViewById(R.id.btn_share)
            btnSaveItem = findViewById(R.id.btn_save_item)
            btnSavedItems = findViewById(R.id.btn_saved_items)

            overlayFrame = findViewById(R.id.fine_tune_pp_frame)

        }

        // Kept as a field; nothing else in this fragment reads it.
        savedItemsUtils = SavedItemsPPUtils(context = context!!)

        btnSaveItem.setOnClickListener{btnSaveItemClicked()}
        btnShare.setOnClickListener{btnShareClicked()}
        btnSavedItems.setOnClickListener(btnSavedItemsClickListener)

        btnPresetsAdjustments.text = "Presets".localized()

        // The adapter starts empty and is filled by setPresetsAdapter once the presenter reports
        // that processing has started.
        adapter = PresetsAdapter(ArrayList(), context!!, presetSelected, recyclerView)
        // The preset list is a JSON array of FDOGParams stored under "cpxFilterParams".
        presets = ArrayList(Gson().fromJson(AppConfig.getStringByPath("cpxFilterParams"), Array<FDOGParams>::class.java).toMutableList())


        layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        // Waits 100 ms so that layout has run and the view bounds are real. If the bars overlap
        // the bottom container, they are pinned above it with no top margin and centered.
        seekBarSecondLineContainer.postDelayed({
            if (barsMainContainer.bottom > bottomContainer.top)
            {
                Log.v("fineTune_bars", "bars container is too big")
                barsMainContainer.apply {

                    (layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ABOVE, R.id.bottom_container)
                    (layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
                    gravity = Gravity.CENTER
                }
            }
        }, 100)


        widthSeekHeader.text = "Width".localized()
        contoursSeekHeader.text = "Contours".localized()
        detailsSeekHeader.text = "Details".localized()
        shadowsSeekHeader.text = "Shadows".localized()

        btnDone.text = "ReadyToStartQuestion".localized()

        mainImage.setOnClickListener(mainImageCickListener)

        // Toggles between the bars panel and the presets list; the button label always names the
        // panel that is currently hidden.
        btnPresetsAdjustments.setOnClickListener {
            if (isPresetsVisible)
                showAdjustmentsBars()
            else
                showPresets()

            isPresetsVisible = !isPresetsVisible
        }

        btnBg = rootView.findViewById(R.id.btn_bg)

        btnDone.setOnClickListener(btnDoneCLickListener)

        // Each range is a two-element [min, max] array. Ranges parsed before a failure stay
        // applied, and the ones after it keep their defaults, because the catch block is empty.
        val tmpMin: FloatArray
        try {
            tmpMin = Gson().fromJson(AppConfig.getStringByPath("cpxFilterRanges/blackness"), FloatArray::class.java)
            shadowsMin = tmpMin[0]
            shadowsMax = tmpMin[1]

            val textureParams: FloatArray = Gson().fromJson(AppConfig.getStringByPath("cpxFilterRanges/contours"), FloatArray::class.java)
            contoursMin = textureParams[0]
            contoursMax = textureParams[1]

            val mosaicParams: FloatArray = Gson().fromJson(AppConfig.getStringByPath("cpxFilterRanges/lineWidth"), FloatArray::class.java)
            widthMin = mosaicParams[0]
            widthMax = mosaicParams[1]

            val grainParams: FloatArray = Gson().fromJson(AppConfig.getStringByPath("cpxFilterRanges/details"), FloatArray::class.java)
            detailsMin = grainParams[0]
            detailsMax = grainParams[1]
        } catch (e: Exception) {
        }
        btnBg.setOnClickListener(btnBgClickListener)

        // Runs after the ranges are parsed so that the bar positions use the configured ranges,
        // and before the seek listeners are attached.
        initFirstFilter()

        widthSeek.setOnSeekBarChangeListener(seekListener)
        contoursSeek.setOnSeekBarChangeListener(seekListener)
        detailsSeek.setOnSeekBarChangeListener(seekListener)
        shadowsSeek.setOnSeekBarChangeListener(seekListener)

        btnHelp.setOnClickListener { IntercomHelper.startIntercom(AnalyticsTypes.Value.topBar) }
        btnBack.setOnClickListener { activity?.onBackPressed() }

        // The presenter gets weak references to the context and to this view.
        presenter = FineTunePPPresenter(WeakReference(context!!), WeakReference(this))

        // The picker launches only on first creation, so recreating the fragment does not prompt
        // for an image again.
        if (savedInstanceState == null) {
            requestImage()
        }


        // The screen starts off to the right and stays hidden until processAndShowFirstPreset
        // slides it to 0.
        rootView.translationX = Utils.screenWidth.toFloat()

        return rootView
    }

    /**
     * Saves the current bar state through the presenter. The result callback is moved onto the UI
     * thread, marks the state saved only on success, always hides loading and then always runs
     * finishCallback.
     */
    fun saveCurrentConfig(finishCallback : () -> Unit) {
        (activity as MainActivity).showLoading()
        val params = FDOGParams(
            getBlacknessLevel(),
            getContoursLevel(),
            getLineWidthLevel(),
            getDetailsLevel(),
            blur = !isBackgroundEnabled
        )


        presenter.saveCurrentConfiguration(params) {
            activity?.runOnUiThread {
                if (it)
                {
                    btnSaveItem.setImageResource(R.drawable.btn_save_item_active)
                    isCurrentConfigSaved = true
                }
                (activity as MainActivity).hideLoading()
                finishCallback.invoke()
            }

        }
    }

    /**
     * Posted to the UI thread, because the presenter can call it as an IView callback as well as
     * from the local listeners.
     */
    override fun resetSaveItemBtn() {
        activity?.runOnUiThread {
            isCurrentConfigSaved = false
            btnSaveItem.setImageResource(R.drawable.btn_save_item_inactive)
        }
    }

    /**
     * Applies a saved item: reloads the presets for its background mode, moves the bars while
     * renders are suppressed and sets background mode from the stored blur. The background button
     * is shown only when the background was removed. The method then renders once with
     * vectorizing, marks the state saved and pops the child back stack, which closes the
     * saved-items panel.
     */
    override fun showConfiguration(savedItem : ISavedItemsContract.SavedItem, wasBackgroundRemoved : Boolean) {
        activity?.runOnUiThread {

            reloadPresets(wasBackgroundRemoved)

            originalImageUrl = savedItem.originalImageUri.toString()

            isSeekBarTouchable = false
            setSeekBarsPositions(savedItem.configuration as FDOGParams)
            isSeekBarTouchable = true

            isBackgroundEnabled = !(savedItem.configuration as FDOGParams).blur

            if (isBackgroundEnabled) btnBg.setImageResource(R.drawable.ic_bg_button_on)
            else btnBg.setImageResource(R.drawable.ic_bg_button_off)

            if (!wasBackgroundRemoved)
            {
                btnBg.visibility = View.GONE
            }
            else
            {
                btnBg.visibility = View.VISIBLE
            }



            processCurrentPreset(true)

            btnSaveItem.setImageResource(R.drawable.btn_save_item_active)
            isCurrentConfigSaved = true
            (activity as MainActivity).hideLoading()

            childFragmentManager.popBackStack()
        }
    }

    override fun showError() {
        activity?.runOnUiThread{
            (activity as MainActivity).hideLoading()
            (activity as MainActivity).showErrorMessageBox()
        }
    }

    /**
     * Renders the vectorized result to imageUrl and hides loading again. The share dialog opens
     * only if the file at that path exists.
     */
    fun btnShareClicked() {
        processCurrentImageVectorized()

        val file = File(Uri.parse(imageUrl)?.path ?: "")
        (activity as MainActivity).hideLoading()

        if (file.exists()) {
            Utils.showDrawWithSolroroShareDialog(file, (activity as MainActivity) as Activity)
        }
    }

    /**
     * Toggles the saved state. A saved state drops the last stored configuration; an unsaved one
     * asks the presenter to store the current params. The flag flips at once, and
     * showItemSaveError sets it back to false if storing fails.
     */
    fun btnSaveItemClicked() {
        if (!mSaveItemButtonEnabled)
            return

        if (isCurrentConfigSaved)
        {
            btnSaveItem.setImageResource(R.drawable.btn_save_item_inactive)

            presenter.removeLastConfiguration()
        }
        else
        {
            (activity as MainActivity).showLoading()

            val params = FDOGParams(
                getBlacknessLevel(),
                getContoursLevel(),
                getLineWidthLevel(),
                getDetailsLevel(),
                blur = !isBackgroundEnabled
            )

            presenter.btnSaveItemClicked(params)
        }

        isCurrentConfigSaved = !isCurrentConfigSaved

    }

    /**
     * Lets the presenter block save taps, for example while a save is still in progress.
     */
    override fun setSaveItemButtonEnabled(enabled: Boolean) {
        mSaveItemButtonEnabled = enabled
    }

    override fun showLoading() {
        (activity as MainActivity).showLoading()
    }

    /**
     * The presenter's success path for btnSaveItemClicked; the flag has already been flipped
     * there, so only the icon and the snackbar change here.
     */
    override fun showItemSavedNotification() {
        activity?.runOnUiThread {
            (activity as MainActivity).hideLoading()
            btnSaveItem.setImageResource(R.drawable.btn_save_item_active)

            NotificationSnackbar(
                context = context!!,
                rootView = overlayFrame,
                text = "SavedPPItemAdded".localized()
                )
                .show()
        }
    }

    /**
     * Restores the unsaved state that btnSaveItemClicked set optimistically, then reports the
     * failure in the overlay frame.
     */
    override fun showItemSaveError() {
        activity?.runOnUiThread {
            (activity as MainActivity).hideLoading()
            isCurrentConfigSaved = false
            btnSaveItem.setImageResource(R.drawable.btn_save_item_inactive)
            NotificationSnackbar(
                context = context!!,
                rootView = overlayFrame,
                text = "SavedItemCouldNotAdd".localized()
                )
                .show()
        }
    }

    /**
     * Shows loading and renders with the third flag set; the returned bitmap is ignored. Callers
     * read the written files afterwards and hide loading themselves.
     */
    fun processCurrentImageVectorized() {
        (activity as MainActivity).showLoading()

        val params = FDOGParams(
            getBlacknessLevel(),
            getContoursLevel(),
            getLineWidthLevel(),
            getDetailsLevel(),
            blur = !isBackgroundEnabled
        )

        presenter.processImageWithPreset(params, true, true)
    }

    /**
     * Slides the bars back to 0 and moves the list off to the right by the bars' width, both over
     * 500 ms.
     */
    fun showAdjustmentsBars() {
        btnPresetsAdjustments.text = "Presets".localized()
        barsMainContainer.clearAnimation()
        recyclerView.clearAnimation()
        barsMainContainer.animate().translationX(0f).setDuration(500)
        recyclerView.animate().translationX(barsMainContainer.width.toFloat()).setDuration(500)
    }

    /**
     * The first time it runs, the list is still invisible, so it is sized to the bars' width and
     * placed just off to the right before becoming visible. It then slides in while the bars slide
     * out to the left.
     */
    fun showPresets() {
        btnPresetsAdjustments.text = "Adjustments".localized()
        barsMainContainer.clearAnimation()
        recyclerView.clearAnimation()
        barsMainContainer.animate().translationX(-barsMainContainer.width.toFloat()).setDuration(500)
        if (recyclerView.visibility == View.INVISIBLE)
        {
            recyclerView.apply {
                layoutParams.width = barsMainContainer.width
                translationX = barsMainContainer.width.toFloat()

                this.visibility = View.VISIBLE
            }

        }
        recyclerView.animate().translationX(0f).setDuration(500)
    }

    /**
     * The inverse of the get*Level functions: it maps a value into its range on a 0..100 scale.
     * For example, contours 2.0 in 1..3 gives progress 50. Callers clear isSeekBarTouchable first
     * so that these four assignments don't start four renders.
     */
    fun setSeekBarsPositions(preset: FDOGParams) {
        widthSeek.progress = (100 * (preset.lineWidth - widthMin) / (widthMax - widthMin)).roundToInt()
        contoursSeek.progress = (100 * (preset.contours - contoursMin) / (contoursMax - contoursMin)).roundToInt()
        detailsSeek.progress = (100 * (preset.details - detailsMin) / (detailsMax - detailsMin)).roundToInt()
        shadowsSeek.progress = (100 * (preset.blackness - shadowsMin) / (shadowsMax - shadowsMin)).roundToInt()
    }

    /**
     * With no presets, it only empties the list. Otherwise it takes the background mode and the
     * bar positions from the first preset.
     */
    fun initFirstFilter() {
        if (presets.size == 0)
            handleEmptyPresetsArray()
        else {
            if (presets[0].blur) btnBg.setImageResource(R.drawable.ic_bg_button_off)
            else btnBg.setImageResource(R.drawable.ic_bg_button_on)

            isBackgroundEnabled = !presets[0].blur

            isSeekBarTouchable = false
            setSeekBarsPositions(presets[0])
            isSeekBarTouchable = true
        }
    }

    /**
     * Linear map from progress to value. For example, shadows at progress 40 in 0..1 gives 0.4,
     * and details at 25 in 0..150 gives 37.5.
     */
    fun getBlacknessLevel() = shadowsSeek.progress * (shadowsMax - shadowsMin) / 100.0f + shadowsMin

    fun getContoursLevel() = contoursSeek.progress * (contoursMax - contoursMin) / 100.0f + contoursMin

    fun getDetailsLevel() = detailsSeek.progress * (detailsMax - detailsMin) / 100.0f + detailsMin

    fun getLineWidthLevel() = widthSeek.progress * (widthMax - widthMin) / 100.0f + widthMin

    /**
     * Set in startCropper and reused by goToPreviousScreen to reopen the cropper on the same
     * image.
     */
    var lastImagePath = ""

    /**
     * ACTION_GET_CONTENT limited to image MIME types; the result arrives in onActivityResult with
     * RESULT_LOAD_IMAGE.
     */
    fun requestImage() {
        val pickPhoto = Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickPhoto.type = "image/*"
        startActivityForResult(pickPhoto, RESULT_LOAD_IMAGE)
    }

    /**
     * Shows the loading overlay for every result. A picked image goes to the presenter, and
     * cancelling the picker leaves the screen. A finished crop stores the crop state and tells the
     * presenter, while cancelling the crop reopens the picker. Any other result code shows an
     * error box.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        (activity as MainActivity).showLoadingOverlay(100)
        (activity as MainActivity).showLoading()
        if (requestCode == RESULT_LOAD_IMAGE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                presenter.imageSelected(data)
            } else if (resultCode == Activity.RESULT_CANCELED) {
                pictureSelectCancelled()
            } else {
                (activity as MainActivity).showErrorMessageBox()
            }
        } else if (requestCode == RESULT_CROP_IMAGE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                lastCropperMatrixInfo = data.getSerializableExtra(CropImageActivity.MATRIX_INFO) as MatrixInfo?
                Log.v("crop_tag", "cropped")
                presenter.imageCropped()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                requestImage()
            } else {
                (activity as MainActivity).showErrorMessageBox()
            }
        }
    }

    /**
     * Called by the presenter once the cropped image is ready. It reloads the presets for the
     * background mode and resets the bars to the first preset. It renders that preset (or the
     * current bar state when there are no presets), then slides the screen in over 300 ms after a
     * 400 ms delay and reports back through imageSet.
     */
    override fun processAndShowFirstPreset(backgroundRemoved : Boolean) {
        activity?.runOnUiThread{

            resetSaveItemBtn()

            reloadPresets(backgroundRemoved)

            if (!backgroundRemoved)
            {
                btnBg.visibility = View.GONE
            }
            else
            {
                btnBg.visibility = View.VISIBLE
            }

            initFirstFilter()

            // With no presets, the bars keep their earlier positions and the render uses them.
            if (presets.size == 0) processCurrentPreset(true)
            else {
                curBitmap = presenter.processImageWithPreset(presets[0], true)
                mainImage.setImageBitmap(curBitmap)
            }

            (activity as MainActivity).hideLoading()

            rootView.animate()
                .translationX(0f)
                .setDuration(300)
                .setStartDelay(400)
                .setInterpolator(DecelerateInterpolator())


            presenter.imageSet()
        }
    }

    /**
     * Clears the list so that no stale thumbnails remain.
     */
    fun handleEmptyPresetsArray() {
        (activity as MainActivity).hideLoading()
        adapter.items.clear()
        adapter.notifyDataSetChanged()
    }

    /**
     * The presenter signals that thumbnail generation has begun, so the list is rebuilt with one
     * placeholder entry per preset.
     */
    override fun processingStarted() {
        setPresetsAdapter()
    }

    /**
     * Refreshes one thumbnail once the presenter has written the file for preset index position.
     */
    override fun updatePictureAtPosition(position: Int) {
        activity?.runOnUiThread {
            Log.v("presets_tag", "Notyfying item $position")
            adapter.notifyItemChanged(position)
        }
    }

    /**
     * Builds one entry per preset with indexed file names, for example preset_with_bg_2.jpg and
     * preset_2.png for index 2. It evicts each image URI from Fresco so regenerated files replace
     * cached ones. Reassigning the adapter makes the list bind all rows again.
     */
    fun setPresetsAdapter() {
        activity?.runOnUiThread {
            Log.v("presets_tag", "\n---------------\nSET PRESETS ADAPTER\n-------------\n")
            val pipeline = Fresco.getImagePipeline()

            val galleryItems = arrayListOf<GalleryItemDataModel>()

            for (i in 0 until presets.size) {
                val imageUrl = "file://" + context!!.filesDir.absolutePath + File.separator + PersonalPhotosModel.PRESETS_FOLDER + File.separator + "preset_with_bg_" + i + ".jpg"
                val outlineUrl = "file://" + context!!.filesDir.absolutePath + File.separator + PersonalPhotosModel.PRESETS_FOLDER + File.separator + "preset_" + i + ".png"
                val originalImageUrl = File(context!!.filesDir.absolutePath + File.separator + "PP/lastPPImage.png").toURI().toString()

                galleryItems.add(
                    GalleryItemDataModel(
                        name = "PPPaintingTitle".localized().toString(),
                        isPersonalPhoto = true,
                        url = imageUrl,
                        outline = outlineUrl,
                        filterUid = presets[i].uid,
                        original = originalImageUrl)
                )
                pipeline.evictFromCache(Uri.parse(imageUrl))
            }

            adapter.items.clear()
            adapter.items.addAll(galleryItems)
            recyclerView.adapter = adapter
        }
    }

    /**
     * Opens the cropper on imagePath. A crop state and an initial rectangle are added only when
     * given, and the rectangle's edges are passed as floats.
     */
    override fun startCropper(imagePath: String, bb: Rect?, matrixInfo: MatrixInfo?) {
        lastImagePath = imagePath
        (activity as MainActivity).hideLoading()
        val intent = Intent(context, CropImageActivity::class.java)
        intent.putExtra(CropImageActivity.SOURCE_URL, imagePath)
        matrixInfo?. let {
            intent.putExtra(CropImageActivity.MATRIX_INFO, it)
        }

        bb?.let {
            intent.putExtra(CropImageActivity.INIT_RECT_LEFT, it.left.toFloat())
            intent.putExtra(CropImageActivity.INIT_RECT_TOP, it.top.toFloat())
            intent.putExtra(CropImageActivity.INIT_RECT_RIGHT, it.right.toFloat())
            intent.putExtra(CropImageActivity.INIT_RECT_BOTTOM, it.bottom.toFloat())
            Log.v("FACE_RECT", "${it.left} ${it.top} ${it.right} ${it.bottom}")
        }

        startActivityForResult(intent, RESULT_CROP_IMAGE)
    }

    /**
     * needVectorize is false during drag previews. The presenter call runs on the calling thread,
     * and only the image update is posted to the UI thread.
     */
    fun processCurrentPreset(needVectorize : Boolean) {

        val params = FDOGParams(
            getBlacknessLevel(),
            getContoursLevel(),
            getLineWidthLevel(),
            getDetailsLevel(),
            blur = !isBackgroundEnabled
        )


        val bitmap = presenter.processImageWithPreset(params, needVectorize)

        curBitmap = bitmap

        activity?.runOnUiThread {
            mainImage.setImageBitmap(bitmap)

        }

    }

    /**
     * Opens saved items as a child fragment in the overlay frame, sliding in from the right. A
     * deleted item resets the save button if it was the last saved one, a picked item is loaded;
     * showConfiguration closes it by popping the child back stack.
     */
    fun showSavedItemsFragment() {
        val frag = SavedItemsFragment.newInstance(
            SavedItemsFragment.SavedItemsType.PP,
            SavedItemsCheckAction,
            SavedItemsLoadAction
            )
        val trans = childFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
            .add(R.id.fine_tune_pp_frame, frag, SavedItemsFragment.TAG)
            .addToBackStack(SavedItemsFragment.TAG)

        trans.commit()
    }

    /**
     * The pending action is stored on the fragment before the dialog opens, so both buttons reach
     * it through the Fragment they receive.
     */
    fun showSaveChangesDialog(buttonCallback : () -> Unit) {
        currentDialogButtonCallback = buttonCallback
        // Continue with the pending action without saving
        val discardChangesAction: (Fragment) -> Unit = { fragment ->
            (fragment as? FineTunePPFragment)?.currentDialogButtonCallback?.invoke()
        }
        // Save the current configuration, then continue with the pending action
        val saveChangesAction: (Fragment) -> Unit = { fragment ->
            (fragment as? FineTunePPFragment)?.let { fineTune ->
                fineTune.saveCurrentConfig { fineTune.currentDialogButtonCallback?.invoke() }
            }
        }
        (activity as MainActivity).showDialogBox(SpannableString("SaveChangesDialogTitle".localized().toString().uppercase()),
                                                 "SaveChangesDialogBody".localized(),
            buttons = arrayOf(
                DialogBoxFragment.DialogBoxButton(discardChangesAction).apply { text = "VideoUndoActionButton".localized() },
                DialogBoxFragment.DialogBoxButton(saveChangesAction).apply { text = "SaveChangesDialogSaveButton".localized() }
                ))
    }

    /**
     * Cancelling the picker leaves no image to edit, so it hides loading and the toolbar and pops
     * the activity's back stack.
     */
    fun pictureSelectCancelled() {
        (activity as MainActivity).hideLoading()
        (activity as MainActivity).hideToolBar()
        activity?.supportFragmentManager?.popBackStack()
    }

    val PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 30

    /**
     * Requests read access to external storage; the answer arrives in onRequestPermissionsResult
     * with code 30.
     */
    override fun requestStoragePermissions() {
        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PICK_IMAGE_PERMISSIONS_REQUEST_CODE)
    }

    /**
     * Only a grant for code 30 continues, through presenter.permissionGranted; a denial or an
     * empty result does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PICK_IMAGE_PERMISSIONS_REQUEST_CODE -> when {
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED -> presenter.permissionGranted()
            }
        }
    }

    /**
     * Tells the presenter before the view is torn down, while the references it holds are still
     * valid.
     */
    override fun onDestroyView() {
        presenter.onDestroy()
        super.onDestroyView()
    }

    /**
     * An open child panel is closed first. Otherwise it goes back to the cropper, after the
     * save-changes dialog when the state is unsaved. It always returns false.
     */
    override fun onBackPressed(): Boolean {
        if (childFragmentManager.fragments?.size ?: 0 > 0)
            childFragmentManager.popBackStack()
        else
        {
            if (!isCurrentConfigSaved)
            {
                showSaveChangesDialog {
                    goToPreviousScreen()
                }
            }
            else
            {
                goToPreviousScreen()
            }
        }
        return false
    }

    /**
     * Parses the preset list from config again. When the background was not removed, every preset
     * with blur set is dropped, matching the hidden background button.
     */
    fun reloadPresets(wasBackgroundRemoved : Boolean) {
        presets = ArrayList(Gson().fromJson(AppConfig.getStringByPath("cpxFilterParams"), Array<FDOGParams>::class.java).toMutableList())

        if (!wasBackgroundRemoved)
            presets.removeAll {
                it.blur
            }
    }

    /**
     * Cancels processing, slides the screen off to the left and then parks it at the right edge
     * ready for the next slide-in. It reopens the cropper with the last image and crop state.
     */
    fun goToPreviousScreen() {
        presenter.processingCancelled()
        (activity as MainActivity).hideLoading()

        rootView.animate()
            .translationX(-Utils.screenWidth.toFloat())
            .setDuration(300)
            .withEndAction {
                rootView.translationX = Utils.screenWidth.toFloat()
            }
        startCropper(lastImagePath, null, lastCropperMatrixInfo)
    }

}
