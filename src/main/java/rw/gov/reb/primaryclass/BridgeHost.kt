package rw.gov.reb.primaryclass

/**
 * What RebBridge and SyncManager need from the screen that hosts the WebView.
 */
interface BridgeHost {
    fun evalJs(js: String, cb: ((String?) -> Unit)?)
    fun runOnUi(block: () -> Unit)
    fun setFullScreen(on: Boolean)
    fun startFolderPick(id: String)
    fun writeBackup(dir: String, filename: String, contents: String): String
    fun resolveJs(id: String, ok: Boolean, payload: String)
}
