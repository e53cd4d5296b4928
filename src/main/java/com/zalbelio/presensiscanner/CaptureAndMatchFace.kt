package com.zalbelio.presensiscanner

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.captureAndMatchFace(frameBitmap: android.graphics.Bitmap) {
    // Any failure, including network errors, is caught here and reported on the main thread
    // through captureFaceError.
    try {
        // Scale the frame down to at most 720px wide before upload
        val maxW = 720
        val scaled = if (frameBitmap.width > maxW) {
            // For a 1280x960 frame the ratio is 0.5625, giving 720x540, so the aspect ratio is
            // kept.
            val ratio = maxW.toFloat() / frameBitmap.width
            android.graphics.Bitmap.createScaledBitmap(frameBitmap, maxW, (frameBitmap.height * ratio).toInt(), true)
        } else {
            frameBitmap
        }

        val baos = java.io.ByteArrayOutputStream()
        scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 88, baos)
        // NO_WRAP keeps the Base64 text on one line inside the form field.
        val b64 = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP)

        val url = activeApiBase + "/recognize_face"
        val formBody = okhttp3.FormBody.Builder()
            .add("session_code", activeSessionCode)
            .add("image_base64", b64)
            .add("device_id", deviceId)
            .build()

        val request = okhttp3.Request.Builder().url(url).post(formBody).build()
        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: ""
        // An unparseable body becomes null, and captureFaceSuccess receives it.
        val json = try {
            gson.fromJson(body, JsonObject::class.java)
        } catch (e: Exception) { null }

        withContext(Dispatchers.Main) {
            captureFaceSuccess(json)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            captureFaceError(e)
        }
    }
}
