/*
 * Click listener for a dialog confirm button. It keeps the views, dialog and row data it was built
 * with, and on a click it passes all of them, plus the clicked view, to
 * MainActivity.onDialogConfirm. The Ref holders are shared mutable boxes, so the handler sees the
 * values they hold when the click happens, not the values at construction.
 */
package com.zalbelio.presensiscanner

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class DialogConfirmClickListener(
    private val activity: MainActivity,
    private val editIndex: Ref.IntRef,
    private val editItem: Ref.ObjectRef<*>,
    private val titleView: TextView,
    private val detailView: TextView,
    private val statusView: TextView,
    private val actionButton: Button,
    private val bannerView: TextView,
    private val pendingItem: Ref.ObjectRef<*>,
    private val hintView: TextView,
    private val target: Ref.ObjectRef<*>,
    private val dialog: AlertDialog,
    private val index: Int,
    private val name: String,
    private val time: String,
    private val status: String,
) : View.OnClickListener {
    override fun onClick(v: View) {
        MainActivity.onDialogConfirm(
            activity,
            editIndex,
            editItem,
            titleView,
            detailView,
            statusView,
            actionButton,
            bannerView,
            pendingItem,
            hintView,
            target,
            dialog,
            index,
            name,
            time,
            status,
            v,
        )
    }
}
