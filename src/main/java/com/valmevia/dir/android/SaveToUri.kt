/*
 * Copies a local file into a content URI and returns the number of bytes written.
 */
package com.valmevia.dir.android

import android.content.Context
import android.net.Uri
import java.io.File

private suspend fun copyFileToUri(context: Context, uri: Uri, source: File): Long {
    // The resolver can return null here; that case is raised as an IllegalStateException.
    val out = context.contentResolver.openOutputStream(uri)
        ?: throw IllegalStateException("Ciljne datoteke ni mogoče odpreti.")
    // The nested use calls close both streams even when the copy fails.
    return out.use { output -> source.inputStream().use { input -> input.copyTo(output) } }
}
