/*
 * Shows a "box connected" confirmation screen. It inflates the layout, sets a localized header,
 * and prepares a square, auto-playing animated image from the app assets (kept hidden at first)
 * along with a sound. A timed sequence on the main looper then reveals the animation, plays the
 * sound, and finally hands this fragment to the callback. The callback arrives through the
 * arguments bundle as a Serializable, and onCreate reads it back before onCreateView starts the
 * timers that invoke it.
 */
package com.solroro.canvas.View.Fragment.BoxActivation

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Fragment.BaseFragment
import com.solroro.canvas.View.Layout.ToolBarView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import java.io.Serializable
import kotlin.math.roundToInt

class BoxActivationConnectedFragment : Fragment(), BaseFragment {
    lateinit var rootView: View
    lateinit var animationView: SimpleDraweeView
    lateinit var headerText: TextView
    /**
     * Filled in onCreate from the arguments and invoked with this fragment when the timed sequence
     * ends; while null, the sequence simply ends with no handoff.
     */
    var callback: ((Fragment) -> Unit)? = null
    /**
     * Created in each onCreateView; if MediaPlayer.create returns null, the ?.let below skips the
     * sound step.
     */
    var mPlayer: MediaPlayer? = null
    /**
     * Nothing in this class assigns it, so unless the host sets it, the hide step below is
     * skipped.
     */
    var toolBarView: ToolBarView? = null

    companion object {
        val TAG = "BoxActivationConnectedFragment"
        val CALLBACK = "CALLBACK"
        /**
         * Stores the callback under CALLBACK only when it is non-null. The bundle is always
         * attached, so onCreate's arguments?.let always runs and finds null when the key is
         * absent.
         */
        fun newInstance(callback: ((Fragment) -> Unit)?): BoxActivationConnectedFragment {
            val fragment = BoxActivationConnectedFragment()
            val args = Bundle()
            if (callback != null)
                args.putSerializable(CALLBACK, callback as Serializable)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            try {
                // Any exception from reading or casting is printed and swallowed, so callback
                // keeps its previous value, null for a fresh instance.
                callback = it.getSerializable(CALLBACK) as ((Fragment) -> Unit)?
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_box_activation_connected, container, false)
        animationView = rootView.findViewById(R.id.animation_view)
        headerText = rootView.findViewById(R.id.header_text)
        headerText.text = "BoxConnected".localized()

        val animationPath = Uri.parse("asset:///balloon.webp")
        // The side of the square is 37% of the screen width, rounded: a 1080 px wide screen gives
        // 399.6, which rounds to 400.
        val animationSize = (Utils.getScreenWidth() * 0.37f).roundToInt()
        animationView.layoutParams.width = animationSize
        animationView.layoutParams.height = animationSize
        val draweeController = Fresco.newDraweeControllerBuilder()
                .setUri(animationPath)
                .setAutoPlayAnimations(true)
                .build()
        animationView.controller = draweeController
        // Starts hidden so the animation only appears at its step in the timeline below.
        animationView.visibility = View.GONE
        toolBarView?.visibility = View.GONE
        mPlayer = MediaPlayer.create(requireContext(), R.raw.box_connected)
        // Timeline from view creation: the sound starts at 500 ms, the animation becomes visible
        // at about 750 ms, and the callback runs at about 3500 ms.
        Handler(Looper.getMainLooper()).postDelayed({
            animationView.postDelayed({
                animationView.visibility = View.VISIBLE
            }, 250)
            mPlayer?.let { mPlayer ->
                mPlayer.start()
            }
            Handler(Looper.getMainLooper()).postDelayed({
                // If the fragment is detached by then, activity is null and the callback is
                // skipped.
                activity?.runOnUiThread {
                    callback?.invoke(this)
                }
            }, 3000)
        }, 500)
        return rootView
    }

    override fun onDestroyView() {
        mPlayer?.release()
        mPlayer = null
        super.onDestroyView()
    }

    override fun onBackPressed(): Boolean {
        return false
    }
}
