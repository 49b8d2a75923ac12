/*
 * Shows a full-screen dialog for typing a text label and returns it as a styled TextView through a
 * callback. Building the object sets up the dialog and shows it at once; the show listener squares
 * the edit area, sizes any initial text and raises the keyboard. Every text change, font switch
 * and alignment switch goes through rearrangeText, which picks a pixel size with two binary
 * searches that share one scratch TextPaint. That paint's typeface must always match the edit
 * field's. Done writes the result into inProps, and Done and every back path call dialogDismissed,
 * which reports the last font index to lastFontNumberCallBack.
 */
package com.solroro.canvas.View.Dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Common.AndroidBug5497Workaround
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.View.CommonView.BackButtonHandleEditText

class TextEditorDialog {
    lateinit var editTextWrapper: RelativeLayout
    lateinit var btnBack : View
    lateinit var helpBtn : View

    private lateinit var editText: BackButtonHandleEditText
    /**
     * Index into GRAVITY; 1 is centered, and the align button cycles it 0, 1, 2, 0.
     */
    private var currGravityIdx = 1
    /**
     * Index into FONTS, advanced by the font button and handed to lastFontNumberCallBack on
     * dismissal.
     */
    var currentFontNumber = 0
    var defaultTextSize: Float = 0.0f
    /**
     * Where the user tapped, or -1 when the shorter constructor was used; passed unchanged to
     * onTextEdited.
     */
    var tapPositionX = -1.0F
    var tapPositionY = -1.0F

    /**
     * Copy of the edit field's paint used only for measuring; the size searches overwrite its
     * textSize, so its typeface is set whenever the field's is.
     */
    private lateinit var textPaint: TextPaint

    interface TextEditorDialogCallBack {
        fun onTextEdited(textViewProps: TextViewProps, tapPositionX: Float = -1.0F, tapPositionY: Float = -1.0F)
    }

    /**
     * Carries text in and out: the caller passes an existing TextView or null for new text, and
     * Done fills in the TextView, alignment index and font resource.
     */
    class TextViewProps {
        var textView: TextView? = null
        var gravityIdx = 1
        var fontResourceId: Int = 0
        var isNew = true
    }

    private val context : Context

    private val callBack: TextEditorDialogCallBack
    private val inProps: TextViewProps
    var dialog: CustomDialog
    /**
     * Created in the show listener, so it stays null, and onPause and onResume do nothing, until
     * the dialog has been shown.
     */
    var androidBug5497Workaround: AndroidBug5497Workaround? = null

    private val lastFontNumberCallBack : (Int) -> Unit
    /**
     * Font index the field opens with; currentFontNumber starts equal to it and then moves on its
     * own.
     */
    private val lastFontNumber: Int

    /**
     * The tap fields are set after the delegated constructor has already shown the dialog, but
     * they are read only when Done is pressed.
     */
    constructor(context: Context, callBack: TextEditorDialogCallBack, inProps: TextViewProps, lastFontNumber : Int, lastFontNumberCallBack : (Int) -> Unit, tapPositionX: Float, tapPositionY: Float) : this(context, callBack, inProps, lastFontNumber, lastFontNumberCallBack) {
        this.tapPositionX = tapPositionX
        this.tapPositionY = tapPositionY
    }

    constructor(context: Context, callBack: TextEditorDialogCallBack, inProps: TextViewProps, lastFontNumber : Int, lastFontNumberCallBack : (Int) -> Unit) {
        this.context = context
        this.callBack = callBack
        this.inProps = inProps
        this.currentFontNumber = lastFontNumber
        this.lastFontNumber = lastFontNumber
        this.lastFontNumberCallBack = lastFontNumberCallBack

        // Cutout devices use the app theme with normal system UI; others get a fullscreen theme
        // and, further down, the fullscreen UI flag to match.
        val themeResId = if (AppConfig.isDeviceHasACutout) {
            R.style.AppTheme
        } else android.R.style.Theme_Black_NoTitleBar_Fullscreen
        dialog = CustomDialog(context, themeResId)

        // System back, the on-screen back button and back from the edit field all end here, so the
        // font index is reported and listeners are removed before dismissing.
        dialog.backPressListener = {
            dialogDismissed()
            dialog.dismiss()
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_text_editor)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val window = dialog.window!!
        val wlp = window.attributes
        wlp.gravity = Gravity.TOP
        // Clears only the dim flag so the screen behind is not darkened, keeping the other window
        // flags.
        wlp.flags = wlp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
        wlp.y = 0
        dialog.window!!.attributes = wlp


        editTextWrapper = dialog.findViewById(R.id.editTextWrapper)
        btnBack = dialog.findViewById(R.id.btn_back)
        helpBtn = dialog.findViewById(R.id.btn_help)
        editText = dialog.findViewById(R.id.editText)
        helpBtn.setOnClickListener {
            IntercomHelper.startIntercom(AnalyticsTypes.Value.topBar)
        }

        btnBack.setOnClickListener{
            dialog.onBackPressed()
        }

        editText.backPressListener = {
            dialog.onBackPressed()
        }

        defaultTextSize = editText.textSize
        textPaint = TextPaint(editText.paint)

        setupEditTextBox()
        setupDoneButton()
        setupAlignButton()
        setupFontButton()

        // setText in setupEditTextBox runs before the watcher is added, so the initial text is
        // sized here, once the views have real widths.
        dialog.setOnShowListener {
            // Makes the edit area square; rearrangeText relies on this by using the wrapper's
            // width as its available height.
            editTextWrapper.layoutParams.height = editTextWrapper.width
            androidBug5497Workaround = AndroidBug5497Workaround(dialog)
            androidBug5497Workaround?.addListener()

            rearrangeText(editText.text.toString())
            editText.requestFocus()
            showKeyboard()
        }

        dialog.window?.decorView?.systemUiVisibility = if (AppConfig.isDeviceHasACutout) {
            0
        } else {
            View.SYSTEM_UI_FLAG_FULLSCREEN
        }

        dialog.show()
    }

    /**
     * The host must forward its pause and resume so the layout workaround's listener is detached
     * and reattached.
     */
    fun onPause() {
        androidBug5497Workaround?.removeListener()
    }

    fun onResume() {
        androidBug5497Workaround?.addListener()
    }

    private fun setupEditTextBox() {
        val initialText = inProps.textView?.text?.toString() ?: ""
        // An out-of-range stored index falls back to centered.
        currGravityIdx = if (inProps.gravityIdx < GRAVITY.size) inProps.gravityIdx else 1
        editText.gravity = GRAVITY[currGravityIdx]
        editText.setText(initialText)
        // Base size until rearrangeText picks one.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MIN_FONT_SIZE)

        editText.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                rearrangeText(s)
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
    }

    /**
     * Hides the keyboard, reports the current font index so the next editor can open with it, and
     * detaches the workaround listener; dismissing is left to the caller.
     */
    fun dialogDismissed() {
        closeKeyboard()
        lastFontNumberCallBack.invoke(currentFontNumber)
        androidBug5497Workaround?.removeListener()
    }

    /**
     * Chooses one pixel size for the whole text as the smaller of two fits: the largest size at
     * which every wrapped line fits the width on its own, and the largest at which the whole
     * wrapped block fits the square's height.
     */
    private fun rearrangeText(s: CharSequence) {
        val str = s.toString()
        // Empty text is centered at the base size, but currGravityIdx is kept, so checkGravity
        // restores the chosen alignment once typing resumes.
        if (str.isEmpty()) {
            editText.setGravity(Gravity.CENTER)
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MIN_FONT_SIZE)
        } else {
            checkGravity()

            val availableWidth = editText.width - editText.paddingLeft - editText.paddingRight
            // Lines are broken at the minimum size and then each line is fitted alone, so a line
            // that breaks at 30 sp is not re-wrapped at the larger sizes tried later.
            textPaint.textSize = spToPX(MIN_FONT_SIZE)
            val staticLayout = StaticLayout(str, 0, str.length, textPaint, availableWidth, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true)
            // Starts above any reachable size so the first line's result always replaces it.
            var currentSize = 99999
            if (staticLayout.lineCount > 0) {
                var i = 0
                while (i < staticLayout.lineCount) {
                    val line = s.subSequence(staticLayout.getLineStart(i), staticLayout.getLineEnd(i))
                    val size = getOptimalTextSizeBin(line.toString(), availableWidth)
                    if (size < currentSize) {
                        currentSize = size
                    }
                    i++
                }
            }
            val availableHeight = editTextWrapper.width - editText.paddingTop - editText.paddingBottom
            val optimalHeightSize = getOptimalTextSizeDependsOnHeight(editText.text.toString(),availableHeight ,availableWidth )
            Log.v("text_size_tag", "optimalHeightSize: $optimalHeightSize, currSize: $currentSize")

            // Example at density 2: if the lines allow 150 px but the height allows 120 px, 120 px
            // is applied.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(optimalHeightSize, currentSize).toFloat())
        }
    }

    // Binary search for the largest size whose wrapped layout still fits the available height
    private fun getOptimalTextSizeDependsOnHeight(text: String, availableHeight: Int, availableWidth: Int): Int {
        var lowerSize = spToPX(MIN_FONT_SIZE).toInt()
        var higherSize = spToPX(MAX_FONT_SIZE).toInt()
        // Sizes are pixels between MIN and MAX. Example at density 2: range 60 to 170 starts at
        // 115; if that fits, lower becomes 115 and the next try is 142. The loop stops once middle
        // equals lower, when the range is one pixel wide, and returns lower, so the result is at
        // least 60 even when nothing fits and at most 169, since the upper bound is never
        // accepted.
        var middleSize = (lowerSize + (higherSize - lowerSize) / 2f).floor()
        var optimalTextSizeBin:Int
        while (true) {
            if (lowerSize >= middleSize.toInt()) {
                optimalTextSizeBin = middleSize.toInt()
                break
            }
            textPaint.textSize = middleSize
            val staticLayout = StaticLayout(text, 0, text.length, textPaint, availableWidth, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true)
            if (staticLayout.height > availableHeight) {
                higherSize = middleSize.toInt()
            } else {
                lowerSize = middleSize.toInt()
            }
            middleSize = (lowerSize + (higherSize - lowerSize) / 2f).floor()
        }
        return optimalTextSizeBin

    }

    /**
     * Rounds toward negative infinity so midpoints and bounds stay whole pixel values.
     */
    private fun Float.floor() = Math.floor(this.toDouble()).toFloat()

    // Binary search for the largest size at which a single line fits the available width
    private fun getOptimalTextSizeBin(text: String, availableWidth: Int): Int {
        var text = text
        // A StaticLayout line keeps its trailing newline; dropping it stops the break character
        // from being measured as width.
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length - 1)
        }
        var lowerSize = spToPX(MIN_FONT_SIZE).toInt()
        var higherSize = spToPX(MAX_FONT_SIZE).toInt()
        var middleSize = lowerSize + (higherSize - lowerSize) / 2f
        var optimalTextSizeBin:Int
        while (true) {
            if (lowerSize >= middleSize.floor().toInt()) {
                optimalTextSizeBin = middleSize.floor().toInt()
                break
            }
            textPaint.textSize = middleSize.floor()
            // Measures the line unwrapped, so the result is the size at which it fits the width on
            // one line.
            if (textPaint.measureText(text) > availableWidth) {
                higherSize = middleSize.floor().toInt()
            } else {
                lowerSize = middleSize.floor().toInt()
            }
            middleSize = (lowerSize + (higherSize - lowerSize) / 2f).floor()
        }

        return optimalTextSizeBin
    }

    private fun setupFontButton() {
        val btnFont = dialog.findViewById<TextView>(R.id.btnFont)
        btnFont.text = "TextEditorFont".localized()

        // Starts from lastFontNumber; the paint copy gets the same typeface so measurements match
        // what is shown.
        val typeface = ResourcesCompat.getFont(context,FONTS[lastFontNumber])
        editText.typeface = typeface
        textPaint.typeface = typeface

        btnFont.setOnClickListener {
            // Wraps around: with 17 fonts, index 16 goes back to 0.
            currentFontNumber++
            currentFontNumber %= FONTS.size

            applyTypeFace(FONTS[currentFontNumber])

            Log.v("Current_font_number", currentFontNumber.toString())
        }
    }

    /**
     * A new typeface changes glyph widths, so the text is resized right after.
     */
    fun applyTypeFace(fontId: Int) {
        val newTypeface = ResourcesCompat.getFont(context, fontId)
        editText.typeface = newTypeface
        textPaint.typeface = newTypeface

        rearrangeText(editText.text.toString())
    }

    private fun setupAlignButton() {
        val btnAlign = dialog.findViewById<TextView>(R.id.btnAlign)
        btnAlign.text = "TextEditorAlign".localized()
        btnAlign.setOnClickListener {
            // Cycles 0, 1, 2, 0 through GRAVITY, then resizes the text.
            currGravityIdx++
            currGravityIdx %= GRAVITY.size

            checkGravity()

            rearrangeText(editText.text.toString())
        }
    }

    fun checkGravity() {
        editText.gravity = GRAVITY[currGravityIdx]
    }

    private fun setupDoneButton() {
        val btnDeone = dialog.findViewById<TextView>(R.id.btnDone)
        btnDeone.text = "TextEditorDone".localized()
        btnDeone.setOnClickListener {
            editText.clearComposingText()
            // isNew is true only when no TextView was passed in; an existing one is updated in
            // place, so the caller's reference already shows the edit.
            inProps.isNew = inProps.textView == null

            var textView = if (inProps.textView == null) TextView(context) else inProps.textView
            inProps.gravityIdx = currGravityIdx
            inProps.textView = textView
            inProps.fontResourceId = FONTS[currentFontNumber]

            textView!!.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            textView.setTextColor(Color.parseColor(DEFAULT_TEXT_COLOR))
            textView.typeface = editText.typeface
            textView.includeFontPadding = false
            // Keeps the field's side padding but drops vertical padding and font padding, so the
            // label's box hugs the text.
            textView.setPadding(editText.paddingLeft, 0, editText.paddingRight, 0)
            textView.gravity =  editText.gravity
            textView.text = editText.text
            textView.setTextColor(Color.parseColor("#394156"))
            // Copies the size in pixels as chosen by rearrangeText, avoiding another sp
            // conversion.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, editText.textSize)
            textView.setShadowLayer(textView.textSize, 0.0F, 0.0F, Color.TRANSPARENT)

            // The caller gets the filled props before the keyboard is hidden and the dialog
            // dismissed.
            callBack.onTextEdited(inProps, tapPositionX, tapPositionY)
            dialogDismissed()
            dialog.dismiss()
        }
    }

    /**
     * Uses screen density only, so 30 sp at density 2 gives 60 px whatever the system font scale
     * is.
     */
    private fun spToPX(spSize: Float): Float {
        return spSize * context.resources.displayMetrics.density
    }

    private fun showKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    private fun closeKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    companion object {
        const val DEFAULT_TEXT_COLOR = "#000000"
        const val MAX_FONT_SIZE = 85.0F
        const val MIN_FONT_SIZE = 30.0F
        const val TAG = "ETD"

        /**
         * Index 1 is the centered default used for new text and for out-of-range indexes.
         */
        val GRAVITY = intArrayOf(Gravity.CENTER_VERTICAL or Gravity.LEFT, Gravity.CENTER, Gravity.CENTER_VERTICAL or Gravity.RIGHT)
        /**
         * This order defines the font indexes held in currentFontNumber and lastFontNumber, and
         * the font button cycles through it.
         */
        val FONTS = intArrayOf(R.font.font_souses,
                                R.font.font_dubtronic_inline,
                                R.font.font_bungee_shade,
                                R.font.font_bebasneue_bold,
                                R.font.font_foo,
                                R.font.font_kestoy_selfie,
                                R.font.font_ponter,
                                R.font.font_playfair_display_sc_bold,
                                R.font.font_komikax,
                                R.font.font_zuka_doodle_kz7y,
                                R.font.font_alloyink_lgdww,
                                R.font.font_artypa_bold,
                                R.font.font_attractype_reborn,
                                R.font.font_pacifico,
                                R.font.font_migrator_regular,
                                R.font.font_yeseva_one_regular,
                                R.font.font_neothic)
    }
}
