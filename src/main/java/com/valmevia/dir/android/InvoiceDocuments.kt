/*
 * Hands an invoice PDF to other apps through the FileProvider (`${packageName}.fileprovider`,
 * which serves the cache and files folders): open it in a viewer, or send it with a chooser.
 */
package com.valmevia.dir.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

fun openDocument(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        context.startActivity(view)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "Na telefonu ni aplikacije za odpiranje PDF.", Toast.LENGTH_LONG).show()
    }
}

fun sendPdf(context: Context, invoice: Invoice, file: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val title = "Račun ${invoice.number.ifBlank { invoice.id.toString() }}"
    val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_SUBJECT, title)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The recipient's address is filled in when the invoice has one.
    if (invoice.recipientEmail.isNotBlank()) send.putExtra(Intent.EXTRA_EMAIL, arrayOf(invoice.recipientEmail))
    context.startActivity(Intent.createChooser(send, "Pošlji $title"))
}
