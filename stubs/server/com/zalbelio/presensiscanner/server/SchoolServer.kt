// Stand-in for the school's attendance server (the real one can't be had here): a small in-memory
// server that does the eight API calls for real; tests start it in-process, the README starts it
// with a port on its command line.
package com.zalbelio.presensiscanner.server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.sqrt

private const val THRESHOLD = 0.8
private val HHMM = DateTimeFormatter.ofPattern("HH:mm")

class SchoolServer(port: Int = 0) {
    private class Student(val id: Int, val nis: String, val name: String, val gender: String, val classId: Int) {
        var hasFace = false
        var face: DoubleArray? = null
    }

    private class Session(val code: String, val title: String, val mode: String, val start: LocalDateTime, val end: LocalDateTime)

    private val gson = Gson()
    private val pool = Executors.newFixedThreadPool(4)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val classes = linkedMapOf(1 to "X IPA 1", 2 to "XI IPS 2")
    private val students = listOf(
        Student(1, "1001", "Andi Saputra", "L", 1),
        Student(2, "1002", "Siti Aminah", "P", 1),
        Student(3, "2001", "Budi Santoso", "L", 2),
        Student(4, "2002", "Dewi Lestari", "P", 2)
    )
    private val sessions: List<Session>
    private val attendance = HashMap<String, MutableSet<Int>>()
    private val sound = linkedMapOf(
        "mode" to "tts",
        "speech_rate" to "1.0",
        "success_text" to "Selamat datang {name} dari kelas {class}",
        "pulang_text" to "Hati-hati di jalan {name}",
        "duplicate_text" to "{name} sudah absen",
        "failed_text" to "Kartu tidak dikenali"
    )

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api"
    val corrections: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())

    init {
        val now = LocalDateTime.now()
        sessions = listOf(
            Session("MASUK-PAGI", "Presensi Masuk Pagi", "masuk", now.plusHours(1), now.plusHours(3)),
            Session("MASUK-SIANG", "Presensi Masuk Siang", "masuk", now.minusHours(1), now.plusHours(2)),
            Session("PULANG", "Presensi Pulang", "pulang", now.minusMinutes(30), now.plusHours(2))
        )
        server.executor = pool
        server.createContext("/api/") { handle(it) }
    }

    fun start(): SchoolServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            route(ex.requestURI.path.removePrefix("/api/").trim('/'), parse(ex.requestURI.rawQuery) + parse(body))
        } catch (e: Exception) {
            err("Kesalahan server: ${e.message}")
        }
        val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parse(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun ok(vararg pairs: Pair<String, Any?>) = mapOf("status" to "success", *pairs)

    private fun err(message: String) = mapOf("status" to "error", "message" to message)

    @Synchronized
    private fun route(call: String, p: Map<String, String>): Map<String, Any?> {
        val session = sessions.find { it.code == p["session_code"]?.trim() }
        val noSession = err("Sesi tidak ditemukan")
        return when (call) {
            "active_sessions" -> ok(
                "school" to mapOf("nama_sekolah" to "SMA Negeri 1 Contoh"),
                "sound_config" to sound,
                "sessions" to sessions.map {
                    mapOf("session_code" to it.code, "title" to it.title, "mode" to it.mode,
                        "start_time" to it.start.format(HHMM), "end_time" to it.end.format(HHMM))
                }
            )
            "connect" -> if (session == null) noSession
                else ok("session" to mapOf("session_code" to session.code, "title" to session.title, "mode" to session.mode))
            "scan" -> if (session == null) noSession
                else students.find { it.nis == p["barcode"]?.trim() }?.let { record(session, it) } ?: err("Kartu tidak terdaftar")
            "recognize_face" -> {
                if (session == null) return noSession
                val sig = signature(p["image_base64"]) ?: return err("Gambar tidak valid")
                val best = students.mapNotNull { st -> st.face?.let { st to similarity(sig, it) } }.maxByOrNull { it.second }
                if (best == null || best.second < THRESHOLD) err("Wajah tidak dikenali")
                else record(session, best.first) + ("face_similarity" to best.second)
            }
            "classes" -> ok("classes" to classes.map { (id, name) -> mapOf("id" to id, "name" to name) })
            "students" -> {
                val c = p["class_id"]?.trim()
                ok("students" to students.filter { c.isNullOrEmpty() || c == "all" || it.classId.toString() == c }.map {
                    mapOf("id" to it.id, "nis" to it.nis, "name" to it.name, "gender" to it.gender,
                        "class_name" to classes[it.classId], "has_face" to it.hasFace)
                })
            }
            "enroll_face" -> {
                val st = students.find { it.id == p["student_id"]?.trim()?.toIntOrNull() } ?: return err("Siswa tidak ditemukan")
                val sigs = (1..3).map { signature(p["image_$it"]) ?: return err("Foto wajah tidak lengkap") }
                st.face = DoubleArray(64) { i -> sigs.sumOf { it[i] } / sigs.size }
                st.hasFace = true
                ok("message" to "Wajah ${st.name} tersimpan")
            }
            "manual_attendance" -> if (session == null) noSession else {
                corrections += listOf("session_code", "name", "class", "date", "time", "note", "device_id").associateWith { p[it].orEmpty() }
                ok("message" to "Koreksi untuk ${p["name"].orEmpty()} disimpan")
            }
            else -> err("Tidak ditemukan")
        }
    }

    private fun record(s: Session, st: Student): Map<String, Any?> {
        val cls = classes[st.classId]
        val done = attendance.getOrPut(s.code) { HashSet() }
        if (st.id in done) return mapOf("status" to "duplicate", "name" to st.name, "class" to cls, "message" to "Sudah absen")
        val now = LocalDateTime.now()
        val status = if (s.mode == "masuk" && now.isAfter(s.start)) "late" else "success"
        done += st.id
        val message = when {
            status == "late" -> "Terlambat, tercatat ${now.format(HHMM)}"
            s.mode == "pulang" -> "Presensi pulang tercatat"
            else -> "Presensi berhasil"
        }
        return mapOf("status" to status, "name" to st.name, "class" to cls, "message" to message)
    }

    private fun signature(b64: String?): DoubleArray? {
        if (b64.isNullOrBlank()) return null
        val img = try {
            ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(b64)))
        } catch (e: Exception) {
            null
        } ?: return null
        val sum = DoubleArray(64)
        val n = IntArray(64)
        for (y in 0 until img.height) for (x in 0 until img.width) {
            val rgb = img.getRGB(x, y)
            val c = y * 8 / img.height * 8 + x * 8 / img.width
            sum[c] += 0.299 * (rgb shr 16 and 255) + 0.587 * (rgb shr 8 and 255) + 0.114 * (rgb and 255)
            n[c]++
        }
        return DoubleArray(64) { if (n[it] > 0) sum[it] / n[it] else 0.0 }
    }

    private fun similarity(a: DoubleArray, b: DoubleArray): Double {
        val x = a.average().let { m -> a.map { it - m } }
        val y = b.average().let { m -> b.map { it - m } }
        val xx = x.sumOf { it * it }
        val yy = y.sumOf { it * it }
        return if (xx < 1e-9 || yy < 1e-9) 0.0 else x.indices.sumOf { x[it] * y[it] } / sqrt(xx * yy)
    }
}

fun main(args: Array<String>) {
    val server = SchoolServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("School server stand-in: " + server.baseUrl)
}
