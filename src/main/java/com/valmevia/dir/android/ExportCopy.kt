/*
 * Copies the export document's file into the given content URI, closing both streams, and returns
 * the number of bytes copied; a null output stream raises IllegalStateException.
 */
package com.valmevia.dir.android

import android.content.Context
import android.net.Uri

internal suspend fun exportDocumentCopy(
    context: Context,
    uri: Uri,
    document: ExportDocument
): Long {
    val copied = context.contentResolver.openOutputStream(uri)?.use { output ->
        document.file.inputStream().use { input ->
            input.copyTo(output)
        }
    } ?: error("Ciljne datoteke ni mogoče odpreti.")
    return copied
}
