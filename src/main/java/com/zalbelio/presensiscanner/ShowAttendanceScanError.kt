/*
 * Shows a send failure with the exception message and plays the failed sound with placeholder
 * values. After 1.8 seconds it hides the overlay and re-enables scanning.
 */
package com.zalbelio.presensiscanner

import kotlinx.coroutines.delay

suspend fun MainActivity.showAttendanceScanError(e: Exception) {
    tvResultBanner.text = "❌ Gagal kirim: ${e.message}"
    tvResultDetail.text = "Periksa koneksi Wi-Fi / Data Seluler"
    tvResultBanner.setTextColor(0xFFEF4444.toInt())
    playAttendanceFeedback("failed", "Siswa", "", "")
    delay(1800)
    hideFreezeFeedback()
    isScanningAllowed = true
}
