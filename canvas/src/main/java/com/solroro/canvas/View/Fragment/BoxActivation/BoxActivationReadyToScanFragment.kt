/*
 * Shows the ready-to-scan screen. It fills in a localized header, help label and scan button text,
 * and wires up two buttons. The back button hands off to the hosting activity's back handling,
 * while the scan button forwards to the presenter's readyToScanClicked. The presenter is a public
 * field that the host must assign; while it is null, tapping scan does nothing.
 */
package com.solroro.canvas.View.Fragment.BoxActivation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solroro.canvas.Contracts.IBoxActivationContract
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.View.Fragment.BaseFragment

class BoxActivationReadyToScanFragment : Fragment(), BaseFragment {
    var presenter: IBoxActivationContract.IPresenter? = null
    lateinit var rootView: View
    lateinit var headerText: TextView
    lateinit var label: TextView
    lateinit var btnScan: View
    lateinit var btnScanText: TextView
    lateinit var btnBack: View

    companion object {
        val TAG = "BoxActivationReadyToScanFragment"
        fun newInstance(): BoxActivationReadyToScanFragment {
            return BoxActivationReadyToScanFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_box_activation_ready_to_scan, container, false)
        headerText = rootView.findViewById(R.id.header_text)
        label = rootView.findViewById(R.id.label)
        btnScan = rootView.findViewById(R.id.btn_scan)
        btnScanText = rootView.findViewById(R.id.btn_scan_text)
        btnBack = rootView.findViewById(R.id.btn_back)
        // Delegates to the activity; if the fragment is detached, activity is null and the tap has
        // no effect.
        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }
        headerText.text = "BarcodeReadyToScan".localized()
        label.text = "BarcodeHelp".localized()

        btnScanText.text = "SCAN".localized()
        btnScan.setOnClickListener {
            // The presenter is read at click time, so one assigned after the view is created still
            // receives the click.
            presenter?.run {
                readyToScanClicked()
            }
        }
        return rootView
    }

    /**
     * Returns true, while the connected screen returns false; what the flag means is set by the
     * BaseFragment contract.
     */
    override fun onBackPressed(): Boolean {
        return true
    }
}
