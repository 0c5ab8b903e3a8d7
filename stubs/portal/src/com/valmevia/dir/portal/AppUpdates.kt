/*
 * Stand-in for the app's update server (for running and testing the app here), served by the
 * portal stand-in on the same host: GET /app/update.json, the manifest of the release it holds (the
 * app's own version unless a test publishes another), and GET /app/<file>.apk, its package. The manifest's download URL names the host the request came
 * to, and its SHA-256 is computed from the package, unless a test publishes another.
 */
package com.valmevia.dir.portal

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import org.json.JSONObject

/** A published release: its version, package bytes and the SHA-256 the manifest announces. */
class AppRelease(
    val versionName: String,
    val versionCode: Int,
    val apk: ByteArray,
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) },
) {
    val fileName: String get() = "dir-$versionName.apk"
}

/** Answers GET /app/…: 404 for a package the stand-in does not hold. */
fun appUpdates(exchange: HttpExchange, state: PortalState) {
    val release = synchronized(state) { state.appRelease }
    val name = exchange.requestURI.path.removePrefix("/app/")
    val host = exchange.requestHeaders.getFirst("Host") ?: "localhost"
    val (status, type, bytes) = when {
        exchange.requestMethod != "GET" -> Triple(405, "text/plain", "Dovoljen je le GET.".toByteArray())
        release != null && name == "update.json" -> Triple(200, "application/json", JSONObject()
            .put("versionName", release.versionName).put("versionCode", release.versionCode)
            .put("downloadUrl", "https://$host/app/${release.fileName}").put("releasePageUrl", "https://$host/app/")
            .put("sha256", release.sha256).toString().toByteArray())
        release != null && release.apk.isNotEmpty() && name == release.fileName -> Triple(200, "application/vnd.android.package-archive", release.apk)
        else -> Triple(404, "text/plain", "Ni objavljeno.".toByteArray())
    }
    exchange.responseHeaders.add("Content-Type", type)
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}
