package com.solroro.studio.utils.compose

import androidx.compose.ui.unit.TextUnit
import com.solroro.studio.services.UISvc

/**
 * 해당 [TextUnit] 값을 픽셀(px) 단위 [Float] 값으로 변환합니다.
 */
internal fun TextUnit.toPx(): Float {
    return UISvc.textUnitToPx(this)
}
