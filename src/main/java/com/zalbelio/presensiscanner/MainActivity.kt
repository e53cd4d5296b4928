/*
 * Runs a camera kiosk that turns scanned codes and captured faces into attendance requests to a
 * server. Every preview frame goes through BarcodeAnalyzer, which stores it in latestFrame for
 * face capture and passes any decoded text to handleBarcodeDetected. That method either pairs with
 * a new server (JSON holding api_base and session_code) or posts the text as a card number to the
 * active session. The server base, session code and mode live in fields and are persisted in the
 * "presensi_scanner" preferences. Network work runs on scope with Dispatchers.IO, and results
 * return to the main thread; all bottom sheets are built in code through label and showSheet.
 */
package com.zalbelio.presensiscanner

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class MainActivity : Activity() {

    /**
     * One entry of localScanLogs; the scan log sheet shows it as "time • name className" over
     * "status • barcode" and sends its name, class and time when correcting it.
     */
    data class ScanLogItem(val name: String, val className: String, val status: String, val time: String, val barcode: String)

    val client = OkHttpClient()
    val gson = Gson()
    /**
     * SupervisorJob keeps one failed request from cancelling the scope and the other jobs in it;
     * launches that name no dispatcher run on the main thread. The scope is cancelled in
     * onDestroy.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Sent as device_id in every form this class builds, so the server can tell kiosks apart by
     * device model.
     */
    val deviceId = "Android_GateFace_${android.os.Build.MODEL}"
    lateinit var prefs: SharedPreferences

    /**
     * URLs are built as "$activeApiBase/path", so this holds no trailing slash; it is read from
     * preferences in onCreate and written back by saveActiveSession.
     */
    var activeApiBase = ""
    var activeSessionCode = ""
    var activeSessionMode = "masuk"
    var schoolName = ""
    /**
     * onSheetDetail looks sessions up by a row's position in the sheet, so rows must be added in
     * this list's order.
     */
    val activeSessionsList = mutableListOf<JsonObject>()
    val localScanLogs = mutableListOf<ScanLogItem>()
    var scanCount = 0
    /**
     * handleBarcodeDetected only clears this flag, just before it starts a pairing or scan
     * request, so the same code seen in later frames is ignored while the request runs.
     */
    var isScanningAllowed = true
    /**
     * Stops startFaceScan from starting a second match while one is running.
     */
    var isFaceMatching = false
    /**
     * Sent as the class_id query of the students request; "all" is the starting filter.
     */
    var selectedEnrollClassId = "all"

    lateinit var tvSchoolName: TextView
    lateinit var tvLiveIndicator: TextView
    lateinit var tvActiveSession: TextView
    lateinit var tvScanCounter: TextView
    lateinit var tvResultBanner: TextView
    lateinit var tvResultDetail: TextView
    lateinit var tvFreezeOverlay: TextView
    lateinit var btnCaptureFaceScan: Button
    private lateinit var tts: TextToSpeech
    /**
     * Created only on the first beep, at volume 100 on the notification stream.
     */
    private val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100) }

    /**
     * Set only after the preview has started, and null once released; startCamera treats non-null
     * as already open.
     */
    internal var camera: Camera? = null
    private var surfaceReady = false
    /**
     * The last raw NV21 preview buffer; face scan and enrolment convert whatever frame is here
     * when the button is pressed.
     */
    private var latestFrame: ByteArray? = null
    /**
     * Preview size taken when the camera opens; nv21ToBitmap relies on it matching latestFrame's
     * layout.
     */
    private var frameWidth = 0
    private var frameHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = getSharedPreferences("presensi_scanner", MODE_PRIVATE)
        tvSchoolName = findViewById(R.id.tvSchoolName)
        tvLiveIndicator = findViewById(R.id.tvLiveIndicator)
        tvActiveSession = findViewById(R.id.tvActiveSession)
        tvScanCounter = findViewById(R.id.tvScanCounter)
        tvResultBanner = findViewById(R.id.tvResultBanner)
        tvResultDetail = findViewById(R.id.tvResultDetail)
        tvFreezeOverlay = findViewById(R.id.tvFreezeOverlay)
        btnCaptureFaceScan = findViewById(R.id.btnCaptureFaceScan)
        // The engine starts asynchronously; Indonesian is set only if it reports SUCCESS.
        tts = TextToSpeech(this) { if (it == TextToSpeech.SUCCESS) tts.language = Locale("id", "ID") }

        activeApiBase = prefs.getString("api_base", "") ?: ""
        activeSessionCode = prefs.getString("session_code", "") ?: ""
        activeSessionMode = prefs.getString("session_mode", "masuk") ?: "masuk"
        // Shows the stored session, or the pairing prompt when no code is saved.
        showActiveSession()

        tvScanCounter.setOnClickListener { showScanLogBottomSheet() }
        btnCaptureFaceScan.setOnClickListener { startFaceScan() }
        findViewById<Button>(R.id.btnSessions).setOnClickListener {
            fetchActiveSessionsList(false, ActiveSessionsRefreshCallback(this))
        }
        findViewById<Button>(R.id.btnSoundSettings).setOnClickListener { showSoundSettingsBottomSheet() }
        findViewById<Button>(R.id.btnEnrollFace).setOnClickListener { showEnrollmentBottomSheet() }
        // The camera follows the surface: it opens once the surface exists and is released when it
        // goes away.
        findViewById<SurfaceView>(R.id.cameraPreview).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceReady = true
                startCamera()
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) = releaseCamera()
        })
        // The camera opens from onRequestPermissionsResult or surfaceCreated, whichever comes last
        // with both conditions met.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }
        // With no saved server base there is nothing to ask, so the silent start-up fetch runs
        // only after a pairing.
        if (activeApiBase.isNotEmpty()) fetchActiveSessionsList(true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code and result are not checked here; startCamera checks the permission
        // again itself.
        startCamera()
    }

    override fun onDestroy() {
        // The camera is released first so no preview callback runs after TTS shutdown or scope
        // cancellation.
        releaseCamera()
        tts.shutdown()
        scope.cancel()
        super.onDestroy()
    }

    private fun startCamera() {
        // Both callers may call in either order; only a call with a ready surface, granted
        // permission and no open camera continues.
        if (camera != null || !surfaceReady ||
            checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        // Camera.open() gives null when the device has no back-facing camera.
        val cam = Camera.open() ?: return
        val size = cam.parameters.previewSize
        frameWidth = size.width
        frameHeight = size.height
        cam.setPreviewDisplay(findViewById<SurfaceView>(R.id.cameraPreview).holder)
        // The analyzer decodes with the same size stored in frameWidth and frameHeight, and saves
        // every frame before decoding it.
        cam.setPreviewCallback(BarcodeAnalyzer(frameWidth, frameHeight, { latestFrame = it }, BarcodeAnalyzerCallback(this)))
        cam.startPreview()
        camera = cam
    }

    private fun releaseCamera() {
        // Clearing the callback first prevents frames arriving while the camera stops and is
        // released.
        camera?.apply { setPreviewCallback(null); stopPreview(); release() }
        camera = null
    }

    fun handleBarcodeDetected(barcode: String) {
        if (!isScanningAllowed) return
        // Text that does not parse as a JSON object becomes null, so plain card numbers fall
        // through to the attendance path.
        val qr = try { gson.fromJson(barcode, JsonObject::class.java) } catch (e: Exception) { null }
        if (qr != null && qr.has("api_base") && qr.has("session_code")) {
            isScanningAllowed = false
            val targetApiBase = Ref.ObjectRef<String>().apply { element = qr.get("api_base").asString.trimEnd('/') }
            val sessionCode = Ref.ObjectRef<String>().apply { element = qr.get("session_code").asString }
            val title = Ref.ObjectRef<String>().apply { element = qr.get("title")?.asString ?: "" }
            tvResultBanner.text = "⏳ Menghubungkan ke sesi..."
            val form = FormBody.Builder().add("session_code", sessionCode.element).add("device_id", deviceId).build()
            scope.launch(Dispatchers.IO) {
                // Pairing goes to the base from the QR code, not to activeApiBase.
                processPairingRequest("${targetApiBase.element}/connect", form, this@MainActivity, sessionCode, title, targetApiBase)
            }
            return
        }
        // Scanning stays allowed here, so each following frame with the card shows this warning
        // again.
        if (activeSessionCode.isEmpty()) {
            tvResultBanner.text = "⚠️ Belum ada sesi aktif"
            tvResultDetail.text = "Scan QR pairing dari server terlebih dahulu"
            tvResultBanner.setTextColor(0xFFF59E0B.toInt())
            return
        }
        isScanningAllowed = false
        tvResultBanner.text = "⏳ Memproses $barcode..."
        val form = FormBody.Builder().add("session_code", activeSessionCode).add("barcode", barcode)
            .add("device_id", deviceId).build()
        // The URL and barcode are fixed when the string is built, before the coroutine runs.
        scope.launch(Dispatchers.IO) { processAttendanceScanCoroutine("$activeApiBase/scan", form, barcode) }
    }

    fun showFreezeFeedback(status: String, name: String, className: String, time: String, msg: String) {
        // Colours are ARGB with alpha 0xE6, so the overlay is slightly see-through; any unknown
        // status shows as a red failure.
        val (icon, color) = when (status) {
            "success" -> "✅" to 0xE610B981
            "late" -> "⏰" to 0xE6F59E0B
            "duplicate" -> "⚠️" to 0xE6D97706
            else -> "❌" to 0xE6EF4444
        }
        tvFreezeOverlay.setBackgroundColor(color.toInt())
        tvFreezeOverlay.text = "$icon\n$name\n$className • $time\n$msg"
        tvFreezeOverlay.visibility = View.VISIBLE
    }

    fun hideFreezeFeedback() {
        tvFreezeOverlay.visibility = View.GONE
    }

    fun fetchActiveSessionsList(silent: Boolean, onComplete: ((List<JsonObject>) -> Unit)? = null) {
        // The URL uses activeApiBase at the moment of the call, then the three-argument
        // fetchActiveSessionsList runs on the IO dispatcher.
        scope.launch(Dispatchers.IO) { fetchActiveSessionsList("$activeApiBase/active_sessions", onComplete, silent) }
    }

    /**
     * Also persists activeApiBase, so the base must be set before this is called; title and range
     * are kept only in preferences, where showActiveSession reads them back.
     */
    fun saveActiveSession(code: String, title: String, mode: String, range: String) {
        activeSessionCode = code
        activeSessionMode = mode
        prefs.edit().putString("api_base", activeApiBase).putString("session_code", code)
            .putString("session_title", title).putString("session_mode", mode).putString("session_range", range).apply()
        showActiveSession()
    }

    private fun showActiveSession() {
        tvActiveSession.text = if (activeSessionCode.isEmpty()) "Belum ada sesi. Scan QR pairing."
        else "📋 ${prefs.getString("session_title", "")} • ${sessionLine(activeSessionMode, prefs.getString("session_range", "") ?: "")}"
    }

    /**
     * Example: mode "pulang" with range "12:00 - 13:00" gives "PULANG • 12:00 - 13:00".
     */
    private fun sessionLine(mode: String, range: String) = "${mode.uppercase()} • $range"

    /**
     * Missing start or end times leave that side empty, e.g. " - 13:00".
     */
    private fun sessionRange(s: JsonObject) = "${s.get("start_time")?.asString ?: ""} - ${s.get("end_time")?.asString ?: ""}"

    fun showActiveSessionsBottomSheet() {
        val sheet = BottomSheetDialog(this)
        val tvTitle = label(prefs.getString("session_title", null) ?: "Belum ada sesi aktif", 16f)
        val tvMode = label(sessionLine(activeSessionMode, prefs.getString("session_range", "") ?: ""), 12f, 0xFF94A3B8.toInt())
        val tvCode = label(activeSessionCode, 12f, 0xFF818CF8.toInt())
        // This container holds only session rows, so a row's child index equals its index in
        // activeSessionsList.
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (s in activeSessionsList) {
            list.addView(label("${s.get("title")?.asString ?: ""}\n${sessionLine(s.get("mode")?.asString ?: "masuk", sessionRange(s))}").apply {
                setBackgroundColor(0xFF1E293B.toInt())
                setOnClickListener(SheetDetailClickListener(this@MainActivity, tvTitle, tvMode, tvCode, list, sheet))
            })
        }
        val btnRefresh = Button(this).apply {
            text = "🔄 Muat Ulang"
            setOnClickListener {
                // The sheet is dismissed before refetching, so a fresh sheet can show the new
                // list.
                sheet.dismiss()
                fetchActiveSessionsList(false, ActiveSessionsRefreshCallback(this@MainActivity))
            }
        }
        showSheet(sheet, tvTitle, tvMode, tvCode, list, btnRefresh)
    }

    fun updateSoundConfigFromJson(config: JsonObject) {
        val editor = prefs.edit()
        // Each key is stored with a "sound_" prefix, e.g. "success_text" becomes
        // "sound_success_text"; keys that are missing or JSON null keep their stored value.
        for (key in listOf("mode", "speech_rate") + SOUND_TEXT_KEYS) {
            if (config.has(key) && !config.get(key).isJsonNull) editor.putString("sound_$key", config.get(key).asString)
        }
        editor.apply()
    }

    fun playAttendanceFeedback(type: String, name: String, className: String, time: String) {
        // "silent", or any other stored mode, gives no sound at all.
        when (prefs.getString("sound_mode", "tts")) {
            "tts" -> {
                // A blank custom text falls back to DEFAULT_TEXTS; getValue then requires type to
                // be one of that map's four keys. Example: "Halo {name} kelas {class}" for Andi
                // Saputra in X IPA 1 is spoken as "Halo Andi Saputra kelas X IPA 1".
                val text = prefs.getString("sound_${type}_text", "").orEmpty().ifBlank { DEFAULT_TEXTS.getValue(type) }
                speak(text.replace("{name}", name).replace("{class}", className).replace("{time}", time))
            }
            "beep" -> toneGenerator.startTone(
                when (type) {
                    "success" -> ToneGenerator.TONE_PROP_ACK
                    "pulang" -> ToneGenerator.TONE_PROP_BEEP2
                    "duplicate" -> ToneGenerator.TONE_PROP_NACK
                    else -> ToneGenerator.TONE_SUP_ERROR
                }, 400
            )
        }
    }

    fun speak(text: String) {
        // The rate is reread on each call, and a stored value that does not parse counts as 1.0.
        tts.setSpeechRate(prefs.getString("sound_speech_rate", "1.0")?.toFloatOrNull() ?: 1f)
        // QUEUE_FLUSH cuts off any earlier announcement, so the latest scan is always heard.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "presensi")
    }

    /**
     * The first value is a delay and the rest alternate on and off times in ms; -1 plays the
     * pattern once. Example: vibrateError gives three 300 ms pulses with 120 ms gaps.
     */
    private fun vibrate(vararg pattern: Long) {
        (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(VibrationEffect.createWaveform(pattern, -1))
    }

    fun vibrateSuccess() = vibrate(0, 120)
    fun vibrateWarning() = vibrate(0, 100, 100, 100)
    fun vibrateError() = vibrate(0, 300, 120, 300, 120, 300)

    fun showSoundSettingsBottomSheet() {
        val sheet = BottomSheetDialog(this)
        val spMode = Spinner(this).apply {
            // The label order must match SOUND_MODES, because onSheetSave maps the selected
            // position back into that list.
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, listOf("Suara (TTS)", "Beep", "Senyap"))
            // An unknown stored mode gives index -1, which is raised to 0 (TTS).
            setSelection(SOUND_MODES.indexOf(prefs.getString("sound_mode", "tts")).coerceAtLeast(0))
        }
        val spRate = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, SPEECH_RATES.map { "${it}x" })
            // An unknown stored rate selects position 1, the "1.0" entry.
            setSelection(SPEECH_RATES.indexOf(prefs.getString("sound_speech_rate", "1.0")).takeIf { it >= 0 } ?: 1)
        }
        val hints = listOf("Teks sukses ({name}, {class}, {time})", "Teks pulang", "Teks sudah absen", "Teks gagal")
        // Inputs, hints and SOUND_TEXT_KEYS share the same order: success, pulang, duplicate,
        // failed.
        val inputs = SOUND_TEXT_KEYS.mapIndexed { i, key ->
            EditText(this).apply { hint = hints[i]; setText(prefs.getString("sound_$key", "")) }
        }
        val btnSave = Button(this).apply {
            text = "💾 Simpan"
            // The inputs go in SOUND_TEXT_KEYS order, the order onSheetSave reads them in.
            setOnClickListener(SheetSaveClickListener(this@MainActivity, spMode, spRate, inputs[0], inputs[1], inputs[2], inputs[3], sheet))
        }
        val btnSync = Button(this).apply {
            text = "🔄 Sinkron dari Server"
            setOnClickListener {
                sheet.dismiss()
                fetchActiveSessionsList(false, SoundSettingsSyncCallback(this@MainActivity))
            }
        }
        showSheet(sheet, label("🔊 Pengaturan Suara", 16f), label("Mode"), spMode, label("Kecepatan bicara"), spRate, *inputs.toTypedArray(), btnSave, btnSync)
    }

    private fun startFaceScan() {
        if (isFaceMatching) return
        // Copying the frame to a local keeps the conversion on one buffer, even while newer
        // preview frames replace latestFrame.
        val frame = latestFrame
        if (frame == null || activeSessionCode.isEmpty()) {
            Toast.makeText(this, if (frame == null) "Kamera belum siap." else "Belum ada sesi aktif.", Toast.LENGTH_SHORT).show()
            return
        }
        isFaceMatching = true
        btnCaptureFaceScan.isEnabled = false
        btnCaptureFaceScan.text = "⏳ Mencocokkan wajah..."
        // The NV21 conversion runs inside the IO coroutine, so the main thread does not loop over
        // every pixel.
        scope.launch(Dispatchers.IO) { captureAndMatchFace(nv21ToBitmap(frame)) }
    }

    /** NV21 (Y plane, then interleaved V/U at half resolution) to ARGB, with the BT.601 formulas. */
    private fun nv21ToBitmap(data: ByteArray): Bitmap {
        // Expects at least w*h*3/2 bytes. Example for w=640: pixel (3,5) reads its chroma pair at
        // 307200 + 2*640 + 2 = 308482, V then U. Pixels 2 and 3 of rows 4 and 5 share that pair.
        val w = frameWidth
        val pixels = IntArray(w * frameHeight)
        for (j in 0 until frameHeight) for (i in 0 until w) {
            val y = data[j * w + i].toInt() and 0xFF
            // Clearing bit 0 of i, and dividing j by two, makes each 2×2 block of pixels use one
            // V/U pair.
            val uv = w * frameHeight + (j / 2) * w + (i and 1.inv())
            val v = (data[uv].toInt() and 0xFF) - 128
            val u = (data[uv + 1].toInt() and 0xFF) - 128
            // Neutral chroma (128) gives u = v = 0 and a grey of value y; coerceIn clamps channels
            // that overshoot 0..255.
            pixels[j * w + i] = Color.rgb(
                (y + 1.402 * v).toInt().coerceIn(0, 255),
                (y - 0.344 * u - 0.714 * v).toInt().coerceIn(0, 255),
                (y + 1.772 * u).toInt().coerceIn(0, 255)
            )
        }
        return Bitmap.createBitmap(pixels, w, frameHeight, Bitmap.Config.ARGB_8888)
    }

    private fun showEnrollmentBottomSheet() {
        val sheet = BottomSheetDialog(this)
        val chips = LinearLayout(this)
        val students = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Students are requested only after the class chips have loaded; selectedEnrollClassId is
        // read when that request's URL is built.
        fetchClassesForEnrollment(chips) {
            scope.launch(Dispatchers.IO) {
                fetchFilteredStudentsCoroutine("$activeApiBase/students?class_id=$selectedEnrollClassId", students, sheet)
            }
        }
        // The sheet opens right away; chips and students fill in as their requests finish.
        showSheet(sheet, label("📸 Pendaftaran Wajah", 16f), HorizontalScrollView(this).apply { addView(chips) }, students)
    }

    fun fetchClassesForEnrollment(chipsContainer: LinearLayout, onComplete: () -> Unit) {
        // Runs loadClassChips on the IO dispatcher with the container to fill and the callback to
        // run when it is done.
        scope.launch(Dispatchers.IO) { loadClassChips("$activeApiBase/classes", chipsContainer, onComplete) }
    }

    fun openMultiAngleFaceCapture(id: Int, nis: String, name: String, className: String) {
        val angles = listOf("depan", "kiri", "kanan")
        val photos = mutableListOf<String>()
        val dialog = AlertDialog(this).apply {
            setTitle("Daftar Wajah: $name ($nis)")
            setMessage("Foto 1/3: wajah menghadap ${angles[0]}")
            // The buttons start with null listeners, and the positive one gets its real listener
            // after show(), because getButton gives null before the dialog is shown.
            setButton(DialogInterface.BUTTON_POSITIVE, "Ambil Foto", null as DialogInterface.OnClickListener?)
            setButton(DialogInterface.BUTTON_NEGATIVE, "Batal", null as DialogInterface.OnClickListener?)
            show()
        }
        // A listener set straight on the button does not dismiss the dialog, so one dialog can
        // take all three photos.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val frame = latestFrame
            if (frame == null) {
                Toast.makeText(this, "Kamera belum siap.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val jpeg = java.io.ByteArrayOutputStream()
            nv21ToBitmap(frame).compress(Bitmap.CompressFormat.JPEG, 88, jpeg)
            // Each shot is a JPEG at quality 88, Base64 without line breaks so it can go in one
            // form field.
            photos += android.util.Base64.encodeToString(jpeg.toByteArray(), android.util.Base64.NO_WRAP)
            // Example: after the first shot photos.size is 1, so the message becomes "Foto 2/3:
            // wajah menghadap kiri".
            if (photos.size < angles.size) {
                dialog.setMessage("Foto ${photos.size + 1}/3: wajah menghadap ${angles[photos.size]}")
                return@setOnClickListener
            }
            dialog.dismiss()
            tvResultBanner.text = "⏳ Menyimpan wajah $name..."
            val form = FormBody.Builder().add("student_id", id.toString()).add("image_1", photos[0])
                .add("image_2", photos[1]).add("image_3", photos[2]).add("device_id", deviceId).build()
            scope.launch(Dispatchers.IO) {
                try {
                    // A network failure throws out of postForm and is reported through
                    // showMultiAngleFaceError on the main thread.
                    val json = postForm("$activeApiBase/enroll_face", form)
                    withContext(Dispatchers.Main) { applyMultiAngleFaceResult(json, this@MainActivity, name, className) }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { showMultiAngleFaceError(this@MainActivity, e) }
                }
            }
        }
    }

    /** Blocking: call on Dispatchers.IO. An unparsable body gives null. */
    internal fun postForm(url: String, form: FormBody): JsonObject? {
        // Network errors throw to the caller; a missing body becomes "", which Gson turns into
        // null.
        val body = client.newCall(Request.Builder().url(url).post(form).build()).execute().body?.string() ?: ""
        return try { gson.fromJson(body, JsonObject::class.java) } catch (e: Exception) { null }
    }

    private fun showScanLogBottomSheet() {
        val sheet = BottomSheetDialog(this)
        // These holders share the chosen entry, its row and its index among the row clicks, the
        // confirm dialog and the submit button.
        val editIndex = Ref.IntRef().apply { element = -1 }
        val editItem = Ref.ObjectRef<ScanLogItem?>()
        val pendingItem = Ref.ObjectRef<ScanLogItem?>()
        val target = Ref.ObjectRef<View?>()
        val tvHint = label("Ketuk entri riwayat untuk mengoreksi.", 12f, 0xFF94A3B8.toInt())
        val tvBanner = label("✏️ Koreksi presensi terpilih", 13f, 0xFFFCD34D.toInt()).apply { visibility = View.GONE }
        val tvName = label("", 14f)
        val tvTime = label("", 12f, 0xFF94A3B8.toInt())
        val tvStatus = label("", 12f, 0xFF94A3B8.toInt())
        val etNote = EditText(this).apply { hint = "Catatan koreksi" }
        // Stays disabled until an entry is confirmed, because pendingItem is null until then.
        val btnSubmit = Button(this).apply { text = "Kirim Koreksi"; isEnabled = false }
        btnSubmit.setOnClickListener { v ->
            val item = pendingItem.element ?: return@setOnClickListener
            val note = etNote.text.toString().trim()
            if (note.isEmpty()) {
                Toast.makeText(this, "Catatan koreksi wajib diisi.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The correction date is today on the device clock, as yyyy-MM-dd.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            SheetSubmitClickListener(this, item.name, item.className, today, item.time, note, sheet).onClick(v)
        }
        // Rows are built in localScanLogs order, so the index passed on is valid for
        // onDialogConfirm's lookup.
        val rows = localScanLogs.mapIndexed { index, item ->
            label("${item.time} • ${item.name} ${item.className}\n${item.status} • ${item.barcode}").apply {
                setOnClickListener { row ->
                    target.element = row
                    val dialog = AlertDialog(this@MainActivity).apply {
                        setTitle("Koreksi presensi ini?")
                        setMessage("${item.name}\n${item.className}\n${item.time} • ${item.status}")
                        setButton(DialogInterface.BUTTON_POSITIVE, "Pilih", null as DialogInterface.OnClickListener?)
                        setButton(DialogInterface.BUTTON_NEGATIVE, "Batal", null as DialogInterface.OnClickListener?)
                        show()
                    }
                    // Only "Pilih" selects the entry; "Batal" keeps its default dismiss.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                        DialogConfirmClickListener(this@MainActivity, editIndex, editItem, tvName, tvTime, tvStatus, btnSubmit,
                            tvBanner, pendingItem, tvHint, target, dialog, index, item.name, item.time, item.status)
                    )
                }
            }
        }
        showSheet(sheet, label("🕘 Riwayat Scan", 16f), tvHint, tvBanner, tvName, tvTime, tvStatus, etNote, btnSubmit, *rows.toTypedArray())
    }

    private fun label(text: String, size: Float = 13f, color: Int = Color.WHITE) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        setPadding(16, 10, 16, 10)
    }

    /**
     * All views stack vertically inside a ScrollView so long lists can scroll; this replaces the
     * sheet's content before showing it.
     */
    private fun showSheet(sheet: BottomSheetDialog, vararg views: View) {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
            setBackgroundColor(0xFF0F172A.toInt())
            views.forEach { addView(it) }
        }
        sheet.setContentView(ScrollView(this).apply { addView(root) })
        sheet.show()
    }

    companion object {
        val SOUND_MODES = listOf("tts", "beep", "silent")
        /**
         * Rates are stored as these exact strings, and the settings sheet finds the current one by
         * string equality.
         */
        val SPEECH_RATES = listOf("0.8", "1.0", "1.2", "1.5")
        val SOUND_TEXT_KEYS = listOf("success_text", "pulang_text", "duplicate_text", "failed_text")
        /**
         * Fallback announcements keyed by feedback type; {name}, {class} and {time} are replaced
         * when spoken.
         */
        val DEFAULT_TEXTS = mapOf(
            "success" to "Terima kasih {name}, presensi berhasil",
            "pulang" to "Hati-hati di jalan {name}",
            "duplicate" to "{name} sudah absen",
            "failed" to "Presensi gagal, silakan coba lagi"
        )

        fun onSheetDetail(
            activity: MainActivity, titleView: TextView, subtitleView: TextView, valueView: TextView,
            container: LinearLayout, sheet: BottomSheetDialog, v: View
        ) {
            // The tapped view's position in the container picks the session, so the container must
            // hold only session rows; session_code must be present.
            val s = activity.activeSessionsList[container.indexOfChild(v)]
            val title = s.get("title")?.asString ?: ""
            val mode = s.get("mode")?.asString ?: "masuk"
            val range = activity.sessionRange(s)
            activity.saveActiveSession(s.get("session_code").asString, title, mode, range)
            titleView.text = title
            subtitleView.text = activity.sessionLine(mode, range)
            valueView.text = activity.activeSessionCode
            Toast.makeText(activity, "Sesi aktif: $title", Toast.LENGTH_SHORT).show()
            sheet.dismiss()
        }

        fun onSheetSave(
            activity: MainActivity, modeSpinner: Spinner, rateSpinner: Spinner, successInput: EditText,
            pulangInput: EditText, duplicateInput: EditText, failedInput: EditText, sheet: BottomSheetDialog, v: View
        ) {
            // Every key is written, so empty text fields are stored as "" and later fall back to
            // DEFAULT_TEXTS at playback.
            val config = JsonObject()
            config.addProperty("mode", SOUND_MODES[modeSpinner.selectedItemPosition])
            config.addProperty("speech_rate", SPEECH_RATES[rateSpinner.selectedItemPosition])
            listOf(successInput, pulangInput, duplicateInput, failedInput).forEachIndexed { i, input ->
                config.addProperty(SOUND_TEXT_KEYS[i], input.text.toString())
            }
            activity.updateSoundConfigFromJson(config)
            Toast.makeText(activity, "Pengaturan suara disimpan.", Toast.LENGTH_SHORT).show()
            sheet.dismiss()
        }

        @Suppress("UNCHECKED_CAST")
        fun onDialogConfirm(
            activity: MainActivity, editIndex: Ref.IntRef, editItem: Ref.ObjectRef<*>, titleView: TextView,
            detailView: TextView, statusView: TextView, actionButton: Button, bannerView: TextView,
            pendingItem: Ref.ObjectRef<*>, hintView: TextView, target: Ref.ObjectRef<*>, dialog: AlertDialog,
            index: Int, name: String, time: String, status: String, v: View
        ) {
            // The entry is looked up again by index, so it must still exist in localScanLogs.
            val item = activity.localScanLogs[index]
            editIndex.element = index
            (editItem as Ref.ObjectRef<Any?>).element = item
            (pendingItem as Ref.ObjectRef<Any?>).element = item
            (target.element as? View)?.setBackgroundColor(0xFF312E81.toInt())
            titleView.text = name
            detailView.text = "Jam: $time"
            statusView.text = "Status: $status"
            bannerView.visibility = View.VISIBLE
            hintView.visibility = View.GONE
            actionButton.isEnabled = true
            dialog.dismiss()
        }

        fun onSheetSubmit(
            activity: MainActivity, name: String, className: String, date: String, time: String, note: String,
            sheet: BottomSheetDialog, v: View
        ) {
            // Disabling the button blocks double submits; it is enabled again unless the server
            // answers "success".
            v.isEnabled = false
            // The correction is filed under the currently active session code, not under a code
            // stored with the entry.
            val form = FormBody.Builder().add("session_code", activity.activeSessionCode).add("name", name)
                .add("class", className).add("date", date).add("time", time).add("note", note)
                .add("device_id", activity.deviceId).build()
            activity.scope.launch(Dispatchers.IO) {
                val json = try {
                    activity.postForm("${activity.activeApiBase}/manual_attendance", form)
                } catch (e: Exception) {
                    // A thrown error becomes a message object, so the toast shows its text; a null
                    // reply shows the generic failure.
                    JsonObject().apply { addProperty("message", "Gagal kirim koreksi: ${e.message}") }
                }
                withContext(Dispatchers.Main) {
                    Toast.makeText(activity, json?.get("message")?.asString ?: "Gagal kirim koreksi.", Toast.LENGTH_SHORT).show()
                    if (json?.get("status")?.asString == "success") sheet.dismiss() else v.isEnabled = true
                }
            }
        }
    }
}
