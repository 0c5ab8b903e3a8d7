/*
 * Saves a PDF on the IO dispatcher, then reports success or failure to the user in a long toast.
 */
package com.valmevia.dir.android

import android.content.Context
import android.net.Uri
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun savePdfAndToast(context: Context, uri: Uri, file: File) {
    // Any throwable from saving makes ok false instead of propagating, so a toast always appears.
    val ok = runCatching { withContext(Dispatchers.IO) { savePdfFile(context, uri, file) } }.isSuccess
    Toast.makeText(context, if (ok) "PDF je shranjen." else "PDF-ja ni bilo mogoče shraniti.", Toast.LENGTH_LONG).show()
}
