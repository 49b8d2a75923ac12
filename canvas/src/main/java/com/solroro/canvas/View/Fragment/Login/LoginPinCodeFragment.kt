/*
 * Shows a pin-code entry screen whose header, label, digit count and keyboard behaviour depend on
 * the PinCodeType set before the view is built. When the pin field reports a finished entry, the
 * fragment shows loading and passes the code to the presenter. Event codes go to one presenter
 * call and every other type to another. The presenter answers through wrongPin or
 * showWrongProductDialog, which both clear the field. type, isEventFlow and presenter are plain
 * properties the caller sets; they are not stored in the arguments bundle.
 */
package com.solroro.canvas.View.Fragment.Login

import android.os.Bundle
import android.text.SpannedString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solroro.canvas.Contracts.IPinCodeSupportPresenter
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.CommonView.PinEntryEditText
import com.solroro.canvas.View.Fragment.BaseFragment
import com.solroro.canvas.View.Fragment.BoxActivation.BoxActivationScanCodeFragment
import com.solroro.canvas.View.Fragment.DialogBoxFragment

class LoginPinCodeFragment : Fragment(), BaseFragment {

    lateinit var rootView: View
    lateinit var headerText: TextView
    lateinit var label: TextView
    lateinit var pinField: PinEntryEditText
    lateinit var btnBack: View
    /**
     * Read only in onCreateView and the listeners, so it must be assigned before the view is
     * created for the texts and digit count to match.
     */
    var type: PinCodeType = PinCodeType.Permit
    var isEventFlow = false
    var mProduct: String = ""
    var presenter: IPinCodeSupportPresenter? = null



    companion object {
        val TAG = "LoginPinCodeFragment"

        val PRODUCT = "PRODUCT"

        fun newInstance(product: String? = null) = LoginPinCodeFragment().apply {
            arguments = Bundle().apply {
                putString(PRODUCT, product)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Missing arguments or a missing key leave mProduct as an empty string, which is still
            // passed to proceedPinCode.
            mProduct = it.getString(BoxActivationScanCodeFragment.PRODUCT, "")
        }
    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_login_pin_code, container, false)

        headerText = rootView.findViewById(R.id.header_text)
        label = rootView.findViewById(R.id.label)
        pinField = rootView.findViewById(R.id.pin_field)
        btnBack = rootView.findViewById(R.id.btn_back)
        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }
        // Permit gets a three-line header for the sent-email message. Box is reduced to one line
        // further down; the other types keep the layout's setting.
        if (type == PinCodeType.Permit) headerText.setLines(3)
        headerText.text = when (type) {
            PinCodeType.Event, PinCodeType.Permit -> "LoginEmailSent".localized()
            PinCodeType.Box -> "BarcodeEnterCode".localized()
            PinCodeType.EventCode -> "EnterEventCodeTitle".localized()
        }
        label.text = when (type) {
            PinCodeType.Event, PinCodeType.Permit -> "LoginEnterCode".localized()
            PinCodeType.Box -> "LoginEnterConfirmationCode".localized()
            PinCodeType.EventCode -> "LoginEnterCode".localized()
        }

        val loginPinCount = when (type) {
            PinCodeType.Event, PinCodeType.Permit -> LoginFragment.LOGIN_PIN_COUNT
            PinCodeType.Box -> LoginFragment.BOX_PIN_COUNT
            PinCodeType.EventCode -> LoginFragment.EVENT_PIN_COUNT
        }

        if (type == PinCodeType.Box)
            headerText.setLines(1)


        // The field width is the character width times the count plus one gap fewer than the
        // count. With a character width of 30, a scaled gap of 40 and six digits, that gives 30×6
        // + 40×5 = 380.
        pinField.setMaxLength(loginPinCount)

        // Width fits all pin characters plus the scaled gaps between them
        (pinField.layoutParams as RelativeLayout.LayoutParams).width =
                Math.round(pinField.charWidth * loginPinCount + Utils.calculateMinWidthScaledValue(44) * (loginPinCount - 1))
        pinField.setOnPinEnteredListener(pinCodeEnteredListener)
        // Posting defers focus until the field is attached. Only Box and EventCode open the
        // keyboard automatically.
        pinField.post {
            pinField.requestFocus()
            if (type == PinCodeType.Box || type == PinCodeType.EventCode) Utils.showKeyboard(requireContext())
        }

        return rootView
    }

    /**
     * Loading stays visible until the presenter answers. The type's enum name, such as "Box", is
     * sent as a string, so renaming a constant changes what the presenter receives.
     */
    var pinCodeEnteredListener = PinEntryEditText.OnPinEnteredListener {
            (activity as MainActivity?)?.showLoading()

            if (type == PinCodeType.EventCode) {
                presenter?.eventCodeEntered(pinField.text.toString())
            }
            else presenter?.proceedPinCode(type.name, pinField.text.toString(), isEventFlow, mProduct)
        }

    /**
     * Hides loading, clears the entry so the user can retype, and shakes the whole root view
     * rather than only the field.
     */
    fun wrongPin() {
        (activity as MainActivity?)?.hideLoading()
        pinField.setText("")
        val shake = AnimationUtils.loadAnimation(activity, R.anim.shake_anim)
        rootView.startAnimation(shake)
    }

    /**
     * The dialog has an empty title, and its single button opens the product feed for the product
     * the presenter reported.
     */
    fun showWrongProductDialog(product: String?) {
        Utils.hideKeyboard(requireContext(), pinField)
        pinField.setText("")
        (activity as MainActivity?)?.showDialogBox(
                SpannedString(""),
                "WrongKitVersionBody".localized(), null,
                arrayOf(DialogBoxFragment.DialogBoxButton { ((it.activity as? MainActivity)?.goToProductFeed(product)) }.apply {
                    setText("WrongKitVersionButton".localized())
                }))
    }

    enum class PinCodeType {
        Permit, Box, EventCode, Event
    }

    override fun onBackPressed(): Boolean {
        if (type == PinCodeType.Box) Utils.hideKeyboard(requireContext(), pinField)
        // Returns true for every type except EventCode. Box also closes the keyboard first.
        return type != PinCodeType.EventCode
    }
}
