/*
 * Labels the issue button, adding the FURS suffix only for fiscal confirmation.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.InvoicePreviewFiscalButtonLabel(fiscalConfirm: Boolean, invoice: Invoice) {
    // Quotes and pro forma documents are not fiscalized.
    Text(if (fiscalConfirm && invoice.docType !in setOf("quote", "pro_forma")) "Izdaj / FURS" else "Izdaj")
}
