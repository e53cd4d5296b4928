/*
 * Forwards each detected barcode string to the activity, switching to the UI thread first.
 */
package com.zalbelio.presensiscanner

class BarcodeAnalyzerCallback(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(barcode: String) {
        activity.runOnUiThread {
            activity.handleBarcodeDetected(barcode)
        }
    }
}
