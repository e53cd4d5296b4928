/*
 * Replaces everything in the container with one small text line showing the exception message.
 */
package com.zalbelio.presensiscanner

import android.widget.LinearLayout
import android.widget.TextView

fun MainActivity.showFetchFilteredStudentsError(container: LinearLayout, e: Exception) {
    container.removeAllViews()
    val tvErr = TextView(this)
    tvErr.text = "Gagal memuat data: ${e.message}"
    tvErr.textSize = 12f
    tvErr.setTextColor(0xFFEF4444.toInt())
    container.addView(tvErr)
}
