/*
 * Click listener that keeps a bottom sheet's two spinners and four text inputs. On a click it
 * hands them, with the sheet and the clicked view, to MainActivity.onSheetSave. Because it holds
 * the widgets and not their contents, the handler can read whatever the user has entered by the
 * time of the click.
 */
package com.zalbelio.presensiscanner

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class SheetSaveClickListener(
    private val activity: MainActivity,
    private val modeSpinner: Spinner,
    private val rateSpinner: Spinner,
    private val successInput: EditText,
    private val pulangInput: EditText,
    private val duplicateInput: EditText,
    private val failedInput: EditText,
    private val sheet: BottomSheetDialog,
) : View.OnClickListener {
    override fun onClick(v: View) {
        MainActivity.onSheetSave(
            activity,
            modeSpinner,
            rateSpinner,
            successInput,
            pulangInput,
            duplicateInput,
            failedInput,
            sheet,
            v,
        )
    }
}
