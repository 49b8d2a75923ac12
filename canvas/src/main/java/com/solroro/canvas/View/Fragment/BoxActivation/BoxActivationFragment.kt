/*
 * Shows the screen where a user either starts connecting a box they own or learns about buying
 * one. It also hosts the connection steps as child fragments stacked in activate_box_frame.
 * onCreate reads the product key and an optional finish callback from the arguments. onCreateView
 * binds the views, creates a BoxActivationPresenter and looks up the buy video and checkout link
 * in AppConfig. The presenter reports back through the IView methods, which find the live child
 * screen by its tag to route errors; on success the callback runs and this fragment's own
 * back-stack entry is popped from the parent.
 */
package com.solroro.canvas.View.Fragment.BoxActivation

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannedString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.solroro.canvas.Contracts.IBoxActivationContract
import com.solroro.canvas.Contracts.IPinCodeSupportPresenter
import com.solroro.canvas.Presenter.BoxActivationPresenter
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Activity.VideoPlayerActivity
import com.solroro.canvas.View.Activity.WebActivity
import com.solroro.canvas.View.Fragment.BaseFragment
import com.solroro.canvas.View.Fragment.DialogBoxFragment
import com.solroro.canvas.View.Fragment.Login.LoginPinCodeFragment
import java.io.Serializable

class BoxActivationFragment : Fragment(), BaseFragment, IBoxActivationContract.IView {

    companion object {
        val TAG = "BoxActivationActivateOrBuyFragment"
        val FINISH_CALLBACK = "FINISH_CALLBACK"
        val PRODUCT = "PRODUCT"

        /**
         * A null callback is not put into the bundle, so onCreate then reads null and no finish
         * callback is invoked.
         */
        fun newInstance(product: String, finishCallback: ((Fragment, Boolean) -> Unit)?): BoxActivationFragment {
            val boxActivationFragment = BoxActivationFragment()
            val bundle = Bundle()
            finishCallback?.let { bundle.putSerializable(FINISH_CALLBACK, it as Serializable) }
            bundle.putString(PRODUCT, product)
            boxActivationFragment.arguments = bundle
            return boxActivationFragment
        }
    }

    var presenter: IBoxActivationContract.IPresenter? = null

    /**
     * Restored from the arguments in onCreate and invoked only from boxActivationSuccess, always
     * with true.
     */
    private var finishCallback: ((Fragment, Boolean) -> Unit)? = null
    /**
     * Stays empty when no product argument was given, which makes the AppConfig lookups use paths
     * such as "products//buyNowVideo".
     */
    var mProduct: String = ""
    /**
     * These three are set in onCreateView; each is treated as absent when it is either null or
     * empty.
     */
    var buyNowVideoUrl: String? = ""
    var productSku:String? = ""
    var buyNowLink: String? = ""

    lateinit var rootView: View
    lateinit var headerText: TextView
    lateinit var iOwnText: TextView
    lateinit var btnConnect: View
    lateinit var btnConnectText: TextView
    lateinit var orText: TextView
    lateinit var buyText: TextView
    lateinit var btnBuy: View
    lateinit var btnBuyText: TextView
    lateinit var backBtn: View
    lateinit var orTextContainer: View

    override fun configureToolBar(isFirstTime: Boolean) {
        super<BaseFragment>.configureToolBar(isFirstTime)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            try {
                // If the stored value cannot be cast, the exception is printed and finishCallback
                // keeps its null default.
                finishCallback = it.getSerializable(FINISH_CALLBACK) as ((Fragment, Boolean) -> Unit)?
            } catch (e: Exception) {
                e.printStackTrace()
            }
            mProduct = it.getString(PRODUCT, "")
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_box_activation_activate_or_buy, container, false)
        headerText = rootView.findViewById(R.id.header_text)
        iOwnText = rootView.findViewById(R.id.i_own_text)
        btnConnect = rootView.findViewById(R.id.btn_connect)
        btnConnectText = rootView.findViewById(R.id.btn_connect_text)
        orText = rootView.findViewById(R.id.or_text)
        buyText = rootView.findViewById(R.id.buy_text)
        btnBuy = rootView.findViewById(R.id.btn_buy)
        btnBuyText = rootView.findViewById(R.id.btn_buy_text)
        backBtn = rootView.findViewById(R.id.btn_back)
        orTextContainer = rootView.findViewById(R.id.or_text_container)


        headerText.text = "StartExperienceLogin".localized()
        iOwnText.text = "IOwnABox".localized()
        btnConnectText.text = "ConnectMyBox".localized()
        orText.text = "Or".localized()
        buyText.text = "IWantToBuyLogin".localized()
        btnBuyText.text = "LearnMore".localized()

        // A new presenter is created on every view creation, and the child screens receive this
        // same instance through setPresenter.
        presenter = BoxActivationPresenter(this)

        backBtn.setOnClickListener { activity?.onBackPressed() }
        buyNowVideoUrl = AppConfig.getStringByPath("products/" + mProduct + "/buyNowVideo")
        productSku = AppConfig.getStringByPath("products/" + mProduct + "/sku/box")
        // {sku} is replaced by productSku, or by nothing when that is null, and {content} by
        // "connect-my-box"; a missing config entry leaves buyNowLink null.
        buyNowLink = AppConfig.getStringByPath("store/inAppCheckoutURL")?.replace("{sku}", productSku.orEmpty())?.replace("{content}", "connect-my-box")

        // The buy row and the "or" separator are hidden only when both the checkout link and the
        // video URL are absent. Otherwise the same listener is attached, and it decides at click
        // time between the video and the web page.
        if (buyNowLink == null || buyNowLink == "") {
            if (buyNowVideoUrl == null || buyNowVideoUrl == "") {
                btnBuy.visibility = View.GONE
                buyText.visibility = View.GONE
                orTextContainer.visibility = View.GONE
            } else {
                btnBuy.setOnClickListener(btnBuyNowClickListener)
            }
        } else {
            btnBuy.setOnClickListener(btnBuyNowClickListener)
        }

        btnConnect.setOnClickListener(btnConnectClickListener)

        return rootView
    }

    override fun showScanFragment() {
        // The scan screen shares this fragment's presenter, so scan results flow back into the
        // IView methods below.
        val boxActivationScanCodeFragment = BoxActivationScanCodeFragment.newInstance(mProduct)
        boxActivationScanCodeFragment.presenter = (presenter)

        // Children are added rather than replaced, so earlier steps stay in the frame underneath,
        // and each back-stack entry is named by the child's TAG.
        childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .add(R.id.activate_box_frame, boxActivationScanCodeFragment, BoxActivationScanCodeFragment.TAG)
                .addToBackStack(BoxActivationScanCodeFragment.TAG)
                .commit()
    }

    override fun showConnectedScreen() {
        Utils.hideKeyboard(requireContext(), rootView)

        (activity as MainActivity?)?.hideLoading()

        // The connected screen is added through childFragmentManager, so its parentFragment is
        // this fragment, and its callback reaches boxActivationSuccess here.
        val boxActivationConnectedFragment = BoxActivationConnectedFragment.newInstance {
            (it.parentFragment as? BoxActivationFragment)?.boxActivationSuccess()
        }

        childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_right)
                .add(R.id.activate_box_frame, boxActivationConnectedFragment, BoxActivationConnectedFragment.TAG)
                .addToBackStack(BoxActivationConnectedFragment.TAG)
                .commit()
    }

    override fun showScanCodeWrongPinError() {
        (activity as MainActivity?)?.hideLoading()
        // The pin screen is checked first and gets wrongPin. If there is no pin screen but a scan
        // screen exists, a dialog is shown; with neither, the generic error is used.
        when (val frag = childFragmentManager.findFragmentByTag(LoginPinCodeFragment.TAG)) {
            is LoginPinCodeFragment -> frag.wrongPin()
            else -> {
                if (childFragmentManager.findFragmentByTag(BoxActivationScanCodeFragment.TAG) is BoxActivationScanCodeFragment) {
                    showWrongCodeMessageBox()
                } else {
                    showError()
                }
            }
        }
    }

    override fun showWrongProductMessageBox(product: String?) {
        (activity as MainActivity?)?.hideLoading()
        // Uses the same routing as the wrong-pin case: the pin screen shows its own dialog, the
        // scan screen gets showWrongProductDialogBox, and otherwise the generic error is shown.
        when (val frag = childFragmentManager.findFragmentByTag(LoginPinCodeFragment.TAG)) {
            is LoginPinCodeFragment -> frag.showWrongProductDialog(product)
            else -> {
                if (childFragmentManager.findFragmentByTag(BoxActivationScanCodeFragment.TAG) is BoxActivationScanCodeFragment) {
                    showWrongProductDialogBox(product)
                } else {
                    showError()
                }
            }
        }
    }

    fun boxActivationSuccess() {
        (activity as MainActivity?)?.hideLoading()
        Utils.hideKeyboard(requireContext(), rootView)

        // The callback runs before the pop, while this fragment is still attached to its parent.
        finishCallback?.invoke(this, true)
        // POP_BACK_STACK_INCLUSIVE removes the parent's entry named TAG and everything above it,
        // so this only takes effect if the parent added this fragment under that name; without a
        // parent fragment nothing is popped.
        parentFragment?.childFragmentManager?.popBackStack(BoxActivationFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    override fun showPinCodeFragment() {
        val loginPinCodeFragment = LoginPinCodeFragment.newInstance(mProduct)
        // The presenter must also implement IPinCodeSupportPresenter for this cast to succeed.
        loginPinCodeFragment.presenter = (presenter as IPinCodeSupportPresenter?)
        loginPinCodeFragment.type = (LoginPinCodeFragment.PinCodeType.Box)

        childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .add(R.id.activate_box_frame, loginPinCodeFragment, LoginPinCodeFragment.TAG)
                .addToBackStack(LoginPinCodeFragment.TAG)
                .commit()
    }

    override fun showError() {
        (activity as MainActivity?)?.hideLoading()
        (activity as MainActivity?)?.showErrorMessageBox()
    }

    override fun onBackPressed(): Boolean {
        // The last entry in fragments is the most recently added child; with no children this is
        // null and the method returns true.
        val currentFragment = childFragmentManager.fragments.lastOrNull()
        if (currentFragment is BaseFragment) {
            // A child returning true is popped, and false tells the caller that back was handled
            // here. In every other case the method returns true to the caller.
            if (currentFragment.onBackPressed()) {
                childFragmentManager.popBackStack()
                return false
            }
        }
        return true
    }


    /**
     * Starts the connect flow by stacking the ready-to-scan screen, which gets the shared
     * presenter.
     */
    val btnConnectClickListener = View.OnClickListener {
        val boxActivationReadyToScanFragment = BoxActivationReadyToScanFragment.newInstance()
        boxActivationReadyToScanFragment.presenter = (presenter)

        childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .add(R.id.activate_box_frame, boxActivationReadyToScanFragment, BoxActivationReadyToScanFragment.TAG)
                .addToBackStack(BoxActivationReadyToScanFragment.TAG)
                .commit()
    }

    val btnBuyNowClickListener = View.OnClickListener {

        // The video takes priority, and the checkout link is passed along only when it is
        // non-empty so the player can offer it.
        if (buyNowVideoUrl != null && buyNowVideoUrl != "") {
            val buyNowVideoIntent = Intent(requireContext(), VideoPlayerActivity::class.java)
            buyNowVideoIntent.putExtra(VideoPlayerActivity.INTRO_VIDEO_URL, buyNowVideoUrl)
            buyNowVideoIntent.putExtra(VideoPlayerActivity.ORIENTATION, Configuration.ORIENTATION_PORTRAIT)
            buyNowVideoIntent.putExtra(VideoPlayerActivity.PRODUCT_SKU, productSku)
            if (buyNowLink != null && buyNowLink != "") {
                buyNowVideoIntent.putExtra(VideoPlayerActivity.BUY_NOW_URL, buyNowLink)
            }
            requireActivity().startActivity(buyNowVideoIntent)
            requireActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim)
        } else {
            // Only reached with a non-empty buyNowLink, because the listener is not attached when
            // both values are absent; the analytics event is logged only on this web path.
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.buyABoxTap, hashMapOf(
                    AnalyticsTypes.Parameter.screen to "connect-my-box",
                    AnalyticsTypes.Parameter.sku to productSku.orEmpty()))
            val buyNowWebpage = Intent(activity, WebActivity::class.java)
            buyNowWebpage.putExtra("url", buyNowLink)
            startActivity(buyNowWebpage)
        }
    }

    fun showWrongCodeMessageBox() {
        (activity as MainActivity).showDialogBox(
                body = "BoxWrongPINScan".localized(),
                buttons = arrayOf(DialogBoxFragment.DialogBoxButton {
                    // Both the button and the dialog's callback resume scanning, but only if the
                    // scan screen is still present.
                    val scanCodeFragment = childFragmentManager.findFragmentByTag(BoxActivationScanCodeFragment.TAG)
                    if (scanCodeFragment is BoxActivationScanCodeFragment) scanCodeFragment.isScanning = (true)
                }.also {
                    it.setText("GotIt".localized())
                }),
                closeAction = {
                    val scanCodeFragment = childFragmentManager.findFragmentByTag(BoxActivationScanCodeFragment.TAG)
                    if (scanCodeFragment is BoxActivationScanCodeFragment) scanCodeFragment.isScanning = (true)
                })
    }

    fun showWrongProductDialogBox(product: String?) {
        (activity as MainActivity?)?.showDialogBox(
                SpannedString(""),
                "WrongKitVersionBody".localized(),
                null,
                arrayOf(DialogBoxFragment.DialogBoxButton {
                    // The button opens the product feed for the product reported by the presenter;
                    // the callback below resumes scanning on the scan screen if it still exists.
                    if (it.activity is MainActivity) {
                        (it.activity as MainActivity).goToProductFeed(product)
                    }
                }.also { it.setText("WrongKitVersionButton".localized()) }),
                {
                    val scanCodeFragment = childFragmentManager.findFragmentByTag(BoxActivationScanCodeFragment.TAG)
                    if (scanCodeFragment is BoxActivationScanCodeFragment) scanCodeFragment.isScanning = (true)
                })
    }
}
