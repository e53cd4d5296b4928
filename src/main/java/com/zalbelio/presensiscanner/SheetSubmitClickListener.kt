/*
 * Click listener that captures name, class, date, time and note as fixed strings when it is
 * created. On a click it passes them, with the sheet and the clicked view, to
 * MainActivity.onSheetSubmit.
 */
package com.zalbelio.presensiscanner

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class SheetSubmitClickListener(
    private val activity: MainActivity,
    private val name: String,
    private val className: String,
    private val date: String,
    private val time: String,
    private val note: String,
    private val sheet: BottomSheetDialog,
) : View.OnClickListener {
    override fun onClick(v: View) {
        MainActivity.onSheetSubmit(
            activity,
            name,
            className,
            date,
            time,
            note,
            sheet,
            v,
        )
    }
}
