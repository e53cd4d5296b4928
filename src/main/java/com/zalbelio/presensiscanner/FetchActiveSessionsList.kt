/*
 * Fetches the active-session list from the server and applies it to the kiosk screen. The request
 * runs on the caller's coroutine, and the parsed JSON is handled on the main thread. That handling
 * updates the status indicator, the sound config, the school name and the shared
 * activeSessionsList, and picks the first session if none is configured. onComplete receives
 * activeSessionsList on every path, and silent only suppresses toasts.
 */
package com.zalbelio.presensiscanner

import android.widget.Toast
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun MainActivity.fetchActiveSessionsList(
    url: String,
    onComplete: ((List<JsonObject>) -> Unit)?,
    silent: Boolean
) {
    try {
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        // execute() blocks, so callers should run this off the main thread; only the UI work below
        // switches to Main.
        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: ""
        // An unparseable body becomes null and falls through to the non-success branch.
        val json = try {
            gson.fromJson(body, JsonObject::class.java)
        } catch (e: Exception) { null }

        withContext(Dispatchers.Main) {
            tvLiveIndicator.text = "🟢 Terminal Kiosk Siap"
            // Only a status string of exactly "success" proceeds; a missing status or any other
            // value goes to the else branch.
            if (json != null && json.has("status") && json.get("status").asString == "success") {
                // 1. Update Dynamic Sound Config
                if (json.has("sound_config") && json.get("sound_config").isJsonObject) {
                    updateSoundConfigFromJson(json.getAsJsonObject("sound_config"))
                }

                // 2. Update School Name
                if (json.has("school") && json.get("school").isJsonObject) {
                    val schoolObj = json.getAsJsonObject("school")
                    if (schoolObj.has("nama_sekolah") && !schoolObj.get("nama_sekolah").isJsonNull) {
                        schoolName = schoolObj.get("nama_sekolah").asString
                        tvSchoolName.text = schoolName
                    }
                }

                // 3. Parse Active Sessions
                activeSessionsList.clear()
                // The list was just cleared, so a response without a sessions array leaves it
                // empty, and non-object elements are skipped.
                if (json.has("sessions") && json.get("sessions").isJsonArray) {
                    val arr = json.getAsJsonArray("sessions")
                    for (el in arr) {
                        if (el.isJsonObject) activeSessionsList.add(el.asJsonObject)
                    }
                }

                // Auto set first session if not configured yet
                if (activeSessionCode.isEmpty() && activeSessionsList.isNotEmpty()) {
                    val first = activeSessionsList[0]
                    // session_code and title are read without null checks; if either is missing,
                    // the resulting exception is handled by the outer catch.
                    val code = first.get("session_code").asString
                    val title = first.get("title").asString
                    val mode = first.get("mode")?.asString ?: "masuk"
                    val start = first.get("start_time")?.asString ?: ""
                    val end = first.get("end_time")?.asString ?: ""
                    // For example, start "07:00" and end "08:00" give "07:00 - 08:00", and missing
                    // times give " - ".
                    saveActiveSession(code, title, mode, "$start - $end")
                }

                onComplete?.invoke(activeSessionsList)
            } else {
                if (!silent) Toast.makeText(this@fetchActiveSessionsList, "Tidak ada sesi aktif di server.", Toast.LENGTH_SHORT).show()
                // The list is not cleared here, so the callback receives whatever the previous
                // successful fetch stored.
                onComplete?.invoke(activeSessionsList)
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            tvLiveIndicator.text = "⚠️ Offline / Error"
            if (!silent) Toast.makeText(this@fetchActiveSessionsList, "Gagal koneksi ke server: ${e.message}", Toast.LENGTH_SHORT).show()
            onComplete?.invoke(activeSessionsList)
        }
    }
}
