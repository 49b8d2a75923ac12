/*
 * Holds the app's colour palette as read-only properties, one per UI element, each built from a
 * hex RGB value and sometimes an alpha fraction. Screens read a property by name instead of
 * repeating literals. Because these are instance properties, every AppColors object builds its own
 * set of Color values.
 */
package com.solroro.studio.theme

import com.solroro.studio.utils.compose.Color

/** Centralized colour definitions. */
class AppColors {
    val defaultButtonOverlay = Color(0xF1FBF8)
    val videoControlOverlayThumbBg = Color(0xE23864)
    /**
     * Where alpha is passed it is a 0..1 fraction given separately from the hex value; entries
     * without it use Color's default alpha.
     */
    val subtitlesBackgroundColor = Color(0x141414, alpha = 0.9f)
    val videoControlsMinimizedBtnForeground = Color(0x7D828F)
    val traceViewTopHintText = Color(0xFFC684)
    val traceViewTopHintBg = Color(0x272727)
    /**
     * Start and end share one hex value and differ only in alpha, 0.5 to 0.0, so the gradient
     * fades the same tint out to fully transparent.
     */
    val traceControlsGradientBackgroundStart = Color(0x000000, alpha = 0.5f)
    val traceControlsGradientBackgroundEnd = Color(0x000000, alpha = 0.0f)
    val traceControlsBtn = Color(0xFFC684)
    val traceControlsBtnDisabled = Color(0xACACAC)
    val creationBottomBarBg = Color(0x161921)
    val creationBottomBarItemText = Color(0xCCCCCC)
    val creationBottomBarItemTextSelected = Color(0x2A292C)
    val arNativeViewDumbModeFrameOutline = Color(0xA9EFDC)
    val toolBarIconDark = Color(0x222222)
    val videoSeekZoneBtnBackground = Color(0x4E4E4E, alpha = 0.75f)
    val artworkTabBarBackground = Color(0xC4C4C4, alpha = 0.15f)
    val artworkTabBarBtnText = Color(0xD5D2D2)
    val artworkTabBarBtnTextSelected = Color(0x2A292C)
    val artworkItemFrameSelected = Color(0x07B689)
    val creationArtworkTabSelected = Color(0xECECEC)
    val artworkImageTitle = Color(0xB7B7B7)
    val artworkImageAddText = Color(0xE6E6E6)
    val artworkImageAddBg = Color(0x343333)
    val artworkItemAddFrame = Color(0x605D5D)
    val textEditorTextColor = Color(0x9D9D9D)
    val dialogBoxButtonBackground = Color(0xD0D0D0)
    val dialogBoxBottomGradientStart = Color(0xFFFCF8, alpha = 0.0f)
    val loadingImagePlaceholderColor = Color(0x302E32)
    val stripName = Color(0xF2F2F2)
    val stripMoreBtnBackground = Color(0x1D1E32, alpha = 0.5f)
    val stripMoreBtnBorder = Color(0xB7B7B7)
    val stripMoreBtnText = Color(0xF2F2F2)
    val catFeedHideButtonBackground = Color(0xEBEBEB, alpha = 0.9f)
    val catFeedHideButtonText = Color(0x1F1F1F)
    val slideShowPaginationActive = Color(0xFFC684)
    val slideShowPaginationInActive = Color(0xE9E9E9)
    /**
     * This gradient changes both hex value and alpha: it starts at alpha 0.0 and ends at the Color
     * default.
     */
    val pageIndicatorGradientStart = Color(0xFFFFFF, alpha = 0.0f)
    val pageIndicatorGradientEnd = Color(0x000000)
    val mainBottomBarBgStartColor = Color(0x0B0D10)
    val mainBottomBarBtnLabelSelected = Color(0xFFC36E)
    val bottomActionButtonShadowColor = Color(0x000000, alpha = 0.16f)
    val expFeedItemNameColor = Color(0xC6C6C6)
    val expPreviewBackgroundColor = Color(0x000000)
    val menuItemSelectionHighlightColor = Color(0x2A292C, alpha = 0.5f)

    /**
     * Several of these fields repeat the same hex value, but they stay separate fields so one
     * screen's colour can change without touching the others.
     */
    val subscribeThanksBackground = Color(0x151515)
    val subscribeThanksWithGiftBackground = Color(0x151515)
    val freeStandAddressBackgroundColor = Color(0x151515)
    val freeStandAddressFieldLabelColor = Color(0xDDDDDD)
    val freeStandAddressFieldBackground = Color(0x303030)
    val freeStandAddressFieldFocusedBackground = Color(0x303030)
    val freeStandAddressSelectionDialogBackground = Color(0x303030)
    val freeStandAddressSelectionDialogDividerColor = Color(0xCBCBCB)
    val freeStandAddressSelectionDialogSelectionColor = Color(0xE2E2E2, alpha = 0.5f)
    val redeemPromoScanBackgroundColor = Color(0x151515)
    val redeemPromoScanWhereToFindButtonForeground = Color(0xCFCFCF)

    /**
     * Some groups hold a single field, which keeps each screen's colours together under their own
     * heading.
     */
    val timelapseShareBtnBackground = Color(0x0ABC8F)
    val noTimelapsesText = Color(0xB7B7B7)
    val bookmarksEmptyText = Color(0xB7B7B7)

    val artToolsDiscountsNoDiscountTextsColor = Color(0xB7B7B7)
    val addSpaceCaptionOverlay = Color(0x606060)
    /**
     * Shares its hex value with the selected-text colours above, yet it is a separate property, so
     * changing it leaves them unchanged.
     */
    val cropButtonText = Color(0x2A292C)
}
