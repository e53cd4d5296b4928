package com.zalbelio.presensiscanner

import android.hardware.Camera
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * Keeps each NV21 preview frame through onFrame, then decodes its luminance plane with ZXing and
 * hands any text found to onBarcode.
 */
class BarcodeAnalyzer(
    private val width: Int,
    private val height: Int,
    private val onFrame: (ByteArray) -> Unit,
    private val onBarcode: (String) -> Unit
) : Camera.PreviewCallback {
    private val reader = MultiFormatReader()

    override fun onPreviewFrame(data: ByteArray, camera: Camera?) {
        onFrame(data)
        val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
        try {
            onBarcode(reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text)
        } catch (e: ReaderException) {
            // No barcode in this frame
        } finally {
            reader.reset()
        }
    }
}
