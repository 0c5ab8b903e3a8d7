/*
 * Validates scanned QR text as a pass link and extracts its token, and normalizes licence plates
 * for comparison.
 */
package com.valmevia.dir.android

import java.net.URI

object AccessPassPolicy {
    private val tokenPattern = Regex("^[A-Za-z0-9_-]{24,80}$")

    fun tokenFromQr(value: String): String? {
        // Trims the text, and any parse failure yields null instead of throwing.
        val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return null
        if (!uri.scheme.equals("dir", true) ||
            !uri.host.equals("pass", true) ||
            uri.userInfo != null ||
            uri.port != -1 ||
            uri.rawQuery != null ||
            uri.rawFragment != null
        ) return null
        val segments = uri.path.split('/').filter { it.isNotBlank() }
        return segments.singleOrNull()?.takeIf { it.matches(tokenPattern) }
    }

    /**
     * Example: "lj ab-123" becomes "LJAB123".
     */
    fun normalizedPlate(value: String): String =
        value.uppercase().filter { it.isLetterOrDigit() }
}
