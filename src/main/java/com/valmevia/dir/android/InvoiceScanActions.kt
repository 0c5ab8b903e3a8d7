/*
 * Renders the invoice-scan controls as the content of a lazy list item, driven entirely by Compose
 * state that the caller owns and passes in. Both buttons and the progress bar read the shared busy
 * flag, so while it is true neither button can start another capture or pick. The camera button
 * hands the permission launcher, photo launcher, capturePath and errorState to takePhoto. The
 * gallery button launches the picker directly, and its result goes to whatever callback registered
 * that launcher.
 */
package com.valmevia.dir.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Camera and gallery buttons, followed by a progress bar while busy and the current error message.
internal class InvoiceScanActions(
    private val context: Context,
    private val capturePath: MutableState<String>,
    private val photo: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val busy: MutableState<Boolean>,
    private val errorState: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Top alignment keeps both buttons level at the row's top edge if one grows past the 56dp
        // minimum height, for example when its label wraps.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Equal weights of 1f give each button half of the width left after the 8dp gap.
            Button(
                onClick = { takePhoto(context, cameraPermission, photo, capturePath, errorState) },
                modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                enabled = !busy.value,
                content = { Text("拍发票") },
            )
            // Only these three image MIME types are offered, and the launcher's result Uri is
            // nullable, so the receiving callback must handle the case where nothing is picked.
            OutlinedButton(
                onClick = { picker.launch(arrayOf("image/jpeg", "image/png", "image/webp")) },
                modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                enabled = !busy.value,
                content = { Text("相册") },
            )
        }
        if (busy.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        }
        // Reading through the delegate recomposes this item whenever errorState changes, and a
        // string that is empty or only whitespace hides the message.
        val error by errorState
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))
    }
}
