/*
 * Fetches a student list over HTTP and hands the parsed JSON to populateStudentList on the main
 * thread. If the request throws, it shows an error inside the container instead.
 */
package com.zalbelio.presensiscanner

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun MainActivity.fetchFilteredStudentsCoroutine(url: String, container: LinearLayout, parentDialog: BottomSheetDialog) {
    try {
        val request = Request.Builder().url(url).get().build()
        // execute() blocks the calling thread, so this must run on a background dispatcher. Only
        // the view work is switched to Main.
        val response = client.newCall(request).execute()
        // A non-2xx response is not treated as an error; its body is parsed like any other.
        val resStr = response.body?.string() ?: ""
        var json: JsonObject? = null
        // A body that fails to parse leaves json null and goes to populateStudentList, not the
        // error view.
        try { json = gson.fromJson(resStr, JsonObject::class.java) } catch (e: Exception) {}
        withContext(Dispatchers.Main) {
            populateStudentList(container, json, parentDialog)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showFetchFilteredStudentsError(container, e)
        }
    }
}
