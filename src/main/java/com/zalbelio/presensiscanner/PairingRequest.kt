/*
 * Posts the pairing form to the connect URL and reads the reply as a JSON object. It passes that
 * object to applyPairingResult on the main thread; any exception from the call goes to
 * showPairingConnectionError instead.
 */
package com.zalbelio.presensiscanner

import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

suspend fun processPairingRequest(
    connectUrl: String,
    formBody: FormBody,
    activity: MainActivity,
    sessionCode: Ref.ObjectRef<String>,
    title: Ref.ObjectRef<String>,
    targetApiBase: Ref.ObjectRef<String>
) {
    try {

        val request = Request.Builder()
            .url(connectUrl)
            .post(formBody)
            .build()

        // execute() blocks until the reply arrives, so this must be called off the main thread.
        // Only the UI updates switch to Main.
        val response = activity.client.newCall(request).execute()

        val body = response.body?.string() ?: ""

        // An unparsable body is treated as a failed pairing
        val json = try {
            activity.gson.fromJson(body, JsonObject::class.java)
        } catch (e: Exception) {
            null
        }

        withContext(Dispatchers.Main) {

            applyPairingResult(
                json,
                sessionCode,
                title,
                activity,
                targetApiBase
            )
        }

    } catch (e: Exception) {

        withContext(Dispatchers.Main) {

            // The error handler waits for its delay inside this Main context, so this call returns
            // only after scanning is allowed again.
            showPairingConnectionError(activity, e)
        }
    }
}
