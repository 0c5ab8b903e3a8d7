/*
 * Fills a row with a QR icon, a small gap and a text label. The label depends on whether a payment
 * QR is present.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PaymentQrIconContent(
    private val paymentQr: PaymentQr?,
    private val invoice: Invoice,
) {
    @Composable
    fun RowScope.Content() {
        // The icon has no content description because the text beside it already describes it.
        Icon(Icons.Default.QrCode2, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        // With no payment QR the label is a fixed prompt with no amount. Otherwise it shows the
        // invoice's openCents, formatted by eur.
        Text(if (paymentQr == null) "QR za plačilo · nastavite IBAN" else "QR za plačilo ${eur(invoice.openCents)}")
    }
}
