/*
 * Turns the server's face-match JSON into on-screen and audio feedback. Any sound settings in the
 * response are applied first. Fields are then read with fallbacks, so a null or partial response
 * still produces a readable error result. The result is logged and shown on the freeze overlay,
 * and the status picks the banner color, sound and vibration, and whether the attendance counter
 * goes up. After two seconds the overlay is hidden and face matching is re-enabled, as in
 * captureFaceError.
 */
package com.zalbelio.presensiscanner

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** Menampilkan hasil pencocokan wajah dari server, lalu mengaktifkan kembali tombol scan. */
internal suspend fun MainActivity.captureFaceSuccess(json: JsonObject?) {
    // This runs before any feedback below is played.
    if (json != null && json.has("sound_config") && json.get("sound_config").isJsonObject) {
        updateSoundConfigFromJson(json.getAsJsonObject("sound_config"))
    }
    // A null response leaves status as "error", which goes to the failure branch.
    val status = json?.get("status")?.asString ?: "error"
    val name = json?.get("name")?.asString ?: "Wajah Tidak Dikenali"
    // The key "class" is tried first, then "class_name", and an empty string is used if neither is
    // present.
    val className = json?.get("class")?.asString ?: json?.get("class_name")?.asString ?: ""
    val sim = if (json?.has("face_similarity") == true) {
        // The value is scaled to a percent and truncated, so 0.873 becomes 87 and the suffix " •
        // Kemiripan 87%".
        val p = (json.get("face_similarity").asDouble * 100).toInt()
        " • Kemiripan $p%"
    } else ""
    val now = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
    val msg = json?.get("message")?.asString ?: "Wajah tidak dikenali / belum disetujui."

    // Inserting at index 0 keeps the newest scan first in the log.
    localScanLogs.add(0, MainActivity.ScanLogItem(name, "$className$sim", status, now, "FACE-512D"))
    showFreezeFeedback(status, name, "$className$sim", now, msg)

    when (status) {
        "success" -> {
            // Only success and late raise scanCount; duplicate and any other status leave it
            // unchanged.
            scanCount++
            tvScanCounter.text = "$scanCount Absen"
            tvResultBanner.text = "✅ $name"
            tvResultDetail.text = "$className • Presensi Wajah Hadir$sim ($now)"
            tvResultBanner.setTextColor(0xFF10B981.toInt())
            val mode = activeSessionMode.lowercase()
            // In "pulang" mode (any letter case) a success plays the pulang feedback, while a late
            // result always plays the success feedback.
            val feedbackType = if (mode == "pulang") "pulang" else "success"
            playAttendanceFeedback(feedbackType, name, className, now)
            vibrateSuccess()
        }
        "late" -> {
            scanCount++
            tvScanCounter.text = "$scanCount Absen"
            tvResultBanner.text = "⏰ $name"
            tvResultDetail.text = "$className • Terlambat$sim ($now)"
            tvResultBanner.setTextColor(0xFFF59E0B.toInt())
            playAttendanceFeedback("success", name, className, now)
            vibrateWarning()
        }
        "duplicate" -> {
            tvResultBanner.text = "⚠️ $name"
            tvResultDetail.text = "$className • Sudah Absen Hari Ini$sim"
            tvResultBanner.setTextColor(0xFFF59E0B.toInt())
            playAttendanceFeedback("duplicate", name, className, now)
            vibrateWarning()
        }
        else -> {
            tvResultBanner.text = "❌ $msg"
            tvResultDetail.text = "Pastikan wajah sudah terdaftar (min. 3 foto) & disetujui Admin/Wali Kelas."
            tvResultBanner.setTextColor(0xFFEF4444.toInt())
            playAttendanceFeedback("failed", name, className, now)
            vibrateError()
        }
    }

    // The result stays visible for 2 s, slightly longer than the 1.8 s error pause.
    delay(2000)
    hideFreezeFeedback()
    isFaceMatching = false
    btnCaptureFaceScan.isEnabled = true
    btnCaptureFaceScan.text = "📸 SCAN WAJAH SEKARANG (512-D ARCFACE)"
}
