package com.zalbelio.presensiscanner

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Passes the views themselves, not their text, to MainActivity.onSheetSave, so the spinner and
 * input values are read as they stand when clicked.
 */
internal class SheetSaveClickListener(
    private val activity: MainActivity,
    private val `$firstSpinner`: Spinner,
    private val `$secondSpinner`: Spinner,
    private val `$firstInput`: EditText,
    private val `$secondInput`: EditText,
    private val `$thirdInput`: EditText,
    private val `$fourthInput`: EditText,
    private val `$sheet`: BottomSheetDialog,
) : View.OnClickListener {
    override fun onClick(v: View) {
        MainActivity.onSheetSave(
            activity,
            `$firstSpinner`,
            `$secondSpinner`,
            `$firstInput`,
            `$secondInput`,
            `$thirdInput`,
            `$fourthInput`,
            `$sheet`,
            v,
        )
    }
}
