package com.solroro.studio.utils

import com.solroro.studio.services.UISvc

fun Int.toDp() = UISvc.intToDp(this)

/**
 * Result takes the sign of other, e.g. -7 floorMod 3 gives 2; a zero divisor returns this
 * unchanged.
 */
infix fun Int.floorMod(other: Int): Int {
    if (other == 0) return this
    val r = this % other
    // if the signs are different and modulo not zero, round down
    return if ((this xor other) < 0 && r != 0) {
        r + other
    } else {
        r
    }
}
