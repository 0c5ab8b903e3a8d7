/*
 * Pairs a produced export file with its MIME type and a display label.
 */
package com.valmevia.dir.android

import java.io.File

data class ExportDocument(
    val file: File,
    val mimeType: String,
    val label: String
)
