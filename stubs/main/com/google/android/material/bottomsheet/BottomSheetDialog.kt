// Stand-in for Material's BottomSheetDialog, which no registry reachable here serves: a plain
// platform Dialog that sits at the bottom of the screen.
package com.google.android.material.bottomsheet

import android.app.Dialog
import android.content.Context
import android.view.Gravity

open class BottomSheetDialog(context: Context) : Dialog(context) {
    init {
        window?.setGravity(Gravity.BOTTOM)
    }
}
