/*
 * Draws a QR icon, a 6 dp gap and a caption side by side in a row. The caption asks for an IBAN or
 * shows the invoice's open amount.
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

@Composable
private fun RowScope.IssuedSummaryQrIcon(paymentQr: PaymentQr?, invoice: Invoice) {
    // A null contentDescription marks the icon as decorative, so only the caption is announced.
    Icon(Icons.Default.QrCode2, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    // A null paymentQr gives the set-IBAN prompt; otherwise invoice.openCents is formatted by eur.
    Text(
        if (paymentQr == null) {
            "QR za plačilo · nastavite IBAN"
        } else {
            "QR za plačilo ${eur(invoice.openCents)}"
        },
    )
}
