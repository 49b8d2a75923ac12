/*
 * Shows a modal dialog box as a fragment, with a title, a body, up to two action buttons, a close
 * button and a dimmed background. newInstance packs every option into the arguments bundle,
 * converting styled text to JSON strings. onCreate unpacks them, and onCreateView builds the
 * views, slides the box in with an elastic animation and plays a sound. Every way out (close
 * button, background tap, back press, action buttons) goes through close, which animates the box
 * out, removes the fragment and only then runs the chosen callback.
 */
package com.solroro.canvas.View.Fragment

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Common.getElasticOut2
import com.solroro.canvas.Utils.Utils
import java.io.Serializable
import kotlin.math.roundToInt

class DialogBoxFragment : Fragment(), BaseFragment {

    /**
     * Callback run after removal when the dialog is dismissed without an action button.
     */
    private var closeAction: ((Fragment) -> Unit)? = null
    private var buttons: Array<DialogBoxButton>? = null
    /**
     * Title and body start empty and stay so if an argument is missing or cannot be converted back
     * from JSON.
     */
    private var title: Spanned = SpannableString("")
    private var body: Spanned = SpannableString("")
    /**
     * Falls back to R.raw.notification_b when newInstance got no sound resource.
     */
    private var soundResource: Int = 0

    lateinit var rootView: View
    lateinit var bg: View
    lateinit var boxBody: View
    lateinit var titleText: TextView
    lateinit var bodyText: TextView
    lateinit var btnClose: View
    lateinit var buttonsContainer: LinearLayout
    lateinit var bottomSpace: View
    /**
     * Created on every onCreateView but started only when the view is first created.
     */
    var mPlayer : MediaPlayer? = null

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            // Any failure while unpacking leaves the remaining fields at their defaults instead of
            // crashing.
            try {
                this@DialogBoxFragment.closeAction =
                    getSerializable(CLOSE_ACTION) as ((Fragment) -> Unit)?
                this@DialogBoxFragment.buttons = getSerializable(BUTTONS) as Array<DialogBoxButton>?
                this@DialogBoxFragment.title =
                    Utils.jsonString2SpannableString(getString(TITLE)) ?: SpannedString("")
                this@DialogBoxFragment.body =
                    Utils.jsonString2SpannableString(getString(BODY)) ?: SpannedString("")
                this@DialogBoxFragment.soundResource =
                    getInt(SOUND_RESOURCE, R.raw.notification_b)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_dialog_box, container, false)

        bg = rootView.findViewById(R.id.background)
        boxBody = rootView.findViewById(R.id.box_body)
        titleText = rootView.findViewById(R.id.title_text)
        bodyText = rootView.findViewById(R.id.body_text)
        btnClose = rootView.findViewById(R.id.btn_close)
        buttonsContainer = rootView.findViewById(R.id.buttons_container)
        bottomSpace = rootView.findViewById(R.id.bottom_space)

        // The box takes 77% of the window width in portrait and of the window height otherwise,
        // e.g. 1080 px gives 831.6, rounded to 832.
        boxBody.layoutParams.width = ((if (activity?.requestedOrientation == SCREEN_ORIENTATION_PORTRAIT) {
            Utils.windowWidth
        } else {
            Utils.windowHeight
        }) * 0.77f).roundToInt()


        // An empty title hides its view so no blank gap is left above the body.
        if (title.toString() == "") {
            titleText.visibility = View.GONE
        }
        titleText.setText(this.title)
        bodyText.setText(this.body)

        if (!buttons.isNullOrEmpty()) {
            addButtons()
        } else {
            buttonsContainer.visibility = View.GONE
        }

        btnClose.setOnClickListener { close(closeAction) }
        // A background tap dismisses exactly like the close button.
        bg.setOnClickListener { btnClose.performClick() }


        mPlayer = MediaPlayer.create((requireContext()),soundResource)
        // The entry animation and sound run only on first creation. On recreation the box is
        // placed straight at its resting offset of 100 dp.
        if(savedInstanceState == null) {
            bg.alpha = 0f
            boxBody.alpha = 0f

            // The 200 ms delay gives the box time to be laid out, so measuredHeight holds its real
            // height. The box then starts one full height below its slot and springs up to 100 dp.
            boxBody.postDelayed({
                boxBody.translationY = boxBody.measuredHeight.toFloat()
                boxBody.alpha = 1f

                boxBody.animate()
                    .translationY(Utils.dpTopx(100f).toFloat())
                    .setDuration(1800)
                    .setInterpolator { return@setInterpolator getElasticOut2(it) }

                bg.animate().alpha(0.5f).setDuration(300)
                    .setInterpolator(DecelerateInterpolator())
            }, 200)

            mPlayer?.start()
        } else {
            boxBody.translationY = Utils.dpTopx(100f).toFloat()
        }

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mPlayer?.release()
        mPlayer = null
    }

    fun addButtons() {
        // Only the first two buttons are shown and any others are ignored. A lone button gets the
        // same color that the second button gets in a pair, while the first of two gets a
        // different color.
        buttons!!.run {
            if (isNotEmpty()) {
                this[0].apply {
                    addButton(
                        getText(),
                        action, Color.parseColor(if (this@run.size > 1) "#E23864" else "#23BC9A")
                    )
                }
            }

            if (size > 1) {
                this[1].apply {
                    addButton(getText(), action, Color.parseColor("#23BC9A"))
                }
            }
        }
        buttonsContainer.visibility = View.VISIBLE
    }

    /**
     * Every added button dismisses the dialog first, and its own action runs after removal.
     */
    fun addButton(text: Spanned, action: (Fragment) -> Unit, color: Int) {
        val btn = TextView(context).apply {
            layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            setText(text)
            setTextColor(color)
            typeface = ResourcesCompat.getFont(requireContext(), R.font.font_underground_gafata_bold)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            setPadding(
                Utils.dpTopx(12f),
                Utils.dpTopx(12f),
                Utils.dpTopx(12f),
                Utils.dpTopx(12f)
            )
            setOnClickListener { close(action) }
        }

        buttonsContainer.addView(btn)
    }

    override fun onBackPressed(): Boolean {
        close(closeAction)
        return false
    }

    /**
     * Does nothing unless the fragment is attached. Otherwise it fades the background and slides
     * the box down by its height over 300 ms.
     */
    fun close(endAction: ((Fragment) -> Unit)? = null) {
        if (activity != null && this.isAdded) {
            bg.animate().alpha(0f).setDuration(300)
                .setInterpolator(DecelerateInterpolator())

            boxBody.animate()
                .translationY(boxBody.measuredHeight.toFloat())
                .setDuration(300)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    // Removal comes first, so the callback receives a fragment that is already
                    // being removed.
                    requireActivity().supportFragmentManager.beginTransaction().remove(this)
                        .commit()
                    endAction?.invoke(this)
                }
        }
    }

    companion object {
        val TAG = "DialogBox"
        val CLOSE_ACTION = "CLOSE_ACTION"
        val BUTTONS = "BUTTONS"
        val TITLE = "TITLE"
        val BODY = "BODY"
        val SOUND_RESOURCE = "SOUND_RESOURCE"

        /**
         * Styled text goes into the bundle as JSON strings. The sound key is written only when
         * non-null, so onCreate's default applies otherwise.
         */
        fun newInstance(
            closeAction: ((Fragment) -> Unit)?,
            title: Spanned,
            body: Spanned,
            buttons: Array<DialogBoxButton>?,
            soundResource: Int? = null
        ): DialogBoxFragment {
            val dialogBoxFragment = DialogBoxFragment()
            val args = Bundle()
            args.apply {
                putSerializable(CLOSE_ACTION, closeAction as Serializable?)
                putSerializable(BUTTONS, buttons as Serializable?)
                putString(TITLE, Utils.spannableString2JsonString(title))
                putString(BODY, Utils.spannableString2JsonString(body))
                if (soundResource != null) {
                    putInt(SOUND_RESOURCE, soundResource)
                }
            }
            dialogBoxFragment.arguments = args
            return dialogBoxFragment
        }
    }

    /**
     * Only action is a constructor property, so equals and hashCode compare the action alone and
     * ignore the text.
     */
    data class DialogBoxButton(val action: (Fragment) -> Unit) : Serializable {
        private var mText: String = ""

        /** The text as callers assign and read it; the same value as getText / setText. */
        var text: Spanned
            @JvmName("textValue") get() = getText()
            @JvmName("textValue") set(value) = setText(value)

        /**
         * Text is kept as a JSON string so the object stays Serializable. It reads back as empty
         * if decoding returns null.
         */
        fun getText(): Spanned = Utils.jsonString2SpannableString(mText) ?: SpannedString("")

        fun setText(spanned: Spanned) {
            mText = Utils.spannableString2JsonString(spanned) ?: ""
        }
    }
}
