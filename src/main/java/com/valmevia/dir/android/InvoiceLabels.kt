/*
 * Short texts and marks shared by the invoice card, the editor and the issued summary: the
 * document's status, the cancellation mark and the payment method names.
 */
package com.valmevia.dir.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal fun statusLabel(invoice: Invoice): String = when {
    invoice.isDraft -> "Osnutek"
    invoice.isCancelled -> "Stornirano"
    invoice.docType == "storno" -> "Storno"
    invoice.isCreditNote -> "Dobropis"
    invoice.fiscalState == "confirmed" -> "Izdano · FURS potrjeno"
    invoice.status == "issued" -> "Izdano"
    else -> invoice.status
}

/** A red cross before the number of a cancelled document; nothing otherwise. */
@Composable
internal fun CancellationCross(invoice: Invoice) {
    if (invoice.isCancelled) Text("✕", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
}

internal fun paymentMethodLabel(method: String): String = when (method) {
    "transfer" -> "Nakazilo"
    "cash" -> "Gotovina"
    "card" -> "Kartica"
    "revolut" -> "Revolut"
    "paypal" -> "PayPal"
    "other" -> "Drugo"
    else -> method
}
