/*
 * Crops an image to a square with a uCrop fragment hosted in crop_container. onCreate reads the
 * source uri, an optional initial rect and matrix info from the intent extras, then initUcrop
 * builds the options and adds the fragment, or reuses the one restored after recreation. The crop
 * button calls cropAndSaveImage on that fragment. The fragment reports back through onCropFinish,
 * which attaches the fragment's current matrix info to the result intent and returns it with the
 * fragment's result code (RESULT_OK when there is no result). The fragment also calls
 * loadingProgress, which shows or hides a spinner over the root layout.
 */
package com.solroro.canvas.View.Activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.solroro.canvas.R
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Extensions.minWidthScaled
import com.solroro.canvas.View.CommonView.WindowWithSpinner
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import com.yalantis.ucrop.UCropFragment
import com.yalantis.ucrop.UCropFragmentCallback
import com.yalantis.ucrop.model.MatrixInfo

import java.io.File

class CropImageActivity : BaseActivity(), UCropFragmentCallback {
    lateinit var titleText: TextView
    lateinit var bodyText: TextView
    lateinit var btnBack: ImageView
    lateinit var btnCrop: TextView
    lateinit var rootLt: RelativeLayout
    lateinit var cropContainer: FrameLayout

    var imageUri: Uri = Uri.EMPTY
    var uCropFragment: UCropFragment? = null
    var isUcropInitialized = false
    var initialRectLeft: Float? = null
    var initialRectTop: Float? = null
    var initialRectRight: Float? = null
    var initialRectBottom: Float? = null
    var matrixInfo: MatrixInfo? = null

    var windowWithSpinner: WindowWithSpinner? = null

    companion object {

        val SOURCE_URL = "source_url"
        var INIT_RECT_LEFT = "INIT_RECT_LEFT"
        var INIT_RECT_TOP = "INIT_RECT_TOP"
        var INIT_RECT_RIGHT = "INIT_RECT_RIGHT"
        var INIT_RECT_BOTTOM = "INIT_RECT_BOTTOM"
        var MATRIX_INFO = "MATRIX_INFO"

        var FILE_NAME = "cropped_image.png"

        /**
         * All three checks must hold: API 23 or higher, READ_EXTERNAL_STORAGE not granted, and a
         * uri that cannot be opened. The last check runs only when the first two pass.
         */
        fun isReadExternalStoragePermissionsRequired(context: Context, uri: Uri?): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED && isUriRequiresPermissions(context, uri)
        }

        // Permissions are needed if the uri cannot be opened
        fun isUriRequiresPermissions(context: Context, uri: Uri?): Boolean {
            try {

                val resolver = context.contentResolver
                // A null uri becomes Uri.EMPTY, and any exception from opening counts as needing
                // permissions. A null stream throws nothing, so it counts as not needing them.
                resolver.openInputStream(uri ?: Uri.EMPTY)?.close()

            } catch (e: Exception) {
                return true
            }

            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop_image)


        btnCrop = findViewById(R.id.btn_crop)
        rootLt = findViewById(R.id.root_lt)
        titleText = findViewById(R.id.title)
        cropContainer = findViewById(R.id.crop_container)
        btnBack = findViewById(R.id.btn_back)
        bodyText = findViewById(R.id.body)

        (btnBack.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = 10.minWidthScaled()
        btnBack.layoutParams.width = 120.minWidthScaled()
        btnBack.layoutParams.height = 120.minWidthScaled()

        btnBack.setOnClickListener {
            onBackPressed()
        }

        titleText.text = ("PositionYourPhoto").localized()
        bodyText.text = ("DragToMove").localized()

        btnCrop.text = "ImReady".localized().toString().replace("\\", "")

        windowWithSpinner = WindowWithSpinner(this)
        windowWithSpinner?.addSpinner(rootLt)

        // A missing extra gives an empty string, which parses to an empty uri rather than null.
        imageUri =
            Uri.parse(intent.extras?.getString(CropImageActivity.SOURCE_URL, "") ?: "")

        // Bundle.getFloat returns 0 for an absent key. These fields are therefore null only when
        // the intent has no extras at all, and with extras present a missing rect becomes 0, 0, 0,
        // 0.
        initialRectLeft = intent.extras?.getFloat(CropImageActivity.INIT_RECT_LEFT)
        initialRectTop = intent.extras?.getFloat(CropImageActivity.INIT_RECT_TOP)
        initialRectRight = intent.extras?.getFloat(CropImageActivity.INIT_RECT_RIGHT)
        initialRectBottom = intent.extras?.getFloat(CropImageActivity.INIT_RECT_BOTTOM)
        matrixInfo = intent.extras?.getSerializable(CropImageActivity.MATRIX_INFO) as MatrixInfo?

        btnCrop.setOnClickListener {
            uCropFragment?.cropAndSaveImage()
        }

        initUcrop()
    }

    fun initUcrop() {

        // Guards against adding a second crop fragment to the same activity instance.
        if (isUcropInitialized) {
            return
        }

        Log.v("CROP_IMAGE_CATIVITY", "init_ucrop")
        isUcropInitialized = true

        // A fragment restored after recreation is reused rather than adding another one.
        val restoredFragment =
            supportFragmentManager.findFragmentByTag(UCropFragment.TAG) as UCropFragment?
        if (restoredFragment != null) {
            uCropFragment = restoredFragment
            return
        }

        val uCropOptions: UCrop.Options = UCrop.Options().apply {
            setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.NONE)
            setHideBottomControls(true)
            // The initial rect is applied only when all four edges are non-null.
            if (initialRectBottom != null && initialRectLeft != null && initialRectRight != null && initialRectTop != null) {
                withInitialRect(
                    initialRectLeft!!,
                    initialRectTop!!,
                    initialRectRight!!,
                    initialRectBottom!!
                )
            }

            // Restores the image position that an earlier onCropFinish sent back under
            // MATRIX_INFO.
            matrixInfo?.let {
                withInitialMatrixInfo(it)
            }
        }

        // The output always goes to the same file in cacheDir, so each crop overwrites the
        // previous one.
        val uCrop = UCrop.of(imageUri, (Uri.fromFile(File(cacheDir, FILE_NAME))))
            .withOptions(uCropOptions)
            .withAspectRatio(
                1F,
                1F
            )

        // The fragment takes its arguments from the intent extras that uCrop builds from the
        // source, destination and options set above.
        uCropFragment = uCrop.getFragment(uCrop.getIntent(this).extras)

        // commitAllowingStateLoss lets the fragment be added even after the activity state has
        // been saved.
        supportFragmentManager.beginTransaction()
            .add(
                R.id.crop_container,
                uCropFragment!!,
                UCropFragment.TAG
            )
            .commitAllowingStateLoss()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCropFinish(result: UCropFragment.UCropResult?) {
        // Attaching the fragment's matrix info lets the caller pass it back as MATRIX_INFO next
        // time and restore the same positioning.
        result?.mResultData?.putExtra(
            CropImageActivity.MATRIX_INFO,
            uCropFragment?.matrixInfo
        )

        setResult(
            result?.mResultCode ?: Activity.RESULT_OK,
            result?.mResultData
        )

        finish()
    }

    override fun finish() {
        super.finish()
        // Every finish, including the back button, closes the activity with a fade-out.
        overridePendingTransition(R.anim.no_anim, android.R.anim.fade_out)
    }

    override fun loadingProgress(showLoader: Boolean) {
        if (showLoader) {
            // Spinner changes are posted with runOnUiThread, so they run on the main thread
            // whatever thread the fragment calls from.
            runOnUiThread {
                windowWithSpinner?.showLoading()
            }

        } else {
            runOnUiThread {
                windowWithSpinner?.hideLoading()
            }

        }
    }
}
