/*
 * Runs an embedded NanoHTTPD server on a fixed port that answers a code-checked ping and a
 * code-checked exchange, and offers client calls that send those same requests to a peer's server.
 * start resets the code, info and failure counter before opening the socket, and stop clears the
 * server reference so status reports it as not running. An exchange request has its root object
 * pulled out and passed to hostMerge, which blocks the server thread until the WebView callback
 * returns the merged JSON or 20 seconds pass. Each public method returns a JSON string, with
 * failures reported as ok false plus an error text rather than thrown.
 */
package rw.gov.reb.primaryclass

import android.util.Base64
import fi.iki.elonen.NanoHTTPD
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.security.SecureRandom
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import rw.gov.reb.primaryclass.MainActivity.Companion.jsStr

/**
 * SyncManager — runs a tiny LAN HTTP server (NanoHTTPD) for device-to-device
 * sync, plus client helpers to reach a peer's server.
 *
 * The merge itself never happens here. The server hands the peer's data to the
 * WebView via [BridgeHost.evalJs] (base64 round-trip, window.__rebHostMerge),
 * and the merged JSON is returned as the reply.
 *
 * Public methods return JSON strings.
 */
class SyncManager(private val host: BridgeHost) {

    /**
     * Used by start, and by request whenever the caller passes zero or a negative port.
     */
    private val PORT = 8123
    private val MAX_BAD_CODES = 10
    private var server: Srv? = null
    /**
     * Written by start and read by codeOk on NanoHTTPD's request threads.
     */
    private var code: String = ""
    private var info: String = "{}"
    /**
     * Set on each exchange that passes the code check; start does not reset it, so it can hold a
     * time from an earlier session.
     */
    @Volatile private var lastPeerAt: Long = 0
    /**
     * Counts every refused check, including those past the limit; only start resets it, and a
     * correct code does not lower it.
     */
    private val badCodes = AtomicInteger()

    // ── host control (phone runs the server) ──
    fun start(codeIn: String?, infoJson: String?): String {
        // Stopping first lets a repeated start replace the running server instead of failing on a
        // port that is already bound.
        stop()
        // genCode adds 100000 to a number below 900000, so the code always has six digits; nextInt
        // returning 42 gives "100042".
        code = if (codeIn.isNullOrBlank()) genCode() else codeIn
        info = if (infoJson.isNullOrBlank()) "{}" else infoJson
        badCodes.set(0)
        return try {
            val s = Srv(PORT)
            s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
            // Assigned only after start succeeds, so a failed bind leaves server null and status
            // reports not running.
            server = s
            "{\"ok\":true,\"code\":${jsStr(code)},\"port\":$PORT,\"ips\":${lanIpsJson()}}"
        } catch (e: Exception) {
            "{\"ok\":false,\"error\":${jsStr(e.message ?: "cannot start")}}"
        }
    }

    fun stop(): String {
        try { server?.stop() } catch (_: Exception) {}
        server = null
        return "{\"ok\":true}"
    }

    fun status(): String {
        val running = server != null
        return "{\"running\":$running,\"port\":$PORT,\"code\":${if (running) jsStr(code) else "null"}," +
            "\"ips\":${lanIpsJson()},\"lastPeerAt\":$lastPeerAt}"
    }

    // ── embedded server ──
    inner class Srv(port: Int) : NanoHTTPD(port) {
        override fun serve(session: IHTTPSession): Response {
            val c = session.headers["x-sync-code"]
            val path = session.uri
            try {
                if (path == "/sync/ping" && session.method == Method.GET) {
                    if (!codeOk(c)) return json(Response.Status.UNAUTHORIZED, "{\"ok\":false,\"error\":\"bad code\"}")
                    // info is inserted without quoting, so it must already be JSON text for this
                    // reply to parse.
                    return json(Response.Status.OK, "{\"ok\":true,\"app\":\"primary-class\",\"info\":$info}")
                }
                if (path == "/sync/exchange" && session.method == Method.POST) {
                    if (!codeOk(c)) return json(Response.Status.UNAUTHORIZED, "{\"ok\":false,\"error\":\"bad code\"}")
                    val files = HashMap<String, String>()
                    // For a non-form POST, NanoHTTPD puts the body text under the postData key of
                    // this map.
                    session.parseBody(files)
                    val raw = files["postData"] ?: "{}"
                    // If the body is not an object with a root object, the whole raw body goes to
                    // the merge unchanged.
                    var peerRootJson = raw
                    try {
                        val wrap = JSONObject(raw)
                        val r = wrap.optJSONObject("root")
                        if (r != null) peerRootJson = r.toString()
                    } catch (_: Exception) {}
                    lastPeerAt = System.currentTimeMillis()
                    // The request thread waits here inside hostMerge until the WebView answers or
                    // the wait runs out.
                    return json(Response.Status.OK, hostMerge(peerRootJson))
                }
                return json(Response.Status.NOT_FOUND, "{\"ok\":false,\"error\":\"not found\"}")
            } catch (e: Exception) {
                return json(Response.Status.INTERNAL_ERROR, "{\"ok\":false,\"error\":${jsStr(e.message ?: "server error")}}")
            }
        }
    }

    // After MAX_BAD_CODES wrong codes every code is refused until the host starts a new sync,
    // so the six-digit code can't be guessed.
    private fun codeOk(c: String?): Boolean {
        if (c == code && badCodes.get() < MAX_BAD_CODES) return true
        badCodes.incrementAndGet(); return false
    }

    private fun json(status: NanoHTTPD.Response.Status, body: String): NanoHTTPD.Response =
        NanoHTTPD.newFixedLengthResponse(status, "application/json", body)

    /**
     * Hand the peer root to the WebView, let it merge, return the merged JSON.
     * Base64 keeps the snapshot safe through the JS string literal.
     */
    private fun hostMerge(peerRootJson: String): String {
        val latch = CountDownLatch(1)
        var result: String? = null
        val b64 = Base64.encodeToString(peerRootJson.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        host.evalJs("window.__rebHostMerge('$b64')") { r ->
            result = r
            latch.countDown()
        }
        // The return value of await is ignored, so on timeout result is still null and the
        // fallback error is returned.
        latch.await(20, TimeUnit.SECONDS)
        // A blank result or the text "null" is treated the same as a timeout.
        return result?.takeIf { it.isNotBlank() && it != "null" }
            ?: "{\"ok\":false,\"error\":\"merge timed out\"}"
    }

    // ── client (joining phone) helpers ──
    fun pingPeer(hostAddr: String, port: Int, syncCode: String): String =
        request("GET", hostAddr, port, "/sync/ping", syncCode, null)

    /**
     * rootJson and infoJson are spliced in without quoting; the server reads only the root field.
     */
    fun joinPeer(hostAddr: String, port: Int, syncCode: String, rootJson: String, infoJson: String): String =
        request("POST", hostAddr, port, "/sync/exchange", syncCode,
            "{\"root\":$rootJson,\"info\":$infoJson}")

    private fun request(method: String, h: String, port: Int, path: String, syncCode: String, body: String?): String {
        var conn: HttpURLConnection? = null
        return try {
            val u = URL("http://$h:${if (port > 0) port else PORT}$path")
            conn = (u.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                setRequestProperty("x-sync-code", syncCode)
                connectTimeout = 8000
                readTimeout = 20000
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            val httpCode = conn.responseCode
            // errorStream can be null, which leaves txt empty.
            val stream = if (httpCode >= 400) conn.errorStream else conn.inputStream
            val txt = stream?.bufferedReader()?.use(BufferedReader::readText) ?: ""
            // A wrong code gives status 401 with the body {"ok":false,"error":"bad code"}, so the
            // caller gets error "bad code".
            if (httpCode >= 400 || txt.isBlank()) {
                "{\"ok\":false,\"error\":${jsStr(parseErr(txt, httpCode))}}"
            } else txt
        } catch (e: Exception) {
            "{\"ok\":false,\"error\":${jsStr(e.message ?: "cannot reach host - same wifi?")}}"
        } finally { runCatching { conn?.disconnect() } }
    }

    private fun parseErr(txt: String, code: Int): String = try {
        // If the body has no error field, or is not valid JSON, the text becomes "HTTP 401" for
        // status 401.
        JSONObject(txt).optString("error", "HTTP $code")
    } catch (_: Exception) { "HTTP $code" }

    // ── helpers ──
    private fun genCode(): String = (100000 + SecureRandom().nextInt(900000)).toString()

    private fun lanIpsJson(): String {
        val sb = StringBuilder("[")
        try {
            val ifs = NetworkInterface.getNetworkInterfaces()
            for (iface in ifs) {
                if (!iface.isUp || iface.isLoopback) continue
                for (a in iface.inetAddresses) {
                    val ip = a.hostAddress
                    // The colon test drops IPv6 addresses and keeps only IPv4 ones.
                    if (ip != null && !a.isLoopbackAddress && !ip.contains(':')) {
                        // A length of 1 means only "[" has been written, so the comma is added
                        // only from the second entry on.
                        if (sb.length > 1) sb.append(",")
                        sb.append("{\"iface\":").append(jsStr(iface.displayName ?: iface.name))
                            .append(",\"address\":").append(jsStr(ip)).append("}")
                    }
                }
            }
        } catch (_: Exception) {}
        // An exception during enumeration keeps the entries gathered so far, and the array is
        // still closed.
        sb.append("]"); return sb.toString()
    }
}
