/*
 * Returns the angle from this point to target in degrees within [0, 360), with 0 pointing toward
 * positive y; a target directly toward positive x gives -90 + 360 = 270.
 */
package com.solroro.canvas.Utils.Extensions

import android.graphics.PointF

fun PointF.angle(target: PointF): Float {
    var calculatedAngle = Math.toDegrees(Math.atan2(target.y.toDouble() - this.y, target.x.toDouble() - this.x)).toFloat() - 90
    if (calculatedAngle < 0) {
        calculatedAngle += 360f
    }

    return calculatedAngle % 360
}
