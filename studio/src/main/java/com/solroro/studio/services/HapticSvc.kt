/*
 * Plays one-shot vibrations by mapping each named preset to a duration and an amplitude. Nothing
 * happens when the system vibrator service is unavailable.
 */
package com.solroro.studio.services

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

class HapticSvc(val context: Context) {

    private val vibrator = context.getSystemService(Vibrator::class.java)

    fun vibrate(vibration: Vibration) {
        when (vibration) {
            Vibration.Lite -> vibrate(50, 90)
            Vibration.Short -> vibrate(1, 200)
            Vibration.Lite2 -> vibrate(1, 80)
            Vibration.Lite3 -> vibrate(3, 50)
        }
    }

    /**
     * Length is in milliseconds, and amplitude runs from 1 to 255 as VibrationEffect.createOneShot
     * requires.
     */
    fun vibrate(length: Long, amplitude: Int) {
        vibrator?.vibrate(VibrationEffect.createOneShot(length, amplitude))
    }

    enum class Vibration {
        Lite,
        Short,
        Lite2,
        Lite3
    }

}
