/*
 * Copies a local PDF file to a content URI and then tells the user with a long toast whether the
 * copy succeeded.
 */
package com.valmevia.dir.android

import android.content.Context
import android.net.Uri
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePdf(context: Context, uri: Uri, source: File) {
    // runCatching turns any exception from opening or copying into a failed result, so the toast
    // below is still shown.
    val result = runCatching {
        // Stream copying runs off the main thread; the toast afterwards runs on the main thread.
        withContext(Dispatchers.IO) {
            // If openOutputStream returns null, the elvis branch throws, and the copy is reported
            // as a failure.
            context.contentResolver.openOutputStream(uri)?.use { output ->
                source.inputStream().use { input -> input.copyTo(output) }
            } ?: error("Ciljne datoteke ni mogoče odpreti.")
        }
    }
    withContext(Dispatchers.Main) {
        Toast.makeText(
            context,
            if (result.isSuccess) "PDF je shranjen." else "PDF-ja ni bilo mogoče shraniti.",
            Toast.LENGTH_LONG,
        ).show()
    }
}
