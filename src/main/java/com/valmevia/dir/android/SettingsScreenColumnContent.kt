/*
 * Renders the settings column for this till's device label and its local certificate, reading and
 * writing state that the caller passes in. An edited label goes into deviceLabel and is only
 * persisted when the save button calls model.saveDeviceLabel. The status chip takes its text and
 * icon from two helpers that test the same DirState flags in the same order. The certificate
 * section shows certFacts, opens the caller's picker to import a file, and on removal deletes the
 * vault entry before clearing certFacts. A non-blank certMessage is shown under the buttons.
 */
package com.valmevia.dir.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.ToggleOff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.text.isNotBlank

/**
 * Every MutableState parameter is created outside this function, so reading and assigning it here
 * makes this UI recompose when it changes.
 */
@Composable
internal fun SettingsScreenColumnContent(
    deviceLabel: MutableState<String>,
    model: DirViewModel,
    dirState: DirState,
    certFacts: MutableState<CertificateFacts?>,
    certificatePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    vault: CertificateVault,
    certMessage: MutableState<String>
) {
    Column(Modifier.padding(18.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Identiteta blagajne", style = MaterialTheme.typography.titleMedium)
            DataLocationBadge("Telefon", true)
        }
        EditField(
            label = "Oznaka naprave (npr. MOB1)",
            value = deviceLabel.value,
            enabled = true,
            onChange = { deviceLabel.value = it }
        )
        Spacer(Modifier.height(8.dp))
        // The button stays disabled for an empty or whitespace-only label, so "  " cannot be
        // saved, while a non-blank value is saved untrimmed.
        Button(
            onClick = { model.saveDeviceLabel(deviceLabel.value) },
            enabled = deviceLabel.value.isNotBlank()
        ) { Text("Shrani oznako") }

        Spacer(Modifier.height(10.dp))
        // Status chip only; tapping it does nothing
        AssistChip(
            onClick = { },
            label = { SettingsChipLabel(dirState) },
            leadingIcon = { Icon(SettingsChipIcon(dirState), contentDescription = null) }
        )
        Text(
            text = "dIR trenutno hrani potrdilo in aktivno napravo na ravni podjetja. Aplikacija zato ne bo zamenjala obstoječega certifikata ali porabila napačnega števca.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Spacer(Modifier.height(12.dp))
        Text("Potrdilo te blagajne", style = MaterialTheme.typography.titleMedium)
        // The value is read once into a local so the else branch can use it as non-null.
        val facts = certFacts.value
        if (facts == null) Text("Ni pripravljeno.") else {
            Text(facts.holder, fontWeight = FontWeight.Bold)
            Text("Velja do ${facts.validTo}")
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The picker filters on PKCS#12 and also on the generic binary type, so both kinds of
            // file can be chosen.
            OutlinedButton({
                certificatePicker.launch(arrayOf("application/x-pkcs12", "application/octet-stream"))
            }) { Text("Uvozi") }
            // The vault entry is deleted first, and clearing certFacts then hides this button and
            // shows "Ni pripravljeno." on the next recomposition.
            if (certFacts.value != null) TextButton({
                vault.delete()
                certFacts.value = null
            }) { Text("Odstrani") }
        }
        // A blank message shows nothing, so an empty string hides this line.
        if (certMessage.value.isNotBlank()) Text(certMessage.value, color = MaterialTheme.colorScheme.primary)
        Text(
            text = "Datoteka je šifrirana z neizvoznim ključem Android Keystore in ostane samo v aplikaciji. Na strežnik se ne pošlje, dokler ni uvedena registracija posamezne blagajne.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun SettingsChipLabel(dirState: DirState) {
    // Branch order sets the priority: hasCertificate wins over registered, which wins over
    // awaitingConfirm, so a state that is both registered and awaitingConfirm shows "Čaka nov
    // certifikat".
    val label = when {
        dirState.hasCertificate -> "Potrdilo pripravljeno"
        dirState.registered -> "Čaka nov certifikat"
        dirState.awaitingConfirm -> "Čaka potrditev osnutka"
        else -> "Profil še ni registriran"
    }
    Text(label)
}

/**
 * This uses the same branch order as SettingsChipLabel, so the icon matches the label for each
 * state.
 */
private fun SettingsChipIcon(dirState: DirState) = when {
    dirState.hasCertificate -> Icons.Default.CheckCircle
    dirState.registered -> Icons.Default.Schedule
    dirState.awaitingConfirm -> Icons.AutoMirrored.Filled.ReceiptLong
    else -> Icons.Default.ToggleOff
}
