/*
 * Shows a failed face scan on the result banner and plays the failure feedback, then after a pause
 * clears the freeze overlay and re-enables the scan button.
 */
package com.zalbelio.presensiscanner

import kotlinx.coroutines.delay

/** Menampilkan kegagalan scan wajah, lalu mengaktifkan kembali tombol scan. */
internal suspend fun MainActivity.captureFaceError(e: Exception) {
    tvResultBanner.text = "❌ Gagal scan wajah: ${e.message}"
    tvResultDetail.text = "Periksa koneksi server & engine 512-D ArcFace."
    tvResultBanner.setTextColor(0xFFEF4444.toInt())
    playAttendanceFeedback("failed", "Siswa", "", "")
    // The error stays on screen for 1.8 s before the reset below runs.
    delay(1800)
    hideFreezeFeedback()
    isFaceMatching = false
    btnCaptureFaceScan.isEnabled = true
    btnCaptureFaceScan.text = "📸 SCAN WAJAH SEKARANG (512-D ARCFACE)"
}
