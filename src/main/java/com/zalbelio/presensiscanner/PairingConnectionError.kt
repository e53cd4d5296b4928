/*
 * Reports a pairing connection exception in the banner, then allows scanning again after 1.5
 * seconds.
 */
package com.zalbelio.presensiscanner

import kotlinx.coroutines.delay

suspend fun showPairingConnectionError(activity: MainActivity, e: Exception) {

    activity.tvResultBanner.text = "❌ Koneksi error: ${e.message}"
    activity.tvResultBanner.setTextColor(0xFFEF4444.toInt())

    delay(1500)
    activity.isScanningAllowed = true
}
