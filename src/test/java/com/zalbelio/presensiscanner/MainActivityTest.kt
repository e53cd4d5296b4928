/*
 * Runs MainActivity under Robolectric against a SchoolServer started for each test, driving it as
 * a kiosk user would. Synthetic NV21 frames are pushed through the shadow camera's preview
 * callback, so the real BarcodeAnalyzer and handleBarcodeDetected run. Because requests finish on
 * the IO dispatcher and report back on the main looper, waitFor alternates idling the looper with
 * short sleeps until a condition holds. Checks read the banner, toasts, dialogs found by their
 * text, and what the server recorded.
 */
package com.zalbelio.presensiscanner

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.hardware.Camera
import android.media.ToneGenerator
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zalbelio.presensiscanner.server.SchoolServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Started when the test instance is built, so each test gets its own server, stopped in
     * stopServer.
     */
    private val server = SchoolServer().start()
    private lateinit var activity: MainActivity

    @Before
    fun grantCamera() {
        // Granting the permission and registering camera 0 lets startCamera pass its checks and
        // open a camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
    }

    @After
    fun stopServer() = server.stop()

    /** Starts the kiosk as Android would; with [paired] it already knows the server, as after a pairing. */
    private fun start(paired: Boolean) {
        // commit() writes at once, so onCreate already sees api_base and starts the silent session
        // fetch.
        if (paired) RuntimeEnvironment.getApplication().getSharedPreferences("presensi_scanner", 0).edit()
            .putString("api_base", server.baseUrl).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val preview = activity.findViewById<SurfaceView>(R.id.cameraPreview)
        // Calls each registered surfaceCreated by hand, so surfaceReady becomes true and the
        // camera opens.
        shadowOf(preview).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(preview.holder) }
        // Waits until the start-up fetch has left an active session code.
        if (paired) waitFor { activity.activeSessionCode.isNotEmpty() }
    }

    private fun waitFor(condition: () -> Boolean) {
        // Gives up after 10 seconds; idling the main looper runs posted UI work, and the short
        // sleep lets IO threads progress.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * Builds a 640×480 NV21 buffer: 307200 luma bytes from luma(x, y), then 153600 chroma bytes of
     * 128, which is no colour.
     */
    private fun frame(luma: (Int, Int) -> Int) = ByteArray(640 * 480 * 3 / 2) { i ->
        (if (i < 640 * 480) luma(i % 640, i / 640) else 128).toByte()
    }

    private fun qrFrame(text: String, level: ErrorCorrectionLevel): ByteArray {
        // Width and height 0 give the smallest matrix the writer makes; each module is drawn as a
        // 6×6 block from the top-left corner, and everything outside it is white.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.ERROR_CORRECTION to level))
        return frame { x, y -> if (x / 6 < m.width && y / 6 < m.height && m[x / 6, y / 6]) 0 else 255 }
    }

    /**
     * Two clearly different grey pictures: A is a dark gradient left half with a bright right
     * half, B a bright top over a gradient bottom.
     */
    private val pictureA = frame { x, y -> if (x < 320) 40 + y / 8 else 220 }
    private val pictureB = frame { x, y -> if (y < 240) 230 else 30 + x / 8 }

    /**
     * Runs the callback startCamera installed, so the frame is stored and decoded right away.
     */
    private fun feed(data: ByteArray) = shadowOf(activity.camera).invokePreviewCallback(data)

    /**
     * Shows a card or QR to the camera and waits until scanning is allowed again. ZXing misses a few
     * pixel-perfect codes that a camera's blur would let through, so a second frame codes it otherwise.
     */
    private fun scan(text: String) {
        // handleBarcodeDetected changes the banner at once whenever it acts, so an unchanged
        // banner after a frame means nothing was decoded and the H-level version is tried.
        val before = banner()
        for (level in listOf(ErrorCorrectionLevel.M, ErrorCorrectionLevel.H)) {
            feed(qrFrame(text, level))
            if (banner() != before) break
        }
        // Returns once scanning is allowed again; after a warning it never stopped, so this
        // returns at once.
        waitFor { activity.isScanningAllowed }
    }

    /**
     * A pairing QR pointing at the test server, titled "Sesi " plus the code.
     */
    private fun pair(code: String) = scan("""{"api_base":"${server.baseUrl}","session_code":"$code","title":"Sesi $code"}""")

    private fun View.views(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: emptyList())

    /**
     * Bottom sheets and alert dialogs are both dialogs, so these helpers search whichever one
     * opened last.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun dialogShown() = ShadowDialog.getLatestDialog()?.isShowing == true
    private fun sheetViews() = dialog().window!!.decorView.views()
    private fun find(text: String) = sheetViews().filterIsInstance<TextView>().firstOrNull { it.text.contains(text) }
    private fun dialogView(text: String) = find(text)!!
    private fun banner() = activity.tvResultBanner.text.toString()

    @Test
    fun pairingQrPairsTheKioskAfterCardsAreRefused() {
        // Without a pairing, a card is refused; an unknown session code then leaves the earlier
        // pairing in place.
        start(paired = false)
        scan("1001")
        assertEquals("⚠️ Belum ada sesi aktif", banner())
        pair("MASUK-PAGI")
        assertEquals("✅ Tersambung ke Sesi", banner())
        assertEquals("MASUK-PAGI", activity.activeSessionCode)
        pair("TIDAK-ADA")
        assertEquals("❌ Sesi tidak ditemukan", banner())
        assertEquals("MASUK-PAGI", activity.activeSessionCode)
    }

    @Test
    fun cardScansRecordAttendance() {
        // Covers a first scan, a repeat, an unknown card, a late session, and finally an
        // unreachable server, which must report failure without leaving the overlay visible.
        start(paired = false)
        pair("MASUK-PAGI")
        scan("1001")
        assertEquals("✅ Andi Saputra", banner())
        assertEquals("1 Absen", activity.tvScanCounter.text.toString())
        scan("1001")
        assertEquals("⚠️ Andi Saputra", banner())
        scan("9999")
        assertEquals("❌ Kartu tidak terdaftar", banner())
        pair("MASUK-SIANG")
        scan("1002")
        assertEquals("⏰ Siti Aminah", banner())
        assertEquals("2 Absen", activity.tvScanCounter.text.toString())
        server.stop()
        scan("2001")
        assertTrue(banner().startsWith("❌ Gagal kirim"))
        assertEquals(View.GONE, activity.tvFreezeOverlay.visibility)
    }

    @Test
    fun activeSessionsLoadAtStartAndSheetChoosesOne() {
        // The paired start loads sessions; tapping the "Presensi Pulang" row switches to code
        // PULANG in mode pulang and closes the sheet.
        start(paired = true)
        assertEquals("SMA Negeri 1 Contoh", activity.tvSchoolName.text.toString())
        assertEquals("MASUK-PAGI", activity.activeSessionCode)
        activity.findViewById<View>(R.id.btnSessions).performClick()
        waitFor { dialogShown() }
        dialogView("Presensi Pulang").performClick()
        assertFalse(dialog().isShowing)
        assertEquals("PULANG", activity.activeSessionCode)
        assertEquals("pulang", activity.activeSessionMode)
    }

    @Test
    fun soundSettingsDriveTheFeedback() {
        start(paired = true)
        activity.findViewById<View>(R.id.btnSoundSettings).performClick()
        // The first EditText is the success text, the first of SOUND_TEXT_KEYS.
        sheetViews().filterIsInstance<EditText>().first().setText("Halo {name} kelas {class}")
        dialogView("Simpan").performClick()
        // Reports TextToSpeech.SUCCESS (0) to the init listener so the engine counts as ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(0)
        scan("1001")
        assertEquals("Halo Andi Saputra kelas X IPA 1",
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        activity.findViewById<View>(R.id.btnSoundSettings).performClick()
        // Position 1 of the mode spinner is "beep", so the next success plays TONE_PROP_ACK.
        sheetViews().filterIsInstance<Spinner>().first().setSelection(1)
        dialogView("Simpan").performClick()
        scan("1002")
        assertTrue(ToneGenerator.TONE_PROP_ACK in ShadowToneGenerator.getPlayedTones().map { it.type() })

        activity.findViewById<View>(R.id.btnSoundSettings).performClick()
        val sheet = dialog()
        dialogView("Sinkron").performClick()
        // Sync dismisses the open sheet, so this waits for a different dialog that is showing.
        waitFor { dialog() !== sheet && dialog().isShowing }
        assertEquals("Selamat datang {name} dari kelas {class}", sheetViews().filterIsInstance<EditText>().first().text.toString())
        assertEquals(0, sheetViews().filterIsInstance<Spinner>().first().selectedItemPosition)
    }

    /** Enrols a student from three frames of [picture] through the capture dialog. */
    private fun enrol(picture: ByteArray) {
        // One frame is enough: each of the three captures converts the same latestFrame.
        feed(picture)
        repeat(3) { (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        waitFor { banner() == "✅ Wajah Berhasil Didaftarkan!" }
    }

    @Test
    fun faceEnrolmentFromTheSheet() {
        start(paired = true)
        activity.findViewById<View>(R.id.btnEnrollFace).performClick()
        waitFor { find("Dewi Lestari") != null }
        // Filtering by the XI IPS 2 chip must drop Andi Saputra from the list; Budi Santoso's row
        // is two parents above his name label.
        dialogView("XI IPS 2").performClick()
        waitFor { find("Andi Saputra") == null }
        (dialogView("Budi Santoso").parent.parent as View).performClick()
        enrol(pictureA)
        activity.findViewById<View>(R.id.btnEnrollFace).performClick()
        waitFor { find("✓ Wajah Terdaftar") != null }
    }

    @Test
    fun faceScanMatchesOnlyTheEnrolledFace() {
        start(paired = true)
        activity.btnCaptureFaceScan.performClick()
        // Before any frame arrives, latestFrame is null, so face scanning is refused with a toast.
        assertEquals("Kamera belum siap.", ShadowToast.getTextOfLatestToast())
        activity.openMultiAngleFaceCapture(2, "1002", "Siti Aminah", "X IPA 1")
        enrol(pictureA)
        activity.btnCaptureFaceScan.performClick()
        // The button is disabled while matching runs and enabled again once it ends.
        assertFalse(activity.btnCaptureFaceScan.isEnabled)
        waitFor { activity.btnCaptureFaceScan.isEnabled }
        assertEquals("✅ Siti Aminah", banner())
        assertTrue(activity.tvResultDetail.text.contains("Kemiripan"))
        feed(pictureB)
        activity.btnCaptureFaceScan.performClick()
        waitFor { activity.btnCaptureFaceScan.isEnabled }
        assertEquals("❌ Wajah tidak dikenali", banner())
    }

    @Test
    fun correctionIsSentFromTheScanLog() {
        start(paired = true)
        scan("1001")
        scan("1002")
        activity.tvScanCounter.performClick()
        val sheet = dialog()
        // Picks the log rows by their "\nsuccess" status line; the newest scan comes first, so
        // rows[1] is Andi Saputra.
        val rows = sheetViews().filterIsInstance<TextView>().filter { it.text.contains("\nsuccess") }
        assertEquals(listOf("Siti Aminah", "Andi Saputra"), rows.map { it.text.split(" • ")[1].substringBefore(" X") })
        val send = dialogView("Kirim Koreksi")
        assertFalse(send.isEnabled)
        rows[1].performClick()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(send.isEnabled)
        // Without a note the correction is refused; with one, the sheet closes and the server
        // records the name and note.
        send.performClick()
        assertEquals("Catatan koreksi wajib diisi.", ShadowToast.getTextOfLatestToast())
        sheet.window!!.decorView.views().filterIsInstance<EditText>().single().setText("Lupa scan kartu")
        send.performClick()
        waitFor { !sheet.isShowing }
        assertEquals("Koreksi untuk Andi Saputra disimpan", ShadowToast.getTextOfLatestToast())
        assertEquals("Andi Saputra", server.corrections.single()["name"])
        assertEquals("Lupa scan kartu", server.corrections.single()["note"])
    }
}
