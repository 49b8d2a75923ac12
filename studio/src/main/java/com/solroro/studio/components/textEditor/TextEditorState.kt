/*
 * Holds the text editor's Compose state (text, displayed font size, alignment, line spacing and
 * font choice) and renders the result to a square bitmap. Changes of alignment, line spacing and
 * font each go through onTextChange, which re-fits the font size to availableWidth and
 * textViewHeight. onDone repeats the same fitting for a 1020-pixel canvas and draws the outlined
 * text centred vertically. Fitting runs in two passes: a per-line binary search against the width,
 * then, only if the wrapped layout is too tall, a second binary search against the height. Every
 * measurement changes the shared paint field, so its textSize is only meaningful right after it is
 * set.
 */
package com.solroro.studio.components.textEditor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.text.TextPaint

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.android.InternalPlatformTextApi
import androidx.compose.ui.text.android.StaticLayoutFactory
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.createBitmap

import com.solroro.studio.services.HapticSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.TextImagesDataSvc
import com.solroro.studio.services.UISvc
import com.solroro.studio.utils.toSp
import com.solroro.studio.utils.compose.animateScrollAndCentralizeItem
import com.solroro.studio.utils.compose.toPx

import kotlin.math.floor

import kotlinx.coroutines.CoroutineScope

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class TextEditorState(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    configuration: TextImagesDataSvc.TextItemConfiguration?
) : KoinComponent {

    private val localDataSvc by inject<LocalDataSvc>()
    private val hapticSvc by inject<HapticSvc>()

    var text = mutableStateOf(configuration?.text ?: "")

    var fontSize = mutableStateOf(configuration?.textSize?.dp ?: 50.dp)

    val textPadding = 16.dp

    /**
     * Index into aligns; the default 1 selects TextAlign.Center.
     */
    var alignIdx = mutableIntStateOf(configuration?.alignmentIndex ?: 1)

    /**
     * Index into lineHeights; the default 0 means a spacing multiplier of 1f.
     */
    var lineHeightIdx by mutableStateOf(configuration?.lineHeightIndex ?: 0)

    /**
     * Stays 0 until written from outside this class; onDone treats a value of 0 or less as absent
     * and wraps at its own available size instead.
     */
    var availableWidth = 0f

    val fontsListState = LazyListState()

    var textViewHeight: Dp by mutableStateOf(0.dp)

    /**
     * Starts visible only while the stored TextEditorTipShowed flag is false.
     */
    var showTipScreen by mutableStateOf(!localDataSvc.getBoolean(LocalDataKey.TextEditorTipShowed))

    /**
     * Side length in pixels of the square bitmap that onDone returns.
     */
    private val outputSize = 1020

    /**
     * A null configuration, or one whose font resource isn't in TextEditorFonts.fonts, falls back
     * to index 0.
     */
    var fontIdx = mutableIntStateOf(run {
        configuration?.let {
            val foundIdx = TextEditorFonts.fonts.indexOfFirst { f -> f.fontResource == it.fontResourceId }
            if (foundIdx == -1) 0 else foundIdx
        } ?: 0
    })

    private val aligns = listOf(TextAlign.Start, TextAlign.Center, TextAlign.End)

    private val lineHeights = listOf(1f, 1.15f, 1.5f, 1.6f)

    /**
     * Shared measuring paint for all fitting helpers; it must stay declared after fontIdx, because
     * currFontResource reads fontIdx while this initializer runs.
     */
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = ResourcesCompat.getFont(context, currFontResource)
        color = Color.BLACK
    }

    val currTextAlign get() = aligns[alignIdx.intValue]
    val currLineHeight get() = lineHeights[lineHeightIdx]
    val currFont get() = FontFamily(Font(currFontResource))
    val currFontMultiplier get() = TextEditorFonts.fonts[fontIdx.intValue].fontSizeMultiplier
    val currFontResource get() = TextEditorFonts.fonts[fontIdx.intValue].fontResource

    /**
     * Delay in milliseconds between repeated font switches while a font button is held.
     */
    private val switchFontDuration = 630L
    private val switchFontHandler = Handler(Looper.getMainLooper())
    fun onPrevFontBtnClick() = switchToPrevFont()
    fun onPrevFontBtnPress() = switchPrevFontLoop()
    /**
     * Removing all callbacks stops the repeat loop that the matching press handler started.
     */
    fun onPrevFontBtnRelease() = switchFontHandler.removeCallbacksAndMessages(null)
    fun onNextFontBtnClick() = switchToNextFont()
    fun onNextFontBtnPress() = switchNextFontLoop()
    fun onNextFontBtnRelease() = switchFontHandler.removeCallbacksAndMessages(null)

    /**
     * Switches once at once, then reschedules itself; clearing earlier callbacks first keeps a
     * single pending repeat, so a second press doesn't double the rate.
     */
    private fun switchNextFontLoop() {
        switchToNextFont()
        switchFontHandler.removeCallbacksAndMessages(null)
        switchFontHandler.postDelayed({ switchNextFontLoop() }, switchFontDuration)
    }

    private fun switchPrevFontLoop() {
        switchToPrevFont()
        switchFontHandler.removeCallbacksAndMessages(null)
        switchFontHandler.postDelayed({ switchPrevFontLoop() }, switchFontDuration)
    }

    /**
     * Stores the flag before hiding the tip, so the initializer of showTipScreen starts it hidden
     * next time.
     */
    fun onTipClosed() {
        localDataSvc.saveBoolean(LocalDataKey.TextEditorTipShowed, true)
        showTipScreen = false
    }

    fun onAlignClick() {
        hapticSvc.vibrate(HapticSvc.Vibration.Short)
        // Cycles Start, Center, End; from index 2, (2 + 1) % 3 = 0 returns to Start.
        alignIdx.intValue = (alignIdx.intValue + 1) % aligns.size
        // Re-runs fitting so fontSize is recomputed with the current settings.
        onTextChange(text.value)
    }

    fun onLineHeightClick() {
        hapticSvc.vibrate(HapticSvc.Vibration.Short)
        lineHeightIdx = (lineHeightIdx + 1) % lineHeights.size
        // Line spacing changes the layout height, so the size is fitted again.
        onTextChange(text.value)
    }

    fun onFontClick(index: Int) {
        changeFont(index)
    }

    /**
     * Fits the size to availableWidth and the on-screen height, then stores the text, so both
     * states change in one call.
     */
    fun onTextChange(t: String) {
        val calculatedFontSize = getOptimalTextSize(t, availableWidth, textViewHeight.toPx())
        fontSize.value = calculatedFontSize.dp
        this.text.value = t
    }

    /**
     * With outputSize 1020, padding is 51 and availableSize is 918 pixels each way. Passing
     * availableWidth as the layout width keeps the on-screen line breaks, while each line is then
     * sized to fit 918 pixels.
     */
    fun onDone(): Bitmap {
        val padding = 0.05f * outputSize
        val availableSize = outputSize - 2 * padding
        val fontSizePx =
            getOptimalTextSize(text.value, availableSize, availableSize, fontSize.value.value.toSp().value, availableWidth)

        val bitmap = createBitmap(outputSize, outputSize)
        val canvas = Canvas(bitmap)
        // A separate paint from the shared field: it draws outlines (STROKE) at the fitted size,
        // with its alignment taken from currTextAlign.
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2.dp.toPx()
            color = Color.BLACK
            textSize = fontSizePx
            typeface = ResourcesCompat.getFont(context, currFontResource)

            // canvasX is the anchor the paint's alignment works from: the left padding for LEFT,
            // outputSize minus padding for RIGHT, and the middle for CENTER and any other value.
            val canvasX: Float
            when (currTextAlign) {
                TextAlign.Start -> {
                    textAlign = Paint.Align.LEFT
                    canvasX = padding
                }

                TextAlign.End -> {
                    textAlign = Paint.Align.RIGHT
                    canvasX = outputSize - padding
                }

                else -> {
                    textAlign = Paint.Align.CENTER
                    canvasX = outputSize.toFloat() / 2
                }

            }

            val staticLayout = getStaticLayout(text.value, availableSize, this)
            // Centres the block vertically; a layout 400 pixels tall gets (1020 - 400) / 2 = 310.
            val verticalOffset = (outputSize - staticLayout.height) / 2f

            canvas.save()
            canvas.translate(canvasX, verticalOffset)
            staticLayout.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    private fun switchToNextFont() {
        val nextIdx = (fontIdx.intValue + 1) % TextEditorFonts.fonts.size
        changeFont(nextIdx)
    }

    /**
     * Wraps from the first font to the last; with 5 fonts, index 0 goes to 4.
     */
    private fun switchToPrevFont() {
        if (fontIdx.intValue == 0) changeFont(TextEditorFonts.fonts.size - 1)
        else changeFont(fontIdx.intValue - 1)
    }

    /**
     * fontIdx must change before the typeface is reloaded, since currFontResource reads it. The
     * text is then re-fitted with the new font's multiplier, and the font list scrolls to centre
     * the chosen entry.
     */
    private fun changeFont(index: Int) {
        hapticSvc.vibrate(HapticSvc.Vibration.Lite2)
        fontIdx.intValue = index
        paint.typeface = ResourcesCompat.getFont(context, currFontResource)
        onTextChange(text.value)
        fontsListState.animateScrollAndCentralizeItem(
            index = index,
            scope = coroutineScope,
            animate = true
        )
    }

    /**
     * Returns the fitted size times the font's multiplier. The multiplier is applied after
     * measuring, so a value above 1 gives a larger size than the one that fitted. An
     * initialLayoutWidth of 0 or less means wrapping at availW.
     */
    private fun getOptimalTextSize(
        text: String, availW: Float, availH: Float,
        initialFontSize: Float = 30f, initialLayoutWidth: Float = 0f
    ): Float {
        val optimalTextPerWidth = getOptimalTextPerWidth(
            text = text,
            availW = availW,
            initialFontSize = initialFontSize,
            initialLayoutWidth = initialLayoutWidth.takeIf { it > 0 } ?: availW
        )
        // The height check measures the layout at the size fitted to the width and compares it
        // against availH.
        paint.textSize = optimalTextPerWidth.toFloat()
        // Relies on paint having just been reset to the width-fitted size, because the binary
        // searches leave it at the last size they tried.
        val optimalTextSizePerHeight = getStaticLayout(text, availW, paint).height.let {
            when {
                it > availH -> {
                    // Lines are wrapped at availW while the search fits the layout into availH.
                    getOptimalTextSizePerHeight(text, optimalTextPerWidth, availH, availW)
                }

                else -> optimalTextPerWidth
            }
        }
        return optimalTextSizePerHeight * currFontMultiplier
    }

    /**
     * Line breaks come from a layout at initialFontSize wrapped at initialLayoutWidth. Each
     * resulting line is then sized alone to fit availW, and the smallest result wins, so every
     * line fits. The 99999 start value is returned only if the layout has no lines.
     */
    private fun getOptimalTextPerWidth(text: String, availW: Float, initialFontSize: Float, initialLayoutWidth: Float): Int {
        paint.textSize = UISvc.dpToPx(initialFontSize.dp)
        val staticLayout = getStaticLayout(text, initialLayoutWidth, paint)
        var fontSize = 99999
        for (i in 0 until staticLayout.lineCount) {
            val currLine = text.substring(staticLayout.getLineStart(i), staticLayout.getLineEnd(i))
            val optimalLineTextSize = getOptimalTextSizeBin(paint, currLine, availW)
            if (optimalLineTextSize < fontSize) fontSize = optimalLineTextSize
        }
        return fontSize
    }

    /**
     * Same search as getOptimalTextSizeBin, but on the height of the layout wrapped at availW,
     * with the width-fitted size as the upper bound, so the result never exceeds it. If
     * maxFontSize is below the minimum, the loop is skipped and the midpoint between the two is
     * returned.
     */
    private fun getOptimalTextSizePerHeight(text: String, maxFontSize: Int, availH: Float, availW: Float): Int {
        var minFontSize = UISvc.dpToPx(MIN_FONT_SIZE.dp).toInt()
        var maxSize = maxFontSize
        var targetFontSize = floor(minFontSize + (maxSize - minFontSize) / 2f)
        while (minFontSize < targetFontSize.toInt()) {
            paint.textSize = targetFontSize
            val staticLayout = getStaticLayout(text, availW, paint)
            if (staticLayout.height > availH) { // текст за границами
                maxSize = targetFontSize.toInt()
            } else {
                minFontSize = targetFontSize.toInt()
            }
            targetFontSize = floor(minFontSize + (maxSize - minFontSize) / 2f)
        }
        return targetFontSize.toInt()
    }

    /**
     * Binary search over whole pixel sizes: a size that fits raises the lower bound, one that
     * overflows lowers the upper bound, and the loop stops once the midpoint equals the lower
     * bound. From 10 and 20: 15 fits, 17 overflows, 16 fits, the next midpoint is 16, and 16 is
     * returned. The upper bound is never tried, and if nothing fits the minimum comes back.
     */
    private fun getOptimalTextSizeBin(textPaint: Paint, textS: String, availW: Float): Int {
        // A line taken from the layout can end with its newline; that character is dropped before
        // measuring.
        val text = if (textS.endsWith('\n')) textS.substring(0, textS.length - 1)
        else textS

        var minFontSize = UISvc.dpToPx(MIN_FONT_SIZE.dp).toInt()
        var maxFontSize = UISvc.dpToPx(MAX_FONT_SIZE.dp).toInt()
        var targetFontSize = floor(minFontSize + (maxFontSize - minFontSize) / 2f)
        while (minFontSize < targetFontSize.toInt()) {
            textPaint.textSize = targetFontSize
            val textWidth = textPaint.measureText(text)
            if (textWidth > availW) {
                maxFontSize = targetFontSize.toInt()
            } else {
                minFontSize = targetFontSize.toInt()
            }
            targetFontSize = floor(minFontSize + (maxFontSize - minFontSize).toFloat() / 2f)
        }
        return targetFontSize.toInt()
    }

    /**
     * Wraps at availW truncated to whole pixels and uses the current line-height multiplier as
     * line spacing.
     */
    @OptIn(InternalPlatformTextApi::class)
    private fun getStaticLayout(t: String, availW: Float, textPaint: TextPaint) = StaticLayoutFactory.create(
        text = t,
        paint = textPaint,
        width = availW.toInt(),
        lineSpacingMultiplier = currLineHeight
    )

    /**
     * One entry of TextEditorFonts.fonts: the font resource, resource IDs for its enabled and
     * disabled buttons, and a size factor (1 by default) that getOptimalTextSize applies after
     * fitting.
     */
    data class FontModel(
        val fontResource: Int,
        val enabledBtnResId: Int,
        val disabledBtnResId: Int,
        val fontSizeMultiplier: Float = 1f,
    )

}
