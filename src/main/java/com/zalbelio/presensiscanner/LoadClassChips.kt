/*
 * Fetches a JSON document from a URL and rebuilds a horizontal row of class filter chips from it:
 * a fixed "all" chip first, then one chip per entry of the "classes" array. The chip whose id
 * equals selectedEnrollClassId is drawn bold with a brighter fill and an outline. Tapping a chip
 * stores its id, calls fetchClassesForEnrollment, then onComplete. The network call blocks the
 * calling thread, while all view work is switched to the main thread.
 */
package com.zalbelio.presensiscanner

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun MainActivity.loadClassChips(url: String, chipsContainer: LinearLayout, onComplete: () -> Unit) {
    try {
        val request = Request.Builder().url(url).get().build()
        // execute() blocks, so callers must run this on a background dispatcher, not on the main
        // thread.
        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: ""
        // An empty or unparseable body becomes null, which leaves only the "all" chip.
        val json = try { gson.fromJson(body, JsonObject::class.java) } catch(e: Exception) { null }
        
        withContext(Dispatchers.Main) {
            populateClassChips(chipsContainer, json, onComplete)
        }
    } catch (e: Exception) {
        // Any exception, including one thrown while building the chips on the main thread, still
        // reaches onComplete here, so callers are notified either way.
        withContext(Dispatchers.Main) { onComplete() }
    }
}

private fun MainActivity.populateClassChips(chipsContainer: LinearLayout, json: JsonObject?, onComplete: () -> Unit) {
    chipsContainer.removeAllViews()
    addClassChip(chipsContainer, onComplete, "all", "Semua Kelas")
    
    if (json != null && json.has("classes") && json.get("classes").isJsonArray) {
        val arr = json.getAsJsonArray("classes")
        for (el in arr) {
            val cObj = el.asJsonObject
            val cId = cObj.get("id").asString
            val cName = cObj.get("name").asString
            addClassChip(chipsContainer, onComplete, cId, cName)
        }
    }
    onComplete()
}

private fun MainActivity.addClassChip(chipsContainer: LinearLayout, onComplete: () -> Unit, id: String, name: String) {
    // With selectedEnrollClassId set to "all", the first chip is the highlighted one.
    val isSelected = selectedEnrollClassId == id
    val chip = TextView(this).apply {
        text = name
        textSize = 11f
        setTextColor(Color.WHITE)
        setTypeface(typeface, if (isSelected) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        setPadding(16, 8, 16, 8)
        background = GradientDrawable().apply {
            setColor(if (isSelected) 0xFF4F46E5.toInt() else 0xFF1E293B.toInt())
            cornerRadius = 14f
            if (isSelected) setStroke(2, 0xFF818CF8.toInt())
        }
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.setMargins(0, 0, 8, 0)
        layoutParams = lp
        setOnClickListener {
            // The id is stored before the refresh call, so any chips rebuilt afterwards highlight
            // the tapped one.
            selectedEnrollClassId = id
            fetchClassesForEnrollment(chipsContainer, onComplete)
            onComplete()
        }
    }
    chipsContainer.addView(chip)
}
