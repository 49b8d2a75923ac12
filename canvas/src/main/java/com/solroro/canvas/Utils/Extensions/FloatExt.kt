/*
 * Passes the receiver to Utils.calculateMinWidthScaledValue and returns its result.
 */
package com.solroro.canvas.Utils.Extensions

import com.solroro.canvas.Utils.Utils

fun Float.minWidthScaled(): Float {
    return Utils.calculateMinWidthScaledValue(this)
}

fun Int.minWidthScaled(): Int = Utils.calculateMinWidthScaledValue(this)

/**
 * Renamed because on the JVM it would otherwise compile to the same static minWidthScaled(int) as
 * the Int extension above, and the two would clash.
 */
@JvmName("minWidthScaledOf")
fun minWidthScaled(value: Int): Int = Utils.calculateMinWidthScaledValue(value)

/**
 * Same JVM name as the Int version is fine here, since the parameter types differ.
 */
@JvmName("minWidthScaledOf")
fun minWidthScaled(value: Float): Float = Utils.calculateMinWidthScaledValue(value)
