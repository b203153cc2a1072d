/*
 * Exposes asset-backed content, document viewing, app info, device sync, text-to-speech and async
 * operations to a web page through methods marked @JavascriptInterface. Content reads go through
 * readAsset, which turns any failure into null, and the loaders swap that null for an empty JSON
 * value so a missing file does not raise. Work that touches the UI, such as starting a viewer or
 * driving the speech engine, is posted through host.runOnUi. In async, the sync calls run on new
 * threads and answer through host.resolveJs with the caller's id. The speech engine is created on
 * first use and kept until shutdownTts.
 */
package rw.gov.reb.primaryclass

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * JS↔native routes the web app uses.
 */
class RebBridge(
    private val ctx: Context,
    private val host: BridgeHost,
    private val sync: SyncManager
) {
    private val assets get() = ctx.assets

    /**
     * Only P1 to P6 pass, so a value like "P7" or "../x" is replaced by P6, and the path stays
     * inside content/classes.
     */
    private fun base(cls: String) = "content/classes/" + if (cls.matches(Regex("^P[1-6]$"))) cls else "P6"

    /**
     * Any failure, including a missing asset, yields null, which callers treat as absent and
     * answer with a fallback.
     */
    private fun readAsset(path: String): String? =
        try { assets.open(path).bufferedReader().use { it.readText() } } catch (e: Exception) { null }

    @JavascriptInterface
    fun listClasses(): String {
        val out = JSONArray()
        for (i in 1..6) {
            val c = "P$i"
            // A class is listed only when its catalog.json opens.
            if (readAsset("content/classes/$c/books/catalog.json") != null) out.put(c)
        }
        // P6 is returned when no catalog exists, matching the default that base() uses.
        if (out.length() == 0) out.put("P6")
        return out.toString()
    }

    @JavascriptInterface
    fun loadCatalog(cls: String) =
        readAsset(base(cls) + "/books/catalog.json") ?: "{\"books\":[]}"

    @JavascriptInterface
    fun loadExams(cls: String): String {
        val dir = base(cls) + "/exams"
        // If listing the folder fails, the result is "[]".
        val files = try { assets.list(dir) ?: emptyArray() } catch (e: Exception) { emptyArray() }
        val out = JSONArray()
        for (f in files) {
            if (!f.endsWith(".json")) continue
            val txt = readAsset("$dir/$f") ?: continue
            try {
                val v = JSONTokener(txt).nextValue()
                // A file may hold an array of exams, an object with an "exams" array, or a single
                // exam object, and all three are merged into one array; files that fail to parse
                // are skipped.
                if (v is JSONArray) for (i in 0 until v.length()) out.put(v.get(i))
                else if (v is JSONObject) {
                    if (v.has("exams")) {
                        val a = v.getJSONArray("exams")
                        for (i in 0 until a.length()) out.put(a.get(i))
                    } else out.put(v)
                }
            } catch (e: Exception) { /* skip bad file */ }
        }
        return out.toString()
    }

    @JavascriptInterface
    fun loadDocs(): String {
        val m = readAsset("content/teacher-docs/manifest.json") ?: return "[]"
        // A missing manifest, bad JSON or a missing "docs" key each give "[]".
        return try { JSONObject(m).optJSONArray("docs")?.toString() ?: "[]" } catch (e: Exception) { "[]" }
    }

    @JavascriptInterface
    fun loadSchemeIndex() =
        readAsset("content/teacher-docs/schemes/index.json") ?: "{\"schemes\":[]}"

    @JavascriptInterface
    fun loadScheme(cls: String, subject: String) =
        readAsset("content/teacher-docs/schemes/$cls-$subject.json") ?: "null"

    @JavascriptInterface
    fun openDoc(rel: String): Boolean {
        // Backslashes become slashes, so docs\a.pdf opens content/docs/a.pdf.
        val r = rel.replace('\\', '/')
        val data = try { assets.open("content/$r").use { it.readBytes() } } catch (e: Exception) { return false }
        val name = r.substringAfterLast('/')
        val tmp = try {
            val d = File(ctx.cacheDir, "docs").apply { mkdirs() }
            // The asset is copied to cacheDir/docs so FileProvider can serve it as a file, and a
            // later document with the same name overwrites it.
            File(d, name).apply { FileOutputStream(this).use { it.write(data) } }
        } catch (e: Exception) { return false }
        return try {
            // The authority is the package name plus ".fileprovider", and it must match the
            // provider declared for the app.
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", tmp)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeFor(name))
                // The read grant lets the outside viewer open the URI, and NEW_TASK allows
                // starting it when ctx is not an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            host.runOnUi { try { ctx.startActivity(intent) } catch (e: Exception) { /* no viewer app */ } }
            // True only means the intent was posted; a missing viewer app is swallowed on the UI
            // thread.
            true
        } catch (e: Exception) { false }
    }

    private fun mimeFor(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "pdf" -> "application/pdf"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        else -> "*/*"
    }

    @JavascriptInterface
    fun appVersion(): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "unknown"
    } catch (e: Exception) { "unknown" }

    @JavascriptInterface
    fun logError(msg: String?): Boolean { Log.w("REBPrimaryClass", msg ?: ""); return true }

    @JavascriptInterface
    fun setFullScreen(on: Boolean): Boolean { host.setFullScreen(on); return true }

    // ── Device sync ──
    @JavascriptInterface
    fun syncStart(code: String?, infoJson: String?): String = sync.start(code, infoJson)

    @JavascriptInterface
    fun syncStop() = sync.stop()

    @JavascriptInterface
    fun syncStatus() = sync.status()

    @JavascriptInterface
    fun syncMerged(payloadJson: String?) { /* intentionally a no-op */ }

    // ── Text-to-speech ──
    private var tts: TextToSpeech? = null
    /**
     * This is set only by the init callback, and it is true only after a successful start.
     */
    private var ttsReady = false

    private fun ensureTts(onReady: () -> Unit) {
        // While the engine is still starting, or if it failed, later calls do not run onReady, so
        // those requests are not spoken.
        if (tts != null) { if (ttsReady) onReady(); return }
        tts = TextToSpeech(ctx) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (!ttsReady) return@TextToSpeech
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) {
                    // Both finish and error call __ttsEnded, so the page hears the end of speech
                    // either way.
                    host.evalJs("window.__ttsEnded && window.__ttsEnded()", null)
                }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    host.evalJs("window.__ttsEnded && window.__ttsEnded()", null)
                }
                override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
                    // Forwards the range being spoken so the page can highlight it.
                    host.evalJs("window.__ttsBoundary && window.__ttsBoundary($start,$end)", null)
                }
            })
            // The first request runs only after the listener is attached, so its progress events
            // reach the page.
            onReady()
        }
    }

    @JavascriptInterface
    fun ttsSpeak(text: String, lang: String, rate: Float, gender: String): Boolean {
        ensureTts {
            host.runOnUi {
                // Only a "fr" prefix picks French, and everything else is US English; if French is
                // unavailable, US English is set instead.
                val loc = if (lang.startsWith("fr")) Locale.FRENCH else Locale.US
                val r = tts?.setLanguage(loc)
                if (r !in listOf(TextToSpeech.LANG_AVAILABLE, TextToSpeech.LANG_COUNTRY_AVAILABLE, TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)) {
                    tts?.setLanguage(Locale.US)
                }
                // Best-effort male/female voice pick from installed voices.
                tts?.voice = pickVoiceForGender(gender, tts?.voice)
                // A rate of zero or below becomes 1.0, normal speed.
                tts?.setSpeechRate(if (rate > 0f) rate else 1.0f)
                // Stop plus QUEUE_FLUSH make the new text replace any speech in progress; every
                // utterance reuses the same id.
                tts?.stop()
                tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "reb_tts_1")
            }
        }
        return true
    }

    private fun pickVoiceForGender(gender: String, current: Voice?): Voice? {
        val engine = tts ?: return current
        val voices = try { engine.voices } catch (e: Exception) { null } ?: return current
        // Voices are matched on the language code of the current voice, then the engine language,
        // then English.
        val loc = (current?.locale ?: engine.language ?: Locale.US).language
        val inLang = voices.filter { it.locale?.language == loc }.ifEmpty { voices.toList() }
        // The lookbehind keeps "female" from matching the male pattern, and the suffix
        // alternatives also match names ending in -c or -d for male and -a or -b for female.
        val want = if (gender == "male") Regex("(?<!fe)male|#male|-c$|-d$", RegexOption.IGNORE_CASE)
                   else Regex("female|#female|-a$|-b$", RegexOption.IGNORE_CASE)
        // The order is the first matching voice, then the current voice, then any voice in that
        // language.
        return inLang.firstOrNull { want.containsMatchIn(it.name) } ?: current ?: inLang.firstOrNull()
    }

    @JavascriptInterface
    fun ttsStop(): Boolean { host.runOnUi { tts?.stop() }; return true }

    /**
     * Not callable from the page; the host calls this to release the engine.
     */
    fun shutdownTts() { tts?.shutdown() }

    // ── Async ops resolved back through host.resolveJs ──
    @JavascriptInterface
    fun async(method: String, id: String, argJson: String?) {
        // pickBackupFolder is resolved later by the host, writeBackup runs on the calling thread,
        // and the two sync calls run on new threads so this call returns at once.
        when (method) {
            "pickBackupFolder" -> { host.startFolderPick(id); return }
            "writeBackup" -> {
                try {
                    val a = JSONObject(argJson ?: "{}")
                    val res = host.writeBackup(a.optString("dir"), a.optString("filename", "school-backup.json"), a.optString("contents"))
                    host.resolveJs(id, true, res)
                } catch (e: Exception) {
                    // Errors still resolve with true but carry ok:false JSON, so the page handles
                    // them as a normal result.
                    host.resolveJs(id, true, "{\"ok\":false,\"error\":" + MainActivity.jsStr(e.message ?: "error") + "}")
                }
                return
            }
            "syncPing" -> { Thread {
                try {
                    val o = JSONObject(argJson ?: "{}")
                    // The port defaults to 8123 when missing.
                    host.resolveJs(id, true, sync.pingPeer(o.optString("host"), o.optInt("port", 8123), o.optString("code")))
                } catch (e: Exception) { host.resolveJs(id, true, "{\"ok\":false,\"error\":" + MainActivity.jsStr(e.message ?: "error") + "}") }
            }.start(); return }
            "syncJoin" -> { Thread {
                try {
                    val o = JSONObject(argJson ?: "{}")
                    // A missing root or info object is sent as "{}".
                    val localRoot = o.optJSONObject("root")?.toString() ?: "{}"
                    val info = o.optJSONObject("info")?.toString() ?: "{}"
                    host.resolveJs(id, true, sync.joinPeer(o.optString("host"), o.optInt("port", 8123), o.optString("code"), localRoot, info))
                } catch (e: Exception) { host.resolveJs(id, true, "{\"ok\":false,\"error\":" + MainActivity.jsStr(e.message ?: "error") + "}") }
            }.start(); return }
        }
        // Only an unknown method name rejects, with false and a message.
        host.resolveJs(id, false, "unknown method: $method")
    }
}
