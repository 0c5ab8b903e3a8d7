/*
 * Builds the register-identity and certificate section of a settings card inside the caller's
 * column, reading and writing only state holders the caller passes in. The device label is edited
 * in deviceState and saved only when the save button calls vm.saveDeviceLabel. The certificate
 * area shows certFactsState and certMessageState. It launches the caller's file picker, whose
 * result is handled outside this function. Removing a certificate deletes it from the vault and
 * then clears the local facts.
 */
package com.valmevia.dir.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.WarningAmber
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

@Composable
private fun ColumnScope.SettingsCardContent(
    deviceState: MutableState<String>,
    vm: DirViewModel,
    state: DirState,
    certFactsState: MutableState<CertificateFacts?>,
    certificatePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    vault: CertificateVault,
    certMessageState: MutableState<String>,
) {
    Column(Modifier.padding(18.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Identiteta blagajne", style = MaterialTheme.typography.titleMedium)
            DataLocationBadge("Telefon", true)
        }
        // Each keystroke updates deviceState only; nothing is saved until the button below is
        // pressed.
        EditField("Oznaka naprave (npr. MOB1)", deviceState.value, onValueChange = { deviceState.value = it }, singleLine = true)
        Spacer(Modifier.height(8.dp))
        // Disabled while the label is empty or whitespace, so "  " cannot be saved; a non-blank
        // label is passed exactly as typed, surrounding spaces included.
        Button(onClick = { vm.saveDeviceLabel(deviceState.value) }, enabled = deviceState.value.isNotBlank()) { Text("Shrani oznako naprave") }
        Spacer(Modifier.height(10.dp))
        // The empty onClick makes the chip display-only; its text and icon follow
        // state.hasCertificate, which is separate from the certFactsState shown below.
        AssistChip(
            onClick = {},
            label = { Text(if (state.hasCertificate) "Potrdilo je nalozeno" else "Potrdilo ni nalozeno") },
            leadingIcon = { Icon(if (state.hasCertificate) Icons.Default.CheckCircle else Icons.Default.WarningAmber, contentDescription = null, modifier = Modifier.size(18.dp)) },
        )
        Text("dIR trenutno hrani potrdilo in aktivno napravo na ravni podjetja. Aplikacija zato ne bo zamenjala obstoječega certifikata ali porabila napačnega števca.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        Text("Potrdilo te blagajne", style = MaterialTheme.typography.titleMedium)
        // Non-null facts show the holder in bold and the expiry; null shows the placeholder text
        // instead.
        certFactsState.value?.let { facts ->
            Text(facts.holder, fontWeight = FontWeight.Bold)
            Text("Velja do ${facts.validTo}")
        } ?: Text("Ni pripravljeno.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The generic binary MIME type is included so P12 files not tagged as PKCS#12 can
            // still be picked.
            OutlinedButton(onClick = { certificatePicker.launch(arrayOf("application/x-pkcs12", "application/octet-stream")) }) { Text("Dodaj P12") }
            if (certFactsState.value != null) {
                // The vault is deleted before the facts are cleared, and clearing them hides this
                // button on recomposition; certMessageState is left unchanged.
                TextButton(onClick = { vault.delete(); certFactsState.value = null }) { Text("Odstrani potrdilo") }
            }
        }
        // A message appears only when non-blank, so an empty string hides it.
        if (certMessageState.value.isNotBlank()) Text(certMessageState.value, color = MaterialTheme.colorScheme.primary)
        Text("Datoteka je šifrirana z neizvoznim ključem Android Keystore in ostane samo v aplikaciji. Na strežnik se ne pošlje, dokler ni uvedena registracija posamezne blagajne.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
