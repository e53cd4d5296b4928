/*
 * Click listener for a bottom sheet that passes its stored text views, container and sheet,
 * followed by the clicked view, to MainActivity.onSheetDetail, which does all the work.
 */
package com.zalbelio.presensiscanner

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class SheetDetailClickListener(
    private val activity: MainActivity,
    private val titleView: TextView,
    private val subtitleView: TextView,
    private val valueView: TextView,
    private val container: LinearLayout,
    private val sheet: BottomSheetDialog,
) : View.OnClickListener {
    override fun onClick(v: View) {
        MainActivity.onSheetDetail(
            activity,
            titleView,
            subtitleView,
            valueView,
            container,
            sheet,
            v,
        )
    }
}
