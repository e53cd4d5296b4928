/*
 * Applies a pairing reply. On success it sets the target API base, saves the session, announces
 * the connection and refreshes the session list. On failure it shows the server's message. Either
 * way, scanning resumes after 1.2 seconds.
 */
package com.zalbelio.presensiscanner

import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

suspend fun applyPairingResult(
    json: JsonObject?,
    sessionCode: Ref.ObjectRef<String>,
    title: Ref.ObjectRef<String>,
    activity: MainActivity,
    targetApiBase: Ref.ObjectRef<String>
) {

    if (json != null && json.has("status") && json.get("status").asString == "success") {

        // A missing or non-object session field gives an empty object, so each field below falls
        // back to its default.
        val sessionObj = if (json.has("session") && json.get("session").isJsonObject)
            json.getAsJsonObject("session") else JsonObject()

        val resCode = if (sessionObj.has("session_code"))
            sessionObj.get("session_code").asString else sessionCode.element

        val resTitle = if (sessionObj.has("title"))
            // Without a title field, the caller's title is used unless it is empty. In that case
            // the fixed default applies, so an empty title gives Sesi Presensi.
            sessionObj.get("title").asString else title.element.takeIf { it.isNotEmpty() } ?: "Sesi Presensi"

        val resMode = if (sessionObj.has("mode"))
            sessionObj.get("mode").asString else "masuk"

        activity.activeApiBase = targetApiBase.element
        activity.saveActiveSession(resCode, resTitle, resMode, "")

        activity.speak("Tersambung")
        activity.tvResultBanner.text = "✅ Tersambung ke Sesi"
        activity.tvResultDetail.text = resTitle
        activity.tvResultBanner.setTextColor(0xFF10B981.toInt())

        activity.fetchActiveSessionsList(true)

    } else {

        val msg = json?.get("message")?.asString ?: "Gagal tersambung."

        activity.tvResultBanner.text = "❌ $msg"
        activity.tvResultBanner.setTextColor(0xFFEF4444.toInt())

        activity.speak("Gagal")
    }

    // Keep the result visible briefly before accepting the next scan
    delay(1200)
    activity.isScanningAllowed = true
}
