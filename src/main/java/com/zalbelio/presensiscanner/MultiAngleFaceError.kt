/*
 * Puts the exception message into the result banner in red, then speaks a failure cue.
 */
package com.zalbelio.presensiscanner

fun showMultiAngleFaceError(activity: MainActivity, e: Exception) {

    activity.tvResultBanner.text = "❌ Gagal koneksi: ${e.message}"
    activity.tvResultBanner.setTextColor(0xFFEF4444.toInt())

    activity.speak("Gagal")
}
