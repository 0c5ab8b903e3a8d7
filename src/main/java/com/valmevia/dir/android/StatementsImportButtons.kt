/*
 * Provides the two import actions shown in a flow row: picking an XML statement file and asking to
 * confirm the loaded content.
 */
package com.valmevia.dir.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The picker launcher and all three state holders come from the caller, which handles the picked
 * Uri.
 */
internal class StatementsImportButtons(
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val busy: MutableState<Boolean>,
    private val confirm: MutableState<Boolean>,
    private val content: MutableState<String?>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Buttons() {
        // The octet-stream MIME type is included alongside the XML types.
        OutlinedButton(enabled = !busy.value, onClick = { picker.launch(arrayOf("application/xml", "text/xml", "application/octet-stream")) }) { Text("XML izvleček") }
        // This button only raises the confirm flag. It stays disabled until content is non-null
        // and nothing is busy.
        Button(enabled = !busy.value && content.value != null, onClick = { confirm.value = true }) { Text("Potrdi neagregirane vrstice") }
    }
}
