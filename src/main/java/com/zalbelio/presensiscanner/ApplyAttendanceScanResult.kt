/*
 * Turns a parsed attendance-scan reply into on-screen, sound and vibration feedback, then reopens
 * scanning after a pause. It reads status, name, class and message from the JSON with fallbacks.
 * It logs the scan, shows the freeze overlay, and then picks banner text, colour, sound key and
 * vibration by status. Only "success" and "late" raise scanCount. After two seconds it hides the
 * overlay and sets isScanningAllowed back to true.
 */
package com.zalbelio.presensiscanner

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

suspend fun MainActivity.applyAttendanceScanResult(json: JsonObject?, resStr: String, barcode: String) {
    // The sound config is applied before any feedback call below, so this scan already plays with
    // the new settings.
    if (json != null && json.has("sound_config") && json.get("sound_config").isJsonObject) {
        updateSoundConfigFromJson(json.getAsJsonObject("sound_config"))
    }

    // A null json or a missing status gives "error", which goes to the else branch.
    val status = json?.get("status")?.asString ?: "error"
    val name = json?.get("name")?.asString ?: "Siswa"
    val className = json?.get("class")?.asString ?: ""
    val timeStr = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
    // With no message, the raw body is shown cut to 50 characters. An empty body, as from a failed
    // parse of nothing, shows the connection-failed text instead.
    val msg = json?.get("message")?.asString ?: (if (resStr.isNotEmpty()) resStr.take(50) else "Koneksi gagal")

    // Inserting at index 0 keeps the newest scan first in the log.
    localScanLogs.add(0, MainActivity.ScanLogItem(name, className, status, timeStr, barcode))

    showFreezeFeedback(status, name, className, timeStr, msg)

    when (status) {
        "success" -> {
            scanCount++
            tvScanCounter.text = "$scanCount Absen"
            tvResultBanner.text = "✅ $name"
            tvResultDetail.text = "$className • Hadir Tepat Waktu ($timeStr)"
            tvResultBanner.setTextColor(0xFF10B981.toInt())
            // The mode check ignores case, so "Pulang" also plays the pulang sound. A late scan
            // always plays the success sound key.
            val isPulang = (activeSessionMode.lowercase() == "pulang")
            playAttendanceFeedback(if (isPulang) "pulang" else "success", name, className, timeStr)
            vibrateSuccess()
        }
        "late" -> {
            scanCount++
            tvScanCounter.text = "$scanCount Absen"
            tvResultBanner.text = "⏰ $name"
            tvResultDetail.text = "$className • Terlambat ($timeStr)"
            tvResultBanner.setTextColor(0xFFF59E0B.toInt())
            playAttendanceFeedback("success", name, className, timeStr)
            vibrateWarning()
        }
        "duplicate" -> {
            tvResultBanner.text = "⚠️ $name"
            tvResultDetail.text = "$className • Sudah Pernah Absen Hari Ini"
            tvResultBanner.setTextColor(0xFFF59E0B.toInt())
            playAttendanceFeedback("duplicate", name, className, timeStr)
            vibrateWarning()
        }
        else -> {
            tvResultBanner.text = "❌ $msg"
            tvResultDetail.text = "ID: $barcode tidak dikenali"
            tvResultBanner.setTextColor(0xFFEF4444.toInt())
            playAttendanceFeedback("failed", name, className, timeStr)
            vibrateError()
        }
    }

    // delay suspends without blocking the main thread, so the banner stays visible while the UI
    // keeps running.
    delay(2000)
    hideFreezeFeedback()
    isScanningAllowed = true
}
