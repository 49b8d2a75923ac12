/*
 * Hosts a classic Android EditText inside Compose and layers a hint and an optional nickname chip,
 * drawn in Compose, over it. The nickname is also written into the start of the editable text,
 * with nickNameSpan over those characters, while a Compose Box paints the rounded label at that
 * spot. Edits go through TextListener, whose callback forwards one string to onTextChange and
 * stores both strings in Compose state, and that state decides whether the hint is visible. The
 * AndroidView factory configures the view once and binds the controller's lambdas to it. The
 * update block then re-syncs color and enabled state, and only when the nickname changes does it
 * rewrite the text, padding, length filter and span.
 */
package com.solroro.studio.ui

import android.content.Context
import android.graphics.Paint
import android.os.Build
import android.text.InputFilter
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.solroro.studio.R
import com.solroro.studio.utils.compose.toInt
import com.solroro.studio.utils.compose.toIntPx
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.toDp
import kotlin.math.roundToInt

@Composable
fun ComposeEditText(
    onTextChange: (String) -> Unit,
    style: TextViewStyle,
    lineSpacing: TextUnit,
    textColor: Color,
    backgroundColor: Color,
    horizontalPadding: Dp,
    paddingTop: Dp,
    maxHeight: Dp,
    enabled: Boolean,
    hint: String,
    hintColor: Color,
    nickName: String,
    nickNameStyle: TextViewStyle,
    nickNameColor: Color,
    nickNameBackground: Color,
    cursorColor: Color,
    controller: ComposeEditTextController?,
    maxLength: Int?,
    onFocus: (() -> Unit)? = null,
    modifier: Modifier,
) {
    val context = LocalContext.current

    val nickRoundRect = 10f.dp
    val nickPaddingEnd = 10f.dp
    val nickStroke = 1f.dp
    // Last nickname applied to the view. It starts empty, so a non-empty nickname is applied on
    // the first update pass, while an empty one makes that pass stop early.
    var nickNameValue by remember { mutableStateOf("") }

    // The cursor drawable is tinted with cursorColor here, but it is only installed on API 29 and
    // above.
    val cursorDrawable = AppCompatResources.getDrawable(LocalContext.current, R.drawable.cursor)?.apply {
        DrawableCompat.setTint(this, cursorColor.toInt())
    }
    val typeFace = ResourcesCompat.getFont(context, style.fontResource)
    val typeFaceForNickName = ResourcesCompat.getFont(context, nickNameStyle.fontResource)

    // Full text including the nickname prefix, and the text without it
    var hintTextMeasure by remember { mutableStateOf("") }
    var renderTextMeasure by remember { mutableStateOf("") }

    // 44dp is the field's minimum height and 30dp is the chip height. The chip is centred inside
    // the first 44dp by a top offset of (44 - 30) / 2 = 7dp.
    val composeHeight = remember { 44.dp }
    val realComposeHeight = remember { 30.dp }

    // Built with the chip's horizontal padding and end gap in pixels plus the nickname font and
    // size. The same instance goes to the listener and is set over the nickname characters in the
    // update block.
    val nickNameSpan = SpaceSpan(
        nickRoundRect.toIntPx(),
        0,
        nickPaddingEnd.toIntPx(),
        typeFaceForNickName,
        nickNameStyle.fontSize.toPx()
    )

    // This paint is used only to measure the nickname with the same size, font and letter spacing
    // as the chip text.
    val paint = Paint()
    paint.textSize = nickNameStyle.fontSize.toPx()
    paint.typeface = typeFaceForNickName
    // An unspecified TextUnit has a NaN value. Compose letter spacing in sp is divided by the font
    // size to give the em units Paint expects, so 0.5sp on 14sp becomes about 0.036em.
    if (!nickNameStyle.letterSpacing.value.isNaN()) {
        paint.letterSpacing = nickNameStyle.letterSpacing.value / nickNameStyle.fontSize.value
    }

    // This can be null, and the controller lambdas use safe calls, so they then only change focus
    // and leave the keyboard alone.
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

    val nickNameWidthValue = if (nickName.isEmpty()) horizontalPadding.toIntPx() else (paint.measureText(nickName, 0, nickName.length)
        .roundToInt() + nickRoundRect.toIntPx() * 2 + nickPaddingEnd.toIntPx() * 2 + nickStroke.toIntPx())

    // Remembered, so one listener is kept across recompositions. Its nickName is refreshed only by
    // the update block when the nickname changes.
    val listener = remember {
        TextListener(nickNameSpan) { origin, renderInfo ->
            onTextChange.invoke(renderInfo)
            hintTextMeasure = origin
            renderTextMeasure = renderInfo
        }.apply {
            this.nickName = nickName
        }
    }

    Box(
        modifier = modifier,
    ) {
        // The factory runs once per view. The update block runs on recomposition and returns right
        // after syncing text color and enabled state unless the nickname differs from
        // nickNameValue.
        AndroidView(
            factory = {
                with(
                    LayoutInflater.from(it).inflate(R.layout.view_edit_text, null, false)
                        as EditText
                ) {

                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )

                    // The controller's lambdas are bound to this view only once the factory runs.
                    // Each one captures this EditText and the input method manager.
                    controller?.requestFocus = {
                        this.requestFocus()
                        imm?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                    }

                    controller?.clearFocus = {
                        this.clearFocus()
                        imm?.hideSoftInputFromWindow(
                            this.windowToken, 0
                        )
                    }

                    controller?.setText = {
                        this.setText(it)
                    }

                    listener.editText = this

                    setOnFocusChangeListener { _, hasFocus ->
                        if (hasFocus) {
                            onFocus?.invoke()
                        }
                    }

                    // Starts with a plain limit. The update block replaces it with maxLength plus
                    // the nickname length when a nickname is present.
                    if (maxLength != null) {
                        this.filters += InputFilter.LengthFilter(maxLength)
                    }

                    // Matches the 44dp used to centre the chip, so the chip stays centred in a
                    // single-line field.
                    minHeight = composeHeight.toIntPx()

                    includeFontPadding = false

                    this.maxHeight = maxHeight.toIntPx()

                    // Removes the inflated layout's background drawable, and the next line fills
                    // the view with backgroundColor.
                    background = null
                    setBackgroundColor(backgroundColor.toInt())

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        textCursorDrawable = cursorDrawable
                    }

                    isEnabled = enabled

                    setTextSize(TypedValue.COMPLEX_UNIT_SP, style.fontSize.value)

                    // setLineSpacing adds extra pixels per line, so the extra space is the wanted
                    // line height minus the font size. For example, 20sp on 14sp text at a scale
                    // of 2 gives 40 - 28 = 12px.
                    if (lineSpacing.isSp) {
                        setLineSpacing(
                            lineSpacing.toPx() - style.fontSize.toPx(),
                            1f
                        )
                    }

                    if (!style.letterSpacing.value.isNaN()) {
                        letterSpacing = style.letterSpacing.value / style.fontSize.value
                    }

                    setTextColor(textColor.toInt())

                    if (typeFace != null) {
                        typeface = typeFace
                    }

                    gravity = Gravity.TOP

                    // With a nickname, the left padding shrinks to the end gap because the
                    // nickname characters themselves sit at the start of the text.
                    setPadding(
                        if (nickName == "") horizontalPadding.toIntPx() else nickPaddingEnd.toIntPx(),
                        paddingTop.toIntPx(),
                        horizontalPadding.toIntPx(),
                        nickPaddingEnd.toIntPx()
                    )

                    addTextChangedListener(listener)

                    this
                }
            },
            update = { editText ->

                if (editText.currentTextColor != textColor.toInt()) {
                    // Compared first so the view is not touched when nothing changed.
                    editText.setTextColor(textColor.toInt())
                }

                if (editText.isEnabled != enabled) {
                    editText.isEnabled = enabled
                }

                if (nickName == nickNameValue) return@AndroidView

                nickNameValue = nickName

                listener.nickName = nickName

                editText.setPadding(
                    if (nickNameValue == "") horizontalPadding.toIntPx() else nickPaddingEnd.toIntPx(),
                    paddingTop.toIntPx(),
                    horizontalPadding.toIntPx(),
                    nickPaddingEnd.toIntPx()
                )

                editText.setText(nickNameValue + renderTextMeasure)

                // The length limit applies to the text after the nickname prefix
                if (maxLength != null) {
                    // Any existing LengthFilter is swapped for one that counts the prefix too.
                    // With maxLength 20 and the nickname "Ann", the new limit is 23.
                    editText.filters = editText.filters.toMutableList().apply {
                        removeIf { it is InputFilter.LengthFilter }
                        if (nickNameValue != "") {
                            add(InputFilter.LengthFilter(maxLength + nickNameValue.length))
                        } else {
                            add(InputFilter.LengthFilter(maxLength))
                        }
                    }.toTypedArray()
                }

                if (nickNameValue != "") {
                    // The span covers exactly the prefix characters that setText just wrote. The
                    // flag 0 is passed as the span flags.
                    editText.editableText.setSpan(
                        nickNameSpan,
                        0,
                        nickNameValue.length,
                        0
                    )

                    // Puts the cursor after the restored text so typing continues at the end.
                    editText.setSelection(editText.text.length)
                }
            }
        )

        // The hint is shown while nothing but the nickname has been entered
        if (hintTextMeasure == nickName) {
            // When the hint string changes, the old and new hints fade into each other over 300ms.
            // They are indented past the chip by nickNameWidthValue.
            Crossfade(
                targetState = hint,
                animationSpec = tween(300),
                label = "",
                modifier = Modifier.padding(
                    top = paddingTop,
                    start = nickNameWidthValue.toDp()
                )
            ) {
                PlaceHolderView(
                    text = it,
                    style = style,
                    color = hintColor,
                    modifier = Modifier
                )
            }
        }

        // The chip is drawn over the nickname characters in the EditText, offset 10dp from the
        // start and 7dp from the top.
        if (nickName != "") {

            Box(
                modifier = Modifier
                    .padding(start = nickPaddingEnd, top = (composeHeight - realComposeHeight) / 2)
                    .clip(RoundedCornerShape(16.dp))
                    .background(nickNameBackground)
                    .height(realComposeHeight)
                    .padding(horizontal = nickRoundRect)
            ) {
                // The nickname text is centred inside the 30dp-high rounded box, which has 10dp of
                // horizontal padding.
                Text(
                    modifier = Modifier.align(Alignment.Center),
                    text = nickName,
                    style = nickNameStyle.composeStyle,
                    color = nickNameColor,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Renders the hint with the field's text style and the given color by passing its arguments to
 * UI.TextView. Crossfade calls it once for each hint state.
 */
@Composable
fun PlaceHolderView(
    text: String,
    style: TextViewStyle,
    color: Color,
    modifier: Modifier,
) {
    UI.TextView(
        text,
        modifier,
        style,
        color
    )
}
