/*
 * Compares installed and remote release versions and checks that an update download URL fits one
 * narrow pattern; both checks are stateless.
 */
package com.valmevia.dir.android

import java.net.URI

object AppUpdatePolicy {
    fun isNewer(
        currentVersionName: String,
        currentVersionCode: Int,
        remoteVersionName: String,
        remoteVersionCode: Int
    ): Boolean {
        // A positive remote version code that differs decides alone; equal or missing codes fall
        // back to comparing version names.
        if (remoteVersionCode > 0 && remoteVersionCode != currentVersionCode) {
            return remoteVersionCode > currentVersionCode
        }

        val current = currentVersionName.versionParts()
        val remote = remoteVersionName.versionParts()
        // Names compare part by part with missing parts as 0, so 1.2 equals 1.2.0 and 1.10 beats
        // 1.9.
        for (index in 0 until maxOf(current.size, remote.size)) {
            val remotePart = remote.getOrElse(index) { 0 }
            val currentPart = current.getOrElse(index) { 0 }
            if (remotePart != currentPart) return remotePart > currentPart
        }
        return false
    }

    /**
     * The update server: updates.example, or the JVM system property dir.portal.host when set (as
     * DirBrand does for the portal), for example "localhost:8443".
     */
    val host: String
        get() = System.getProperty("dir.portal.host")?.trim()?.takeIf { it.isNotEmpty() } ?: "updates.example"

    // Only plain HTTPS links to an APK under /app/ on the update host are accepted.
    fun isTrustedDownload(url: String): Boolean {
        // A malformed URL throws during URI parsing and yields false.
        return runCatching {
            val uri = URI(url)
            "https".equals(uri.scheme, ignoreCase = true) &&
                host.substringBefore(':').equals(uri.host, ignoreCase = true) &&
                uri.rawUserInfo == null &&
                uri.port == (host.substringAfter(':', "").toIntOrNull() ?: -1) &&
                uri.rawFragment == null &&
                (uri.rawPath ?: "").matches(Regex("/app/[A-Za-z0-9._-]+\\.apk"))
        }.getOrDefault(false)
    }

    /**
     * Non-numeric segments are dropped, so v1.2-beta.3 becomes [1, 3].
     */
    private fun String.versionParts(): List<Int> {
        return removePrefix("v").split('.').mapNotNull { it.toIntOrNull() }
    }
}
