/*
 * Scans a box code with the camera through a ZXing BarcodeView and hands the first valid code to
 * the presenter for PIN entry. The product string travels from newInstance through the fragment
 * arguments into mProduct in onCreate, and is passed on with the code. onCreateView sizes the
 * scanner overlay, sets up the decoder and starts continuous decoding; onResume and onPause then
 * resume and pause the camera. The presenter must be assigned from outside, otherwise button
 * clicks and scans reach nothing.
 */
package com.solroro.canvas.View.Fragment.BoxActivation

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.solroro.canvas.Contracts.IBoxActivationContract
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Fragment.BaseFragment
import com.solroro.canvas.View.Fragment.Login.LoginPinCodeFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.DecodeFormatManager
import com.google.zxing.client.android.DecodeHintManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.journeyapps.barcodescanner.camera.CameraSettings

import kotlin.math.roundToInt

class BoxActivationScanCodeFragment : Fragment(), BaseFragment {



    /**
     * Cleared once a code is accepted and nothing here sets it back to true, so every later decode
     * result for this instance is ignored.
     */
    var isScanning = true;
    var mProduct = ""

    companion object {

        val TAG = "BoxActivationScanCodeFr"
        val PRODUCT = "PRODUCT"

        /**
         * Stores the product under the PRODUCT key so that onCreate can read it back after the
         * fragment is recreated.
         */
        fun newInstance(product: String) = BoxActivationScanCodeFragment()
                .apply {
                    val bundle = Bundle()
                    bundle.putString(PRODUCT, product)
                    arguments = bundle
                }
    }


    override fun configureToolBar(isFirstTime: Boolean) {
        super.configureToolBar(isFirstTime)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key yields an empty product string.
            mProduct = it.getString(PRODUCT, "")
        }
    }

    var presenter: IBoxActivationContract.IPresenter? = null

    lateinit var rootView: View

    lateinit var scannerTitleText: TextView
    lateinit var barcodeView: BarcodeView
    lateinit var btnEnterCode: TextView
    lateinit var scannerFrame: View
    lateinit var scannerBgTop: View
    lateinit var btnBack: View


    /**
     * Limits the camera prompt to one per fragment instance; after a denial, later onResume calls
     * leave the camera paused.
     */
    var askedPermission: Boolean = false
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this request.
     */
    val cameraPermissionReqCode: Int = 1


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_box_activation_scan_code, container, false)


        scannerTitleText = rootView.findViewById(R.id.scanner_title);
        barcodeView = rootView.findViewById(R.id.barcode_scanner);
        btnEnterCode = rootView.findViewById(R.id.btn_enter_code);
        scannerFrame = rootView.findViewById(R.id.scanner_frame);
        scannerBgTop = rootView.findViewById(R.id.scanner_bg_top);

        btnBack = rootView.findViewById(R.id.btn_back);

        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }

        scannerTitleText.text = "BarcodeScanTheBox".localized();


        // The frame is a square whose side is the screen width less Utils.dpTopx(50f), e.g. 1080 -
        // 150 = 930.
        val frameWidth = Utils.getScreenWidth() - Utils.dpTopx(50f)

        scannerFrame.layoutParams.width = frameWidth
        scannerFrame.layoutParams.height = frameWidth


        val density = 1.2f

        // Half of the height left over beside the frame, scaled by 1.2 and rounded; with a screen
        // height of 2340 and a frame of 930, (2340 - 930) / 2 = 705, and 705 * 1.2 = 846.
        scannerBgTop.layoutParams.height =
            (((Utils.getScreenHeight() - frameWidth) / 2f) * density).roundToInt()


        btnEnterCode.text = "EnterCodeManually".localized();
        btnEnterCode.setOnClickListener {
            presenter?.enterCodeManualClicked();
        }

        val formats: MutableList<BarcodeFormat> = ArrayList()
        formats.add(BarcodeFormat.QR_CODE)
        formats.add(BarcodeFormat.CODE_39)

        barcodeView.decoderFactory =
            DefaultDecoderFactory(formats)

        // Reads the intent of the hosting activity; requireActivity throws if the fragment is not
        // attached.
        val intent = with(requireActivity()) {
            intent
        }
        initBarcodeView(intent);


        // start scanning
        barcodeView.decodeContinuous(barcodeCallBack)


        return rootView
    }


    /**
     * Builds the camera settings and the decoder factory from optional intent extras, namely
     * decode formats, hints, camera id, scan type and character set. Because it runs after the
     * factory above is set, the factory assigned here is the one in use when decoding starts.
     */
    fun initBarcodeView(intent: Intent) {
        val decodeFormats: Set<BarcodeFormat>? = DecodeFormatManager.parseDecodeFormats(intent)
        val decodeHints: Map<DecodeHintType, *>? = DecodeHintManager.parseDecodeHints(intent)

        val settings = CameraSettings()
        if (intent.hasExtra("SCAN_CAMERA_ID")) {
            val cameraId = intent.getIntExtra("SCAN_CAMERA_ID", -1)
            // An absent or negative id leaves the camera choice to CameraSettings defaults.
            if (cameraId >= 0) {
                settings.requestedCameraId = cameraId
            }
        }
        val scanType = intent.getIntExtra("SCAN_TYPE", 0)
        val characterSet = intent.getStringExtra("CHARACTER_SET")

        val multiFormatReader = MultiFormatReader()
        multiFormatReader.setHints(decodeHints)

        barcodeView.cameraSettings = settings
        barcodeView.decoderFactory = DefaultDecoderFactory(decodeFormats, decodeHints, characterSet, scanType)
    }


    override fun onPause() {
        super.onPause()
        // Releases the camera while the fragment is not in front; onResume starts it again.
        barcodeView.pause()
    }

    override fun onResume() {
        super.onResume()

        // Camera permission is requested at runtime from API 23 on; below that the camera is
        // resumed directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            openCameraWithPermission()
        } else {
            barcodeView.resume()
        }
    }

    private fun openCameraWithPermission() {
        // The cast throws if the host is not an AppCompatActivity.
        val abc: AppCompatActivity = activity as AppCompatActivity
        if (ContextCompat.checkSelfPermission(abc, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume()
        } else if (!askedPermission) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), cameraPermissionReqCode)
            askedPermission = true
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        if (requestCode == cameraPermissionReqCode) {
            // An empty result array means the request was cancelled. Only the first entry is
            // checked because only CAMERA was requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                barcodeView.resume()
            }
        }
    }

    override fun onBackPressed(): Boolean {
        return true
    }

    var barcodeCallBack = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult?) {
            if (!isScanning) {
                return
            }
            result?.let {
                // A result with no text leaves the let without doing anything.
                val boxCode = it.text ?: return@let
                // Accepts only ASCII digits. An empty string passes this test, but the length
                // check rejects it.
                fun String.isNumeric() = all { char -> char in '0'..'9' }

                // box codes are exactly 8 digits
                if (boxCode.isNumeric() && boxCode.length == 8) {
                    Log.v(TAG, boxCode)
                    AnalyticsUtils.logAmplitudeEvent(
                        AnalyticsTypes.Event.boxCodeScanned,
                        mapOf(AnalyticsTypes.Parameter.code to boxCode)
                    )

                    // Cleared before the presenter call so that later frames decoding the same
                    // code are not forwarded again. For example, "12345678" is forwarded once,
                    // while "1234567A" or "123456789" are ignored and scanning goes on.
                    isScanning = false

                    presenter?.proceedPinCode(
                        LoginPinCodeFragment.PinCodeType.Box.name,
                        boxCode,
                        product = mProduct
                    );


                }


            }
        }

        // Candidate points are not used to draw anything.
        override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {
        }
    }


}
