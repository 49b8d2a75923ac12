/*
 * Tracks a vertical overscroll offset for nested scrolling in overscrollAmountAnimatable. Scroll
 * left over after the child (onPostScroll) pushes the offset outward. While the offset is
 * non-zero, drag deltas are taken before the child (onPreScroll) to move it back.
 * calculateOverscroll clamps to ±(overscrollLimit + additionalOverscrollLimit), damps past
 * overscrollLimit and stops at zero instead of crossing sign. Each update is snapped in a
 * coroutine on scope, and onPostFling springs the offset to 0 using the leftover fling velocity.
 */
package com.solroro.studio.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import com.solroro.studio.utils.compose.toPx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

class NestedOverscrollConnection(
    private val scope: CoroutineScope,
    private val overscrollLimit: Float,
) : NestedScrollConnection {
    val additionalOverscrollLimit = 300.dp.toPx()

    var overscrollAmountAnimatable = Animatable(0f)

    private fun calculateOverscroll(available: Float): Float {
        val originAmount = overscrollAmountAnimatable.value // (0 ~ 오버스크롤 변형되는 뷰 높이 - 기본 뷰 높이)

        val totalPreOverscrollAmount =
            (originAmount + available).coerceIn(
                minimumValue = -overscrollLimit - additionalOverscrollLimit,
                maximumValue = overscrollLimit + additionalOverscrollLimit
            )

        // 한계를 넘으면 남은 스크롤 양을 비율만큼 감쇠
        val result =
            if (abs(totalPreOverscrollAmount) > overscrollLimit) {
                // The ratio falls linearly and reaches 0 once |total| is 40% of overscrollLimit +
                // additionalOverscrollLimit. For example, with limit 100 and extra 300, a total of
                // 120 gives 1 - 300/400 = 0.25, and a total of 160 or more gives 0, which freezes
                // further growth.
                var ratio = 1f - (abs(totalPreOverscrollAmount) * 2.5f / (additionalOverscrollLimit+overscrollLimit))
                ratio = ratio.coerceIn(0f, 1f)
                (originAmount + (available * ratio))
                    .coerceIn(
                        minimumValue = -overscrollLimit - (additionalOverscrollLimit ),
                        maximumValue = (overscrollLimit + (additionalOverscrollLimit ))
                    )
            } else {
                totalPreOverscrollAmount
            }


        // This stops one call from carrying the offset through zero: a positive offset halts at 0
        // rather than going negative, and a negative one likewise halts at 0.
        return if (originAmount > 0 ) {
            result
                .coerceAtLeast(0f)
        } else if (originAmount < 0) {
            result
                .coerceAtMost(0f)
        } else {
            result
        }
    }

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        scope.launch {
            overscrollAmountAnimatable.snapTo(calculateOverscroll(available.y))
        }
        return Offset.Zero
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        // 원래대로 애니메이션 회복시키는데, 회복 과정에서 스크롤리스트에 남은 힘을 쏴주는 느낌
        overscrollAmountAnimatable.animateTo(0.0f, spring(stiffness = Spring.StiffnessLow), available.y)
        return available
    }

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // 관성으로 튀는 경우 source: NestedScrollSource.Fling
        // 사용자가 직접 스크롤하는 경우 source: NestedScrollSource.Drag
        return if (
            overscrollAmountAnimatable.value == 0f ||
            source == NestedScrollSource.Fling // 관성으로 튀는 경우
        ) {
            super.onPreScroll(available, source)
        } else {
            scope.launch {
                val newOvershootValue = calculateOverscroll(available.y)
                overscrollAmountAnimatable.snapTo(newOvershootValue)
            }
            // The whole delta is reported as consumed, so the child does not scroll while the
            // offset is being pulled back.
            available
        }
    }
}
