/*
 * Elastic ease-out curves that map progress from 0 to 1 to a value that overshoots and settles at
 * 1. The endpoints are returned unchanged.
 */
package com.solroro.canvas.Utils.Common

import kotlin.math.asin
import kotlin.math.pow
import kotlin.math.sin

fun getElasticOut(elapsedTimeRate: Float): Float {
    return if (elapsedTimeRate == 0f || elapsedTimeRate == 1f) {
        elapsedTimeRate
    } else {
        (2.0.pow((-10 * elapsedTimeRate).toDouble()) * sin(((elapsedTimeRate - 0.5 / 4) * (2 * Math.PI) / 0.5)) + 1).toFloat()
    }
}

@JvmName("elasticOutOf")
fun Float.getElasticOut(): Float = getElasticOut(this)

fun getElasticOut2(t: Float): Float {
    return if (t == 0f || t == 1f) {
        t
    } else {
        val p = 0.3
        // With p = 0.3, s works out to p/4 = 0.075, so the curve starts from 0 as t nears 0.
        val s = p / (2 * Math.PI) * asin(1.0)
        (2.0.pow((-10 * t).toDouble()) * sin( ((t - s) * (2 * Math.PI) / p )) + 1).toFloat()
    }
}
