/*
 * Hands a downloaded document (an export, a report, a bank evidence file, a supplier's original) to
 * other apps: a send chooser with the file through the FileProvider (`${packageName}.fileprovider`).
 */
package com.valmevia.dir.android

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider

fun shareExport(context: Context, document: ExportDocument) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", document.file)
    val send = Intent(Intent.ACTION_SEND).setType(document.mimeType.ifBlank { "application/octet-stream" })
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_SUBJECT, document.label)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, document.label))
}
