/*
 * Posts the scan form to scanUrl and parses the reply. It then applies the result on the main
 * thread, or shows a send error if the request throws.
 */
package com.zalbelio.presensiscanner

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

suspend fun MainActivity.processAttendanceScanCoroutine(scanUrl: String, formBody: FormBody, barcode: String) {
    try {
        val request = Request.Builder().url(scanUrl).post(formBody).build()
        val response = client.newCall(request).execute()
        val resStr = response.body?.string() ?: ""
        var json: JsonObject? = null
        // If parsing fails, json stays null and applyAttendanceScanResult falls back to showing
        // part of resStr.
        try { json = gson.fromJson(resStr, JsonObject::class.java) } catch (e: Exception) {}

        withContext(Dispatchers.Main) {
            applyAttendanceScanResult(json, resStr, barcode)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showAttendanceScanError(e)
        }
    }
}
