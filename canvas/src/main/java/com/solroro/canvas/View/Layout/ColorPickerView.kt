/*
 * Builds a palette picker panel: a vertical bouncy list of color mixes, plus helper texts that
 * fade and slide in once a mix is picked. Each constructor inflates the layout, sizes the texts,
 * hides the detail texts, loads the tube set and installs the colorClicked handler. setPalette
 * must then be called once to build the tile pattern and the adapter, and it hands colorClicked to
 * that adapter. A tap on a list row turns the mix's parts into a ratio string, reports it through
 * blendClicked and refreshes the color-name texts with chained fades. The action text later
 * re-sends the stored ratio string.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.chauthai.overscroll.RecyclerViewBouncy
import com.solroro.canvas.Adapter.ColorPaletteAdapter
import com.solroro.canvas.Model.DataModels.ColorPaletteDataModel
import com.solroro.canvas.Model.DataModels.TubeSetDataModel
import com.solroro.canvas.Model.UserSettingsModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Extensions.rotate
import com.solroro.canvas.Utils.Utils

/**
 * Every constructor repeats the same setup, so a change to the layout or the tap flow must be made
 * in all three bodies to keep them alike.
 */
class ColorPickerView : BaseViewMain {
    /**
     * One-shot flag for setPalette. It is set before the null check there, so even a call with a
     * null palette stops all later calls.
     */
    var initialized = false
    /**
     * Kept only for its stageName, which decides on each tap whether the advanced or the basic
     * flow runs.
     */
    private var palette: ColorPaletteDataModel? = null
    /**
     * Top and bottom list padding in pixels. It is computed from the list width only after layout,
     * so it stays 0 until setPalette's posted block has run.
     */
    var recyclerPadding: Int = 0
    /**
     * Localization key for the bottom text. It is read only inside setPalette, so it must be
     * assigned before that call or the bottom text is hidden.
     */
    var extraInstructionsKey = ""
    lateinit var dashImage: ImageView
    lateinit var pickColorText: TextView
    lateinit var color1Text: TextView
    lateinit var color2Text: TextView
    lateinit var bottomText: TextView
    lateinit var actionText: TextView
    lateinit var recyclerView: RecyclerViewBouncy
    lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Sorted parts of the last tapped mix joined by colons, e.g. parts 3 and 1 give "1:3". It
     * stays empty until a row with ratios is tapped.
     */
    var ratiosString = ""
    /**
     * Created by setPalette and read by colorClicked to look up the tapped row. While it is null a
     * tap yields an empty ratio string and the name texts show empty ids.
     */
    var adapter: ColorPaletteAdapter? = null
    /**
     * Called by the action text only, after blendClicked, and only when a ratio string exists.
     */
    var actionButtonClicked: (() -> Unit)? = null
    /**
     * Receives the ratio string and a flag. A tap passes true in the basic flow and false in the
     * advanced one, and the action text always passes true.
     */
    var blendClicked: ((String, Boolean) -> Unit)? = null

    // Tube set used to resolve color names
    var allTubes: TubeSetDataModel? = null

    /**
     * Code-only constructor. It inflates the picker layout into this view and wires the child
     * views before it sets up the tap flow.
     */
    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.view_color_picker, this)
        dashImage = findViewById(R.id.dash_image)
        pickColorText = findViewById(R.id.pick_color)
        color1Text = findViewById(R.id.text_color1)
        color2Text = findViewById(R.id.text_color2)
        bottomText = findViewById(R.id.text_bottom)
        actionText = findViewById(R.id.text_action)
        recyclerView = findViewById(R.id.recycler_view)

        // hidden until a color is picked
        arrayOf(color1Text, color2Text, bottomText, actionText).forEach {
            // Detail texts start invisible and pushed down. showViews later animates them to full
            // alpha and zero offset, and colorClicked reads the alpha of color1Text to tell
            // whether a pick has already been shown.
            it.alpha = 0f
            it.translationY = Utils.calculateMinWidthScaledValue(10f)
        }

        pickColorText.text = "ColorPickerPickAColor".localized()

        // The divider bitmap is decoded and passed through the rotate extension with 90f before
        // being set as the dash background.
        dashImage.background = BitmapDrawable(
            context.resources,
            BitmapFactory.decodeResource(resources, R.drawable.menu_divider)
                .rotate(90f)
        )

        // All sizes are in raw pixels from the same scaling helper, so text size and margins scale
        // together instead of using sp or dp.
        pickColorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40f))
        (pickColorText.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            Utils.calculateMinWidthScaledValue(93)

        color1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40f))
        (color1Text.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            Utils.calculateMinWidthScaledValue(57)
        color1Text.setPadding(
            Utils.calculateMinWidthScaledValue(34),
            Utils.calculateMinWidthScaledValue(10),
            Utils.calculateMinWidthScaledValue(34),
            Utils.calculateMinWidthScaledValue(10)
        )

        color2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40f))
        (color2Text.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            Utils.calculateMinWidthScaledValue(15)
        color2Text.setPadding(
            Utils.calculateMinWidthScaledValue(34),
            Utils.calculateMinWidthScaledValue(10),
            Utils.calculateMinWidthScaledValue(34),
            Utils.calculateMinWidthScaledValue(10)
        )

        bottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40f))
        (bottomText.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            Utils.calculateMinWidthScaledValue(57)

        // The action text gets padding p on every side, so the bottom margin is reduced by p.
        // Padding plus margin then still add up to the scaled 62.
        val p = Utils.calculateMinWidthScaledValue(10)
        actionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40f))
        (actionText.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
            Utils.calculateMinWidthScaledValue(62) - p
        actionText.setPadding(p, p, p, p)

        actionText.text = "ColorPickerShowMeHow".localized()

        // Set action text on click listener
        actionText.apply {
            // The text itself acts as the button, so it is made clickable and focusable by hand.
            isClickable = true
            isFocusable = true
            setOnClickListener {
                // Blend the chosen ratio and notify the action callback
                if (ratiosString != "") {
                    // Blend colors
                    blendClicked?.invoke(ratiosString, true)
                    // Runs only after blendClicked, so a listener can rely on the blend request
                    // having been sent first.
                    actionButtonClicked?.invoke()
                } else {
                    // An empty ratio string means no row with ratios has been tapped yet, so
                    // nothing is sent and only a warning is logged.
                    Log.w(TAG, "empty ratio string")
                }
            }
        }

        // recycler view setup
        linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        recyclerView.layoutManager = linearLayoutManager
        // Turned off so rows can scroll through the padding that setPalette adds later, instead of
        // being cut off at the padded edge.
        recyclerView.clipToPadding = false

        // initialize tubes we currently have
        UserSettingsModel.getTubeSet {
            // The tube set arrives through a callback, and getColorName falls back to raw ids
            // until it has been stored.
            allTubes = it
        }

        // Row tap handler, given to the adapter by setPalette. It builds the ratio string, picks a
        // flow and then swaps the texts behind a fade. Example: parts 2 and 1 give "1:2", two
        // color names and the many-colors header.
        colorClicked = { position ->
            // collect the ratio parts of the clicked color
            val parts = arrayListOf<Int>()
            adapter?.items?.get(position)?.ratios?.forEach {
                parts.add(it.part)
            }
            parts.sort()
            ratiosString = parts.joinToString(":")

            // fade out helper text
            val views: ArrayList<View> = arrayListOf(
                color1Text,
                color2Text,
                bottomText,
                actionText,
                pickColorText
            )

            if (!AppConfig.getUserAdvancedForStage(palette?.stageName ?: "unknown")) {
                // Basic flow: the action text is left out of the animated views, so it keeps the
                // alpha 0 set in the constructor. The blend is sent at once with true, and the
                // swipe hint replaces any extra instructions.
                views.remove(actionText)
                // blend if the user not advanced
                blendClicked?.invoke(ratiosString, true)
                bottomText.text = "ColorPickerSwipeToContinue".localized()
                bottomText.visibility = View.VISIBLE
            } else {
                blendClicked?.invoke(ratiosString, false)
            }

            if (color1Text.alpha > 0f) {
                // A pick is already showing: fade out every listed view, change the texts while
                // they are invisible, then fade them back in. Only alpha changes, because
                // showViews already reset the offset on the first pick.
                fadeViews(views, 0f, DecelerateInterpolator()) {
                    color1Text.text =
                        getColorName(adapter?.items?.get(position)?.ratios?.get(0)?.tube ?: "")

                    // One part means a single-tube mix, so the second name is removed from the
                    // layout. Two or more parts show the second tube's name, and further tubes are
                    // not named.
                    if (parts.size > 1) {
                        pickColorText.text =
                            "ColorPickerTopInstructionExpertManyColors".localized()
                        color2Text.visibility = View.VISIBLE
                        color2Text.text =
                            getColorName(adapter?.items?.get(position)?.ratios?.get(1)?.tube ?: "")
                    } else {
                        pickColorText.text =
                            "ColorPickerTopInstructionExpertOneColor".localized()
                        color2Text.visibility = View.GONE
                    }

                    // No end action here. The list order puts color1Text first, so it carried the
                    // end action for the fade-out above.
                    fadeViews(views, 1f, DecelerateInterpolator())
                }
            } else { // color1Text.alpha == 0 (no existing color selected)
                // First pick: only the header has content to hide. Once it fades out, the texts
                // are filled and then everything is raised and slid up together.
                fadeViews(
                    arrayListOf(pickColorText),
                    0f,
                    DecelerateInterpolator()
                ) {
                    color1Text.text =
                        getColorName(adapter?.items?.get(position)?.ratios?.get(0)?.tube ?: "")

                    if (parts.size > 1) {
                        pickColorText.text =
                            "ColorPickerTopInstructionExpertManyColors".localized()
                        color2Text.text =
                            getColorName(adapter?.items?.get(position)?.ratios?.get(1)?.tube ?: "")
                        color2Text.visibility = View.VISIBLE
                    } else {
                        pickColorText.text =
                            "ColorPickerTopInstructionExpertOneColor".localized()
                        color2Text.visibility = View.GONE
                    }

                    // Raises alpha and clears the offset from the constructor, so the header fades
                    // back while the detail texts rise into place.
                    showViews(views)
                }
            }
        }
    }

    /**
     * Layout-inflation constructor. Its body is the same as the code-only one, so the picker
     * behaves the same when declared in XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.view_color_picker, this)
        dashImage = findViewById(R.id.dash_image)
        pickColorText = findViewById(R.id.pick_color)
        color1Text = findViewById(R.id.text_color1)
        color2Text = findViewById(R.id.text_color2)
        bottomText = findViewById(R.id.text_bottom)
        actionText = findViewById(R.id.text_action)
        recyclerView = findViewById(R.id.recycler_view)

        // hidden until a color is picked
        arrayOf(color1Text, color2Text, bottomText, actionText).forEach {
            it.alpha = 0f
            it.translationY = Utils.calculateMinWidthScaledValue(10f)
        }

        pickColorText.text = "ColorPickerPickAColor".localized()

        dashImage.background = BitmapDrawable(
            context.resources,
            BitmapFactory.decodeResource(resources, R.drawable.menu_divider)
                .rotate(90f)
        )

        pickColorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40f))
        (pickColorText.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            Utils.calculateMinWidthScaledValue(93)

        color1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40f))
        (color1Text.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            Utils.calculateMinWidthScaledValue(57)
        color1Text.setPadding(
            Utils.calculateMinWidthScaledValue(34),
            Utils.calculateMinWidthScaledValue(10),
            Utils.calculateMinWidthScaledValue(34),
            Utils.calculateMinWidthScaledValue(10)
        )

        color2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40f))
        (color2Text.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            Utils.calculateMinWidthScaledValue(15)
        color2Text.setPadding(
            Utils.calculateMinWidthScaledValue(34),
            Utils.calculateMinWidthScaledValue(10),
            Utils.calculateMinWidthScaledValue(34),
            Utils.calculateMinWidthScaledValue(10)
        )

        bottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40f))
        (bottomText.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            Utils.calculateMinWidthScaledValue(57)

        val p = Utils.calculateMinWidthScaledValue(10)
        actionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40f))
        (actionText.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
            Utils.calculateMinWidthScaledValue(62) - p
        actionText.setPadding(p, p, p, p)

        actionText.text = "ColorPickerShowMeHow".localized()

        // Set action text on click listener
        actionText.apply {
            isClickable = true
            isFocusable = true
            setOnClickListener {
                // Blend the chosen ratio and notify the action callback
                if (ratiosString != "") {
                    // Blend colors
                    blendClicked?.invoke(ratiosString, true)
                    actionButtonClicked?.invoke()
                } else {
                    Log.w(TAG, "empty ratio string")
                }
            }
        }

        // recycler view setup
        linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        recyclerView.layoutManager = linearLayoutManager
        recyclerView.clipToPadding = false

        // initialize tubes we currently have
        UserSettingsModel.getTubeSet {
            allTubes = it
        }

        colorClicked = { position ->
            // collect the ratio parts of the clicked color
            val parts = arrayListOf<Int>()
            adapter?.items?.get(position)?.ratios?.forEach {
                parts.add(it.part)
            }
            parts.sort()
            ratiosString = parts.joinToString(":")

            // fade out helper text
            val views: ArrayList<View> = arrayListOf(
                color1Text,
                color2Text,
                bottomText,
                actionText,
                pickColorText
            )

            if (!AppConfig.getUserAdvancedForStage(palette?.stageName ?: "unknown")) {
                views.remove(actionText)
                // blend if the user not advanced
                blendClicked?.invoke(ratiosString, true)
                bottomText.text = "ColorPickerSwipeToContinue".localized()
                bottomText.visibility = View.VISIBLE
            } else {
                blendClicked?.invoke(ratiosString, false)
            }

            if (color1Text.alpha > 0f) {
                fadeViews(views, 0f, DecelerateInterpolator()) {
                    color1Text.text =
                        getColorName(adapter?.items?.get(position)?.ratios?.get(0)?.tube ?: "")

                    if (parts.size > 1) {
                        pickColorText.text =
                            "ColorPickerTopInstructionExpertManyColors".localized()
                        color2Text.visibility = View.VISIBLE
                        color2Text.text =
                            getColorName(adapter?.items?.get(position)?.ratios?.get(1)?.tube ?: "")
                    } else {
                        pickColorText.text =
                            "ColorPickerTopInstructionExpertOneColor".localized()
                        color2Text.visibility = View.GONE
                    }

                    fadeViews(views, 1f, DecelerateInterpolator())
                }
            } else { // color1Text.alpha == 0 (no existing color selected)
                fadeViews(
                    arrayListOf(pickColorText),
                    0f,
                    DecelerateInterpolator()
                ) {
                    color1Text.text =
                        getColorName(adapter?.items?.get(position)?.ratios?.get(0)?.tube ?: "")

                    if (parts.size > 1) {
                        pickColorText.text =
                            "ColorPickerTopInstructionExpertManyColors".localized()
                        color2Text.text =
                            getColorName(adapter?.items?.get(position)?.ratios?.get(1)?.tube ?: "")
                        color2Text.visibility = View.VISIBLE
                    } else {
                        pickColorText.text =
                            "ColorPickerTopInstructionExpertOneColor".localized()
                        color2Text.visibility = View.GONE
                    }

                    showViews(views)
                }
            }
        }
    }

    /**
     * Styled-inflation constructor, with the same body as the other two. The style attribute goes
     * only to the superclass.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.view_color_picker, this)
        dashImage = findViewById(R.id.dash_image)
        pickColorText = findViewById(R.id.pick_color)
        color1Text = findViewById(R.id.text_color1)
        color2Text = findViewById(R.id.text_color2)
        bottomText = findViewById(R.id.text_bottom)
        actionText = findViewById(R.id.text_action)
        recyclerView = findViewById(R.id.recycler_view)

        // hidden until a color is picked
        arrayOf(color1Text, color2Text, bottomText, actionText).forEach {
            it.alpha = 0f
            it.translationY = Utils.calculateMinWidthScaledValue(10f)
        }

        pickColorText.text = "ColorPickerPickAColor".localized()

        dashImage.background = BitmapDrawable(
            context.resources,
            BitmapFactory.decodeResource(resources, R.drawable.menu_divider)
                .rotate(90f)
        )

        pickColorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40f))
        (pickColorText.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            Utils.calculateMinWidthScaledValue(93)

        color1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40f))
        (color1Text.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            Utils.calculateMinWidthScaledValue(57)
        color1Text.setPadding(
            Utils.calculateMinWidthScaledValue(34),
            Utils.calculateMinWidthScaledValue(10),
            Utils.calculateMinWidthScaledValue(34),
            Utils.calculateMinWidthScaledValue(10)
        )

        color2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40f))
        (color2Text.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            Utils.calculateMinWidthScaledValue(15)
        color2Text.setPadding(
            Utils.calculateMinWidthScaledValue(34),
            Utils.calculateMinWidthScaledValue(10),
            Utils.calculateMinWidthScaledValue(34),
            Utils.calculateMinWidthScaledValue(10)
        )

        bottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40f))
        (bottomText.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            Utils.calculateMinWidthScaledValue(57)

        val p = Utils.calculateMinWidthScaledValue(10)
        actionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40f))
        (actionText.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
            Utils.calculateMinWidthScaledValue(62) - p
        actionText.setPadding(p, p, p, p)

        actionText.text = "ColorPickerShowMeHow".localized()

        // Set action text on click listener
        actionText.apply {
            isClickable = true
            isFocusable = true
            setOnClickListener {
                // Blend the chosen ratio and notify the action callback
                if (ratiosString != "") {
                    // Blend colors
                    blendClicked?.invoke(ratiosString, true)
                    actionButtonClicked?.invoke()
                } else {
                    Log.w(TAG, "empty ratio string")
                }
            }
        }

        // recycler view setup
        linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        recyclerView.layoutManager = linearLayoutManager
        recyclerView.clipToPadding = false

        // initialize tubes we currently have
        UserSettingsModel.getTubeSet {
            allTubes = it
        }

        colorClicked = { position ->
            // collect the ratio parts of the clicked color
            val parts = arrayListOf<Int>()
            adapter?.items?.get(position)?.ratios?.forEach {
                parts.add(it.part)
            }
            parts.sort()
            ratiosString = parts.joinToString(":")

            // fade out helper text
            val views: ArrayList<View> = arrayListOf(
                color1Text,
                color2Text,
                bottomText,
                actionText,
                pickColorText
            )

            if (!AppConfig.getUserAdvancedForStage(palette?.stageName ?: "unknown")) {
                views.remove(actionText)
                // blend if the user not advanced
                blendClicked?.invoke(ratiosString, true)
                bottomText.text = "ColorPickerSwipeToContinue".localized()
                bottomText.visibility = View.VISIBLE
            } else {
                blendClicked?.invoke(ratiosString, false)
            }

            if (color1Text.alpha > 0f) {
                fadeViews(views, 0f, DecelerateInterpolator()) {
                    color1Text.text =
                        getColorName(adapter?.items?.get(position)?.ratios?.get(0)?.tube ?: "")

                    if (parts.size > 1) {
                        pickColorText.text =
                            "ColorPickerTopInstructionExpertManyColors".localized()
                        color2Text.visibility = View.VISIBLE
                        color2Text.text =
                            getColorName(adapter?.items?.get(position)?.ratios?.get(1)?.tube ?: "")
                    } else {
                        pickColorText.text =
                            "ColorPickerTopInstructionExpertOneColor".localized()
                        color2Text.visibility = View.GONE
                    }

                    fadeViews(views, 1f, DecelerateInterpolator())
                }
            } else { // color1Text.alpha == 0 (no existing color selected)
                fadeViews(
                    arrayListOf(pickColorText),
                    0f,
                    DecelerateInterpolator()
                ) {
                    color1Text.text =
                        getColorName(adapter?.items?.get(position)?.ratios?.get(0)?.tube ?: "")

                    if (parts.size > 1) {
                        pickColorText.text =
                            "ColorPickerTopInstructionExpertManyColors".localized()
                        color2Text.text =
                            getColorName(adapter?.items?.get(position)?.ratios?.get(1)?.tube ?: "")
                        color2Text.visibility = View.VISIBLE
                    } else {
                        pickColorText.text =
                            "ColorPickerTopInstructionExpertOneColor".localized()
                        color2Text.visibility = View.GONE
                    }

                    showViews(views)
                }
            }
        }
    }

    /**
     * Assigned in every constructor body, so it is always set before setPalette passes it to the
     * adapter.
     */
    lateinit var colorClicked: (Int) -> Unit

    /**
     * Animates every view to the given alpha in 333 ms. Only the first view in the list gets
     * endAction, so the callback runs once, and because all durations match, it runs at about the
     * time all fades end.
     */
    fun fadeViews(
        views: ArrayList<View>,
        alpha: Float,
        interpolator: Interpolator,
        endAction: (() -> Unit)? = null
    ) {
        // The list order matters: the view at index 0 decides when endAction fires, so an empty
        // list never runs it.
        views.forEachIndexed { index, v ->
            if (index == 0) {
                // withEndAction receives a Runnable only when endAction is set.
                v.animate()
                    .alpha(alpha)
                    .setDuration(333)
                    .setInterpolator(interpolator)
                    .withEndAction(
                        endAction?.let { action -> Runnable { action() } }
                    )
            } else {
                // Other views get the same alpha, duration and interpolator but no callback, to
                // avoid running endAction more than once.
                v.animate()
                    .alpha(alpha)
                    .setInterpolator(interpolator)
                    .setDuration(333)
            }
        }
    }

    /**
     * Fully reveals views: alpha 1 and translationY 0 over 333 ms. This undoes the hidden start
     * state that the constructors set.
     */
    fun showViews(views: ArrayList<View>) {
        views.forEachIndexed { _, v ->
            v.animate()
                .alpha(1f)
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(333)
        }
    }

    /**
     * Resolves a tube id to a display name in three steps: the kit color name, then the tube set
     * entry's name, then the id itself. An id missing from both comes back unchanged.
     */
    fun getColorName(id: String): String {
        // Prefer the kit's color name if there is one
        val kitColor = UserSettingsModel.getKitColorForTubeName(id)
        // A non-empty kit name wins over the tube set lookup.
        if (kitColor != "") {
            return kitColor
        }

        // Check tube set for information about that color and return the correct thing
        return allTubes?.tubeSet?.tubes?.get(id)?.name ?: id
    }

    /**
     * One-time setup that builds the tile pattern and the adapter for a palette. The list is
     * attached after layout, so its width is known when the padding is computed.
     */
    fun setPalette(palette: ColorPaletteDataModel?) {
        // Later calls do nothing, so a second palette can never replace the first adapter.
        if (initialized) return
        initialized = true

        // The bottom text is settled before the null check, so it is set or hidden even when no
        // palette is given.
        if (extraInstructionsKey != "") {
            bottomText.text = extraInstructionsKey.localized()
        } else {
            bottomText.visibility = View.GONE
        }

        // A null palette leaves the list without an adapter, but the view still counts as
        // initialized.
        if (palette == null) {
            return
        }
        this.palette = palette

        val mask = BitmapFactory.decodeResource(resources,
                R.drawable.canvas_tile_transparent_inverted)

        val tempPattern = BitmapFactory.decodeResource(resources,
                R.drawable.color_stain_blend)
        // The stain bitmap is scaled to a fixed 300 by 300 pixels without filtering before
        // masking, so the pattern size does not follow the screen.
        val pattern = Bitmap.createScaledBitmap(tempPattern, 300, 300, false)

        // Stain and mask are joined with PorterDuff SRC_IN by the shared helper, which shapes the
        // stain to the tile mask.
        val blended = Utils.blendBitmaps(pattern, mask, PorterDuff.Mode.SRC_IN, false)
        // A new ARGB_8888 bitmap of the blended size keeps the alpha channel, so the reduced
        // opacity drawn next is preserved.
        val canvasPattern = Bitmap.createBitmap(
                blended.width,
                blended.height,
                Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(canvasPattern)
        val paint = Paint()
        // Drawn at about 75 percent opacity, as 0.75 times 255 rounds down to 191.
        paint.alpha = 191 // 0.75 * 255 = 191.25
        canvas.drawBitmap(blended, 0f, 0f, paint)
        // The intermediate bitmaps are recycled once drawn. Only canvasPattern lives on and is
        // handed to the adapter, which must not be given any of the recycled ones.
        blended.recycle()

        mask.recycle()
        pattern.recycle()

        // The adapter gets its own ArrayList copy, so changes to its list do not reach
        // palette.colors.
        val list = ArrayList(palette.colors)

        // The adapter receives the layout manager and the prepared pattern along with the colors.
        adapter = ColorPaletteAdapter(
            list,
            context!!,
            linearLayoutManager,
            canvasPattern
        )
        // Links row taps back to the handler installed by the constructor, closing the loop from
        // the list to the helper texts.
        adapter?.clickCallback = (colorClicked)

        // Posted so that it runs after layout, when recyclerView.width is measured. Before that
        // the width could be 0 and the padding would be 0.
        recyclerView.post {
            // Vertical padding is 4.65 percent of the list width, e.g. a width of 1080 gives
            // round(50.22) = 50 pixels at the top and bottom.
            recyclerPadding = Math.round(recyclerView.width * 0.0465f)
            recyclerView.setPadding(0, recyclerPadding, 0, recyclerPadding)
            recyclerView.adapter = adapter
        }
    }

    companion object {
        /**
         * Log tag used by the action text when it is tapped before any ratio exists.
         */
        val TAG = "ColorPickerView"
    }
}
