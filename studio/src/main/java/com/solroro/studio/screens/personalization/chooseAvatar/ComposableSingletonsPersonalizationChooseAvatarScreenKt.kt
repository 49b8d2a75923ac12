/*
 * Holds one composable lambda, created once with the object, that draws the add-photo drawable as
 * a square filling the available width, with a null content description so accessibility services
 * skip it.
 */
package com.solroro.studio.screens.personalization.chooseAvatar

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

import com.solroro.studio.R

/**
 * Because a Kotlin object val is initialized once, every caller shares this same lambda instance.
 */
internal object ComposableSingletonsPersonalizationChooseAvatarScreenKt {
    // Square "add photo" placeholder image filling the available width
    internal val lambda: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.personalization_add_photo),
            contentDescription = null,
            modifier = Modifier.aspectRatio(1f).fillMaxWidth(),
        )
    }
}
