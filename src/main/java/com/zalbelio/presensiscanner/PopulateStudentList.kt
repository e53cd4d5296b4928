/*
 * Turns the "students" array of a JSON object into tappable cards inside a container, replacing
 * whatever it held before. Each card shows a gender icon, the name, a NIS and class line, and a
 * badge whose text and colours depend on has_face. Tapping a card dismisses the parent bottom
 * sheet and hands that student's id, NIS, name and class to openMultiAngleFaceCapture. A null json
 * or a missing or non-array "students" leaves the container empty, while an empty array shows a
 * message instead.
 */
package com.zalbelio.presensiscanner

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonObject

fun MainActivity.populateStudentList(container: LinearLayout, json: JsonObject?, parentDialog: BottomSheetDialog) {
    container.removeAllViews()
    
    if (json != null && json.has("students") && json.get("students").isJsonArray) {
        val arr = json.getAsJsonArray("students")
        // The empty-array case returns early, so the message is the only child.
        if (arr.size() == 0) {
            val tvEmpty = TextView(this).apply {
                text = "Tidak ada siswa di filter ini."
                textSize = 12f
                setTextColor(0xFF64748B.toInt())
                setPadding(0, 16, 0, 16)
            }
            container.addView(tvEmpty)
            return
        }
        
        for (el in arr) {
            val sObj = el.asJsonObject
            // id, nis, name, gender and class_name must all be present; a missing one throws and
            // stops the loop, leaving only the cards added so far.
            val sId = sObj.get("id").asInt
            val sNis = sObj.get("nis").asString
            val sName = sObj.get("name").asString
            val sGender = sObj.get("gender").asString
            val sClass = sObj.get("class_name").asString
            // A missing has_face counts as false, so that student gets the capture badge.
            val hasFace = sObj.has("has_face") && sObj.get("has_face").asBoolean
            
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(16, 12, 16, 12)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(0, 0, 0, 8)
                }
                background = GradientDrawable().apply {
                    setColor(0xFF1E293B.toInt())
                    cornerRadius = 16f
                    // These ARGB literals fit in Int because their top byte is below 0x80. The
                    // 0xFF-prefixed ones elsewhere are Long literals and need toInt().
                    setStroke(1, if (hasFace) 0x60059669 else 0x40475569)
                }
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    openCaptureForStudent(parentDialog, this@populateStudentList, sId, sNis, sName, sClass, it)
                }
            }
            
            val genderIcon = TextView(this).apply {
                // Only the exact value "P" selects the girl icon, and every other value shows the
                // boy icon.
                text = if (sGender == "P") "👧" else "👦"
                textSize = 18f
                setPadding(0, 0, 12, 0)
            }
            card.addView(genderIcon)
            
            val col = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Width 0 with weight 1 makes the text column take the leftover width, which
                // pushes the badge to the card's right edge.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            }
            val tvName = TextView(this).apply {
                text = sName
                textSize = 13f
                setTextColor(Color.WHITE)
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
            val tvSub = TextView(this).apply {
                text = "NIS: $sNis • $sClass"
                textSize = 10f
                setTextColor(0xFF94A3B8.toInt())
            }
            col.addView(tvName)
            col.addView(tvSub)
            card.addView(col)
            
            val badge = TextView(this).apply {
                text = if (hasFace) "✓ Wajah Terdaftar" else "📸 Ambil Wajah"
                textSize = 10f
                setTextColor(if (hasFace) 0xFF34D399.toInt() else 0xFFFCD34D.toInt())
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setPadding(12, 6, 12, 6)
                background = GradientDrawable().apply {
                    setColor(if (hasFace) 0x20059669 else 0x25D97706)
                    cornerRadius = 10f
                }
            }
            card.addView(badge)
            
            container.addView(card)
        }
    }
}

private fun openCaptureForStudent(
    parentDialog: BottomSheetDialog,
    activity: MainActivity,
    sId: Int,
    sNis: String,
    sName: String,
    sClass: String,
    view: View
) {
    // The sheet is dismissed before capture opens, so the capture screen is not covered by the
    // bottom sheet.
    parentDialog.dismiss()
    activity.openMultiAngleFaceCapture(sId, sNis, sName, sClass)
}
