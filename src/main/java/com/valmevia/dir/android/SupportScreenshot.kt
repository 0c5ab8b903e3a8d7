/*
 * Holds one screenshot as raw bytes with its file name and MIME type.
 */
package com.valmevia.dir.android

data class SupportScreenshot(val fileName: String, val mimeType: String, val bytes: ByteArray)
