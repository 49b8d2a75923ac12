/*
 * Defines a fixed set of text styles, each a TextViewStyle built from one bundled font resource
 * plus a size and, for some, letter spacing, line height or a shadow. Callers read the public
 * properties directly. Each instance builds its own copies, and no value changes after
 * construction.
 */
package com.solroro.studio.theme

import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.unit.sp

import com.solroro.studio.R
import com.solroro.studio.ui.TextViewStyle

class AppTypography {
    /**
     * R.font resource ids. Every style below takes one of these as its first argument, so swapping
     * a font file only means editing these private fields.
     */
    private val openSansRegular = R.font.open_sans_regular
    private val openSansMedium = R.font.open_sans_medium
    private val openSansSemiBold = R.font.open_sans_semibold
    private val openSansBold = R.font.open_sans_bold
    private val oswaldRegular = R.font.oswald_regular
    private val oswaldMedium = R.font.oswald_medium
    private val oswaldSemiBold = R.font.oswald_semi_bold
    private val poppinsRegular = R.font.poppins_regular
    private val poppinsMedium = R.font.poppins_medium
    private val poppinsSemiBold = R.font.poppins_semibold
    private val poppinsExtraBold = R.font.poppins_extra_bold

    /**
     * Property names encode the arguments. The first number is fontSize in sp and lineHeight_N is
     * N sp, so this one gives 11.sp text on a 15.sp line.
     */
    val openSansRegular_11_lineHeight_15 = TextViewStyle(openSansRegular, fontSize = 11.sp, lineHeight = 15.sp)

    /**
     * shadow_5 is the blur radius. Compose Shadow defaults to opaque black with a zero offset, so
     * the blur spreads evenly around the glyphs.
     */
    val openSansRegular_12_lineHeight_14_shadow_5 = TextViewStyle(openSansRegular, fontSize = 12.sp, lineHeight = 14.sp, shadow = Shadow(blurRadius = 5f))

    val openSansRegular_13 = TextViewStyle(openSansRegular, fontSize = 13.sp)

    val openSansRegular_14 = TextViewStyle(openSansRegular, fontSize = 14.sp)


    val openSansSemiBold_11_lineHeight_15 = TextViewStyle(openSansSemiBold, fontSize = 11.sp, lineHeight = 15.sp)

    val openSansSemiBold_13 = TextViewStyle(openSansSemiBold, fontSize = 13.sp)

    /**
     * spacing_N means letterSpacing of 0.N sp, so spacing_26 becomes 0.26.sp. Keep the name in
     * step when the value changes.
     */
    val openSansSemiBold_13_spacing_26_lineHeight_18 = TextViewStyle(openSansSemiBold, fontSize = 13.sp, letterSpacing = 0.26.sp, lineHeight = 18.sp)

    val openSansSemiBold_13_spacing_39_lineHeight_17 = TextViewStyle(openSansSemiBold, fontSize = 13.sp, letterSpacing = 0.39.sp, lineHeight = 17.sp)

    /**
     * The leading zero in spacing_07 keeps two decimal places: 0.07.sp, not 0.7.sp.
     */
    val openSansSemiBold_13_spacing_07_lineHeight_16 = TextViewStyle(openSansSemiBold, fontSize = 13.sp, letterSpacing = 0.07.sp, lineHeight = 16.sp)

    val openSansSemiBold_14_spacing_14 = TextViewStyle(openSansSemiBold, fontSize = 14.sp, letterSpacing = 0.14.sp)

    /**
     * height_20 here sets lineHeight, just as lineHeight_20 does in the other names.
     */
    val openSansSemiBold_15_height_20 = TextViewStyle(openSansSemiBold, fontSize = 15.sp, lineHeight = 20.sp)

    val openSansSemiBold_15_spacing_3_height_20 = TextViewStyle(openSansSemiBold, fontSize = 15.sp, letterSpacing = 0.3.sp, lineHeight = 20.sp)


    val openSansBold_19 = TextViewStyle(openSansBold, fontSize = 19.sp)


    val openSansMedium_11 = TextViewStyle(openSansMedium, fontSize = 11.sp)

    val openSansMedium_14_lineHeight_20 = TextViewStyle(openSansMedium, fontSize = 14.sp, lineHeight = 20.sp)

    val openSansMedium_14_spacing_14 = TextViewStyle(openSansMedium, fontSize = 14.sp, letterSpacing = 0.14.sp)

    val openSansMedium_15 = TextViewStyle(openSansMedium, fontSize = 15.sp)

    /**
     * A single digit reads as tenths, so spacing_3 is 0.3.sp, not 0.03.sp.
     */
    val openSansMedium_15_spacing_3 = TextViewStyle(openSansMedium, fontSize = 15.sp, letterSpacing = 0.3.sp)

    val openSansMedium_15_spacing_3_lineHeight_20 = TextViewStyle(openSansMedium, fontSize = 15.sp, letterSpacing = 0.3.sp, lineHeight = 20.sp)


    /**
     * spacing_1_4 is 1.4.sp, the underscore standing for the decimal point.
     */
    val oswaldRegular_14_spacing_1_4_lineHeight_22 = TextViewStyle(oswaldRegular, fontSize = 14.sp, letterSpacing = 1.4.sp, lineHeight = 22.sp)

    val oswaldMedium_13_spacing_46_lineHeight_26 = TextViewStyle(oswaldMedium, fontSize = 13.sp, letterSpacing = 0.46.sp, lineHeight = 26.sp)


    val oswaldSemiBold_19_spacing_32_lineHeight_24 = TextViewStyle(oswaldSemiBold, fontSize = 19.sp, letterSpacing = 0.32.sp, lineHeight = 24.sp)


    val poppinsRegular_11_spacing_55_lineHeight_14 = TextViewStyle(poppinsRegular, fontSize = 11.sp, letterSpacing = 0.55.sp, lineHeight = 14.sp)

    val poppinsMedium_13_lineHeight_20 = TextViewStyle(poppinsMedium, fontSize = 13.sp, lineHeight = 20.sp)

    val poppinsMedium_14_spacing_42_lineHeight_21 = TextViewStyle(poppinsMedium, fontSize = 14.sp, letterSpacing = 0.42.sp, lineHeight = 21.sp)

    /**
     * The parentheses around 0.53 have no effect. The value is 0.53.sp, like the other spacings.
     */
    val poppinsMedium_15_spacing_53_lineHeight_22 = TextViewStyle(poppinsMedium, fontSize = 15.sp, letterSpacing = (0.53).sp, lineHeight = 22.sp)


    val poppinsSemiBold_16_spacing_4_lineHeight_25 = TextViewStyle(poppinsSemiBold, fontSize = 16.sp, letterSpacing = 0.4.sp, lineHeight = 25.sp)


    /**
     * Largest style here. Its 38.sp line height leaves 8.sp of leading over the 30.sp glyph size.
     */
    val poppinsExtraBold_30_lineHeight_38 = TextViewStyle(poppinsExtraBold, fontSize = 30.sp, lineHeight = 38.sp)


}
