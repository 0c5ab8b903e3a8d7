/*
 * Outlined button that asks for invoice selection by setting the shared choosingInvoice flag to
 * true. Resetting the flag is left to whoever owns that state. Both the icon and the label switch
 * on the pass kind.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class AccessControlInvoiceButton(
    private val enabled: Boolean,
    private val choosingInvoice: MutableState<Boolean>,
    private val kind: AccessPassKind
) {
    @Composable
    fun LazyItemScope.Content() {
        OutlinedButton(
            onClick = { choosingInvoice.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled
        ) {
            // Only Event gets the ticket icon, while Parking and any other kind get the parking
            // icon. The content description is null, so accessibility services rely on the
            // adjacent text.
            Icon(
                if (kind == AccessPassKind.Event) Icons.Default.ConfirmationNumber else Icons.Default.LocalParking,
                null
            )
            Spacer(Modifier.width(8.dp))
            // This uses the same Event-versus-rest test as the icon, so the label and the icon
            // always match.
            Text(if (kind == AccessPassKind.Event) "Nova vstopnica iz izdanega računa" else "Nov parkirni QR iz izdanega računa")
        }
    }
}
