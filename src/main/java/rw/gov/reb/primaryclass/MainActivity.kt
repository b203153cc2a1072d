/*
 * Hosts one JavaScript-enabled WebView that loads the bundled index.html and carries a RebBridge
 * named REB, and is the BridgeHost that the bridge and SyncManager call back into. Answers reach
 * the page as calls to window.__rebResolve with a call id, a flag and a JSON text payload. A
 * folder pick spans two callbacks, so its id waits in pickId until onActivityResult.
 */
package rw.gov.reb.primaryclass

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.WindowInsets
import android.webkit.WebView
import org.json.JSONObject

/**
 * The launcher: one WebView showing the app's page from assets, with [RebBridge] on it as `REB`.
 */
class MainActivity : Activity(), BridgeHost {
    private lateinit var web: WebView
    private lateinit var sync: SyncManager
    private lateinit var bridge: RebBridge
    private var pickId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        sync = SyncManager(this)
        bridge = RebBridge(this, this, sync)
        // The interface is added before loadUrl so that REB already exists when the page first
        // runs.
        web.addJavascriptInterface(bridge, "REB")
        setContentView(web)
        web.loadUrl("file:///android_asset/index.html")
    }

    override fun onDestroy() {
        bridge.shutdownTts()
        sync.stop()
        super.onDestroy()
    }

    // ── BridgeHost: the bridge calls these off the UI thread ──
    override fun evalJs(js: String, cb: ((String?) -> Unit)?) =
        runOnUi { web.evaluateJavascript(js) { cb?.invoke(it) } }

    override fun runOnUi(block: () -> Unit) = runOnUiThread(block)

    override fun setFullScreen(on: Boolean) = runOnUi {
        val bars = WindowInsets.Type.systemBars()
        window.insetsController?.let { if (on) it.hide(bars) else it.show(bars) }
    }

    /**
     * Both strings go through jsStr, so quotes or line breaks in a payload stay inside the
     * literals, and the && guard does nothing if the page has no __rebResolve.
     */
    override fun resolveJs(id: String, ok: Boolean, payload: String) =
        evalJs("window.__rebResolve && window.__rebResolve(${jsStr(id)},$ok,${jsStr(payload)})", null)

    override fun startFolderPick(id: String) = runOnUi {
        pickId = id
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for another request code, or with no pick pending, are ignored. Clearing pickId
        // drops a repeated result.
        val id = pickId?.takeIf { requestCode == PICK_FOLDER } ?: return
        pickId = null
        val tree = data?.data
        // A cancelled pick still resolves with the flag true and reports ok false inside the
        // payload.
        if (resultCode != RESULT_OK || tree == null) return resolveJs(id, true, "{\"ok\":false,\"error\":\"no folder picked\"}")
        // The persistable grant lets writeBackup reuse this tree URI in later sessions.
        contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        resolveJs(id, true, "{\"ok\":true,\"dir\":${jsStr(tree.toString())}}")
    }

    override fun writeBackup(dir: String, filename: String, contents: String): String {
        val tree = Uri.parse(dir)
        // A tree URI names the picked folder, not a document, so the folder's document URI is
        // built from its id before a file is created in it.
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val doc = DocumentsContract.createDocument(contentResolver, parent, "application/json", filename)
            ?: return "{\"ok\":false,\"error\":\"cannot create file\"}"
        // If no stream is returned, this throws instead of returning an error JSON.
        contentResolver.openOutputStream(doc)!!.use { it.write(contents.toByteArray(Charsets.UTF_8)) }
        return "{\"ok\":true,\"uri\":${jsStr(doc.toString())}}"
    }

    companion object {
        private const val PICK_FOLDER = 1

        /** [s] as a quoted JSON / JavaScript string literal. */
        fun jsStr(s: String): String = JSONObject.quote(s)
    }
}
