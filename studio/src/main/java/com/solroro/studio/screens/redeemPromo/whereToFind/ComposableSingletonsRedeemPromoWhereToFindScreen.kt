/*
 * Defines the fixed content of the promo "where to find" screen: a padded block of three localized
 * text lines stacked above a full-width background image. The content is a lambda value rather
 * than a function, so the screen file can pass it straight to BaseScreen as its content container.
 */
package com.solroro.studio.screens.redeemPromo.whereToFind

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.solroro.studio.R
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.compose.aspectRatio

/**
 * Takes a BoxScope receiver to match the slot it fills in BaseScreen; the body itself uses nothing
 * from that scope.
 */
internal val redeemPromoWhereToFindContent: @Composable BoxScope.() -> Unit = {
    Column(modifier = Modifier.clipToBounds(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        // Horizontal padding is set on this inner column only, so the text lines are inset by 40dp
        // while the image below still spans the full width.
        Column(modifier = Modifier.padding(horizontal = 40.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Spacer(Modifier.height(10.dp))

            // Title, description and note are read by key through localized, each with its own
            // style and colour.
            UI.TextView(
                text = "RedeemPromoWhereToFindTitleText".localized,
                style = AppTextStyle.h6,
                color = AppColor.accent2
            )

            Spacer(Modifier.height(12.dp))

            UI.TextView(
                text = "RedeemPromoWhereToFindDescriptionText".localized,
                style = AppTextStyle.subtitle3,
                color = AppColor.foreground1
            )

            Spacer(Modifier.height(13.dp))

            UI.TextView(
                text = "RedeemPromoWhereToFindNoteText".localized,
                style = AppTextStyle.button6,
                color = AppColor.midtone1
            )
        }

        // This gap sits outside the padded column and separates the text block from the image.
        Spacer(Modifier.height(24.dp))

        // Background image keeps its intrinsic aspect ratio at full width
        val painter = painterResource(R.drawable.redeem_promo_where_to_find_background)
        // The ratio comes from the painter's intrinsicSize through the project helper, so the
        // image height scales with screen width rather than being fixed.
        Image(painter = painter, contentDescription = null, modifier = Modifier.fillMaxWidth().aspectRatio(painter.intrinsicSize.aspectRatio()))
    }
}
