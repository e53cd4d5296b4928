/*
 * Turns the server's reply to a multi-angle face enrollment into banner text, detail text, speech
 * and a toast.
 */
package com.zalbelio.presensiscanner

import com.google.gson.JsonObject
import android.widget.Toast

fun applyMultiAngleFaceResult(json: JsonObject?, activity: MainActivity, name: String, className: String) {

    // Success needs a non-null reply whose status is exactly success; a missing or different
    // status takes the failure branch.
    if (json != null && json.has("status") && json.get("status").asString == "success") {

        activity.tvResultBanner.text = "✅ Wajah Berhasil Didaftarkan!"
        activity.tvResultBanner.setTextColor(0xFF10B981.toInt())

        activity.tvResultDetail.text =
            "$name ($className) siap presensi wajah multi-sudut."

        activity.speak("Wajah berhasil didaftarkan")

        activity.vibrateSuccess()

        Toast.makeText(
            activity,
            "Wajah $name berhasil didaftarkan!",
            Toast.LENGTH_LONG
        ).show()

    } else {

        // Uses the server's message when it is present; a null reply or a missing message gets the
        // fixed fallback.
        val msg = json?.get("message")?.asString ?: "Gagal menyimpan wajah."

        activity.tvResultBanner.text = "❌ $msg"
        activity.tvResultBanner.setTextColor(0xFFEF4444.toInt())

        activity.speak("Gagal")

        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}
