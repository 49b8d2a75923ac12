/*
 * EditText for a PIN of a fixed number of characters: setMaxLength limits the input, charWidth
 * is the width one character takes in the current text size, and the OnPinEnteredListener hears
 * the text once it reaches the maximum length.
 */
package com.solroro.canvas.View.CommonView

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class PinEntryEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    fun interface OnPinEnteredListener {
        fun onPinEntered(str: CharSequence)
    }

    private var maxLength = 4
    private var onPinEnteredListener: OnPinEnteredListener? = null

    /** Width of the widest digit in the current paint. */
    val charWidth: Float
        get() = "0123456789".maxOf { paint.measureText(it.toString()) }

    init {
        isCursorVisible = false
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length == maxLength) onPinEnteredListener?.onPinEntered(s)
            }
        })
    }

    fun setMaxLength(maxLength: Int) {
        this.maxLength = maxLength
        filters = arrayOf(InputFilter.LengthFilter(maxLength))
    }

    fun setOnPinEnteredListener(listener: OnPinEnteredListener?) {
        onPinEnteredListener = listener
    }
}
