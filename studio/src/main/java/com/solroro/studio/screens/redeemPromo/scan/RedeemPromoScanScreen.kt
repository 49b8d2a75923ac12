/*
 * Builds the promo-code scanning screen from a UI state obtained once per composition: a header, a
 * square camera frame, a type-in button and a bottom "where to find" link. All user actions go
 * through uiState.listener, and the barcode view forwards each decoded value to the same listener.
 * The screen is wrapped in BaseScreen, which receives the barcode-checking loading state so that
 * touches are blocked while a scanned value is being checked.
 */
package com.solroro.studio.screens.redeemPromo.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.screens.redeemPromo.scan.components.BarcodeView
import com.solroro.studio.theme.localColors
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.RoundedOrange
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.localized

@Composable
fun RedeemPromoScanScreen() {
    // Every field used below (toolbar, loading state, decoding flag, listener) comes from this
    // single state object, so the screen reacts to whatever that state exposes on recomposition.
    val uiState = getRedeemPromoScanUIState()
    BaseScreen(
        config = uiState.toolbarConfig,
        backgroundColor = localColors.current.redeemPromoScanBackgroundColor,
        loadingState = uiState.barcodeCheckingLoadingState,
    ) {
        // Column children are centred horizontally; the weighted spacer further down splits the
        // vertical space between the upper block and the bottom link.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(12.dp))
            UI.TextView(
                modifier = Modifier.padding(horizontal = 40.dp),
                text = "RedeemPromoScanHeaderText".localized,
                color = AppColor.accent2,
                align = TextAlign.Center,
                style = AppTextStyle.h9,
            )
            Spacer(modifier = Modifier.height(30.dp))

            // barcode scan ui frame view
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .aspectRatio(1f)
                    .border(
                        width = 1.dp,
                        color = AppColor.accent2,
                        shape = RoundedCornerShape(10.dp),
                    )
                    .clip(shape = RoundedCornerShape(10.dp)),
                propagateMinConstraints = true,
            ) {
                // barcode scanner
                BarcodeView(
                    scanning = uiState.barcodeDecodingEnabled,
                    onResult = uiState.listener::onNewBarcodeValue,
                )

                // Drawn after BarcodeView in the same Box, so this image sits on top of the camera
                // preview as a frame overlay. Because propagateMinConstraints is true, both
                // children fill the square; on a 360dp-wide screen that is 312 by 312dp (360 minus
                // 24dp padding on each side, then aspectRatio 1). The border is applied before the
                // clip, and both use the same 10dp rounded shape.
                Image(
                    painter = painterResource(R.drawable.redeem_promo_scan_barcode),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                )
            }

            Spacer(modifier = Modifier.height(40.dp))

            UI.Button.RoundedOrange(
                modifier = Modifier.width(258.dp),
                text = "RedeemPromoScanTypeInButtonText".localized,
                action = uiState.listener::onTypeIn,
            )
            // Takes all leftover height in the Column, pushing the "where to find" link and the
            // bottom spacer to the screen's lower edge.
            Spacer(modifier = Modifier.weight(1f))

            // The 44dp-high box gives the small link a larger tap area; noRippleClickable calls
            // onWhereToFind without a ripple effect.
            Box(
                modifier = Modifier
                    .height(44.dp)
                    .padding(horizontal = 12.dp)
                    .noRippleClickable { uiState.listener.onWhereToFind() },
                contentAlignment = Alignment.Center,
            ) {
                // The Column's width is the minimum intrinsic width of its children, and the text
                // asks for its maximum intrinsic width. As a result the Column is exactly as wide
                // as the single-line text, so the fillMaxWidth underline matches it. For example,
                // a text 180dp wide gives a 180dp underline.
                Column(
                    modifier = Modifier.width(IntrinsicSize.Min),
                    horizontalAlignment = Alignment.Start,
                ) {
                    UI.TextView(
                        modifier = Modifier.width(IntrinsicSize.Max),
                        text = "RedeemPromoScanWhereToFindButtonText".localized,
                        color = AppColor.midtone5,
                        style = AppTextStyle.body3,
                    )
                    // underline below the text
                    Box(
                        modifier = Modifier
                            .height(1.dp)
                            .fillMaxWidth()
                            .background(color = localColors.current.redeemPromoScanWhereToFindButtonForeground),
                    )
                }
            }

            // Keeps a 6dp gap between the link and the bottom of the screen.
            Spacer(modifier = Modifier.height(6.dp))
        }
    }
}
