/*
 * Robolectric tests that play the web page against a real MainActivity, calling the REB bridge
 * object directly as the page's script would. Synchronous bridge methods are checked by their
 * return values. Asynchronous ones (bridge.async) answer by sending a script to the WebView, which
 * scriptAfter waits for by running the main looper. Sync tests also talk to the host over loopback
 * HTTP with a code header. Backup tests register a small documents provider, so that the folder
 * pick and the file write land in filesDir.
 */
package rw.gov.reb.primaryclass

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Base64
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** Each job of the app, with the test playing the page in MainActivity's WebView. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through onCreate and resume, so the WebView and bridge exist when
     * the later fields are set. JUnit builds a new instance, and so a new activity, for each test.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The WebView is the only child of the content frame because onCreate passes it to
     * setContentView.
     */
    private val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val bridge = shadowOf(web).getJavascriptInterface("REB") as RebBridge

    /**
     * Destroying runs onDestroy, which shuts down speech and stops the sync manager before the
     * next test.
     */
    @After fun close() { controller.destroy() }

    private fun asset(path: String) = activity.assets.open(path).use { String(it.readBytes()) }

    /** Runs [action], then the main looper until the bridge sends the page a new script, and returns it. */
    private fun scriptAfter(action: () -> Unit): String {
        // The callback object is compared by identity, not the script text. evalJs wraps every
        // call in a new lambda, so even a script identical to the last one is noticed.
        val before = shadowOf(web).lastEvaluatedJavascriptCallback
        action()
        // Bridge work can finish on other threads and then post to the UI. So the looper is
        // drained up to 400 times, 25 ms apart, which gives roughly 10 s before failing.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(web).lastEvaluatedJavascriptCallback !== before) return shadowOf(web).lastEvaluatedJavascript
            Thread.sleep(25)
        }
        throw AssertionError("no script reached the page")
    }

    private fun http(method: String, path: String, code: String, body: String? = null): Pair<Int, String> {
        val c = URL("http://127.0.0.1:8123$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("x-sync-code", code)
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        // HttpURLConnection throws when an error status is read through inputStream, so codes 400
        // and up are read from errorStream.
        val s = if (c.responseCode >= 400) c.errorStream else c.inputStream
        return c.responseCode to s.bufferedReader().readText()
    }

    @Test fun startsWithThePageAndTheBridge() {
        assertEquals("file:///android_asset/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(asset("index.html").contains("window.__rebHostMerge = function"))
        assertTrue(web.settings.javaScriptEnabled)
    }

    /**
     * Only P2 and P6 have a catalog among the test assets.
     */
    @Test fun listsTheClassesThatHaveACatalog() = assertEquals("[\"P2\",\"P6\"]", bridge.listClasses())

    @Test fun catalogReadsTheClassOrP6() {
        assertEquals(asset("content/classes/P2/books/catalog.json"), bridge.loadCatalog("P2"))
        // "../P2" is expected to give P6's catalog rather than P2's. A class with no catalog, such
        // as P3, gets an empty book list.
        assertEquals(asset("content/classes/P6/books/catalog.json"), bridge.loadCatalog("../P2"))
        assertEquals("{\"books\":[]}", bridge.loadCatalog("P3"))
    }

    @Test fun examsJoinEveryShapeAndSkipBadFiles() {
        val exams = JSONArray(bridge.loadExams("P2"))
        // The four exam ids must come back in this order. A class with no exams gives an empty
        // array.
        assertEquals(listOf("e1", "e2", "e3", "e4"), (0 until exams.length()).map { exams.getJSONObject(it).getString("id") })
        assertEquals("[]", bridge.loadExams("P4"))
    }

    @Test fun teacherDocsAndSchemes() {
        assertEquals("Guide", JSONArray(bridge.loadDocs()).getJSONObject(0).getString("title"))
        assertEquals(asset("content/teacher-docs/schemes/index.json"), bridge.loadSchemeIndex())
        assertEquals(asset("content/teacher-docs/schemes/P2-maths.json"), bridge.loadScheme("P2", "maths"))
        // A missing scheme comes back as the text "null", not as a Kotlin null.
        assertEquals("null", bridge.loadScheme("P3", "maths"))
    }

    @Test fun opensADocumentInAViewer() {
        // openDoc returns at once. The viewer intent is only started after the looper runs the
        // posted work.
        assertTrue(bridge.openDoc("teacher-docs/guide.pdf"))
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("content", intent.data!!.scheme)
        // Reading the content URI back through the resolver must give exactly the asset's bytes.
        val bytes = activity.contentResolver.openInputStream(intent.data!!)!!.use { String(it.readBytes()) }
        assertEquals(asset("content/teacher-docs/guide.pdf"), bytes)
        assertFalse(bridge.openDoc("teacher-docs/missing.pdf"))
    }

    @Test fun versionAndErrorLog() {
        assertEquals("1.0", bridge.appVersion())
        bridge.logError("page broke")
        assertEquals("page broke", ShadowLog.getLogsForTag("REBPrimaryClass").last().msg)
    }

    @Test fun fullScreenHidesAndShowsTheBars() {
        val bars = WindowInsets.Type.systemBars()
        bridge.setFullScreen(true)
        shadowOf(Looper.getMainLooper()).idle()
        // Hidden bars show as zero bits of systemBars in requestedVisibleTypes. After showing them
        // again, every bar bit is set.
        assertEquals(0, activity.window.insetsController!!.requestedVisibleTypes and bars)
        bridge.setFullScreen(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(bars, activity.window.insetsController!!.requestedVisibleTypes and bars)
    }

    @Test fun hostsASync() {
        // The host returns the code it was started with, and the info object is echoed inside each
        // ping reply.
        val started = JSONObject(bridge.syncStart("246810", "{\"school\":\"GS Kigali\"}"))
        assertEquals("246810", started.getString("code"))
        assertTrue(JSONObject(bridge.syncStatus()).getBoolean("running"))
        assertEquals(200 to "{\"ok\":true,\"app\":\"primary-class\",\"info\":{\"school\":\"GS Kigali\"}}", http("GET", "/sync/ping", "246810"))
        // Together with the nine below, this makes ten wrong codes. After that even the right code
        // gets 401, until syncStart is called again.
        assertEquals(401, http("GET", "/sync/ping", "111111").first)
        repeat(9) { http("GET", "/sync/ping", "111111") }
        assertEquals(401, http("GET", "/sync/ping", "246810").first)
        bridge.syncStart("246810", null)
        assertEquals(200, http("GET", "/sync/ping", "246810").first)
        // POST /sync/exchange also rejects a wrong code before the body is read.
        assertEquals(401, http("POST", "/sync/exchange", "111111", "{}").first)
        bridge.syncStop()
        assertFalse(JSONObject(bridge.syncStatus()).getBoolean("running"))
    }

    @Test fun joinsASyncAndGetsTheMergedData() {
        bridge.syncStart("246810", null)
        // The peer JSON is left unclosed so that each call can append a root or just a closing
        // brace.
        val peer = "{\"host\":\"127.0.0.1\",\"port\":8123,\"code\":\"246810\""
        assertTrue(scriptAfter { bridge.async("syncPing", "p1", "$peer}") }.contains("window.__rebResolve(\"p1\",true,\"{\\\"ok\\\":true,\\\"app\\\":\\\"primary-class\\\""))
        // Plays the page's __rebHostMerge: the peer's root arrives intact and the merge is returned to the host.
        val merge = scriptAfter { bridge.async("syncJoin", "j1", "$peer,\"root\":{\"name\":\"Élise Uwase\"}}") }
        // The host asks the page to merge by calling __rebHostMerge with the peer's root as Base64
        // in single quotes. Decoding it as UTF-8 checks that É survives.
        val b64 = Regex("window.__rebHostMerge\\('(.*)'\\)").find(merge)!!.groupValues[1]
        assertEquals("{\"name\":\"Élise Uwase\"}", String(Base64.decode(b64, 0), Charsets.UTF_8))
        // Firing the callback stands in for the page's merge result. The bridge must then resolve
        // j1 with that text.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("{\"name\":\"Élise Uwase\",\"merged\":true}")
        assertEquals("window.__rebResolve && window.__rebResolve(\"j1\",true,\"{\\\"name\\\":\\\"Élise Uwase\\\",\\\"merged\\\":true}\")", scriptAfter {})
        // A peer with a wrong code resolves with the flag true and a "bad code" error in the
        // payload.
        assertTrue(scriptAfter { bridge.async("syncJoin", "j2", "{\"host\":\"127.0.0.1\",\"code\":\"000000\"}") }.contains("(\"j2\",true,\"{\\\"ok\\\":false,\\\"error\\\":\\\"bad code\\\"}\")"))
    }

    @Test fun readsAloudWithTheAskedVoice() {
        // Both names contain "male", so the two speak calls only pass if the choice can tell
        // female_1 from male_1.
        val female = Voice("fr-fr-x-vlf#female_1-local", Locale.FRANCE, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet())
        val male = Voice("fr-fr-x-frd#male_1-local", Locale.FRANCE, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet())
        ShadowTextToSpeech.addVoice(female)
        ShadowTextToSpeech.addVoice(male)
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        bridge.ttsSpeak("Bonjour", "fr", 0.8f, "male")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine never finishes initialising by itself, so onInit is fired here. The
        // first text is spoken only after that.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Bonjour", tts.lastSpokenText)
        assertEquals(Locale.FRENCH, tts.currentLanguage)
        assertEquals(male, tts.currentVoice)
        // setSpeechRate stores the rate times 100 as an int under "rate" in the engine's params,
        // so 0.8 shows as 80.
        assertEquals(80, ReflectionHelpers.getField<Bundle>(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams").getInt("rate"))
        // The second call uses the already initialised engine, so no onInit is needed.
        bridge.ttsSpeak("Au revoir", "fr", 0.8f, "female")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(female, tts.currentVoice)
        bridge.ttsStop()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tts.isStopped)
        // Finishing the utterance "reb_tts_1" must make the bridge tell the page __ttsEnded.
        assertEquals("window.__ttsEnded && window.__ttsEnded()", scriptAfter { tts.utteranceProgressListener.onDone("reb_tts_1") })
    }

    @Test fun backsUpIntoThePickedFolder() {
        // The provider is registered under test.documents so that the tree URI below resolves to
        // it.
        Robolectric.setupContentProvider(Documents::class.java, "test.documents")
        bridge.async("pickBackupFolder", "b1", null)
        shadowOf(Looper.getMainLooper()).idle()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        val tree = DocumentsContract.buildTreeDocumentUri("test.documents", "backups")
        val picked = scriptAfter { shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree)) }
        // Wrapping the text between "__rebResolve(" and the final ")" in brackets parses the three
        // arguments as a JSON array. Index 2 is the payload string.
        val dir = JSONObject(JSONArray("[" + picked.substringAfter("__rebResolve(").dropLast(1) + "]").getString(2)).getString("dir")
        assertEquals(tree.toString(), dir)
        val backup = JSONObject().put("dir", dir).put("filename", "class.json").put("contents", "{\"pupils\":3}").toString()
        assertTrue(scriptAfter { bridge.async("writeBackup", "w1", backup) }.contains("(\"w1\",true,\"{\\\"ok\\\":true"))
        // createDocument names the file class.json through Documents.call, and Documents.openFile
        // writes it under filesDir.
        assertEquals("{\"pupils\":3}", File(activity.filesDir, "class.json").readText())
        // restore is expected to resolve with the flag false.
        assertTrue(scriptAfter { bridge.async("restore", "r1", null) }.contains("(\"r1\",false,"))
    }

    /** The system's documents provider, as far as DocumentsContract.createDocument and a write use it. */
    class Documents : ContentProvider() {
        /**
         * The method is ignored. Every call answers with a document URI whose id is the display
         * name given in the extras.
         */
        override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
            putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUri("test.documents", extras!!.getString("_display_name")))
        }
        /**
         * The mode is parsed, not fixed, so the backup can open the file for writing.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.filesDir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
