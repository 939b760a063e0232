package com.jallevel.scanning

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Vibrates briefly, e.g. when a code is scanned.
 */
fun Context.triggerVibration() {
    val vibrator = getSystemService(Vibrator::class.java) ?: return
    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
}
