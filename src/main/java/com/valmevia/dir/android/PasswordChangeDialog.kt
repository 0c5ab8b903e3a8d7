/*
 * The password-change dialog that the account card opens through showPasswordChange. Both fields
 * must be filled in; onChange gets the current and the new password and a continuation that closes
 * the dialog once the change went through. The new password's rules are checked by the receiver.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Keeps both typed passwords itself. busy disables only the confirm button; the fields and Cancel
 * stay usable.
 */
@Composable
fun PasswordChangeDialog(
    busy: Boolean,
    onChange: (String, String, () -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both values start empty and live only while the dialog is in composition, so a dialog opened
    // again starts blank.
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    // The confirm button needs !busy and both fields non-empty. isNotEmpty counts a field of
    // spaces as filled. onDismiss is also the continuation passed to onChange, so a successful
    // change closes the dialog the same way Cancel or a tap outside does.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Sprememba gesla") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The index decides which variable an edit writes: 0 writes current and 1 writes
                // next. Both fields mask their input, use the password keyboard and turn
                // autocorrect off.
                listOf("Trenutno geslo" to current, "Novo geslo" to next).forEachIndexed { index, (label, value) ->
                    OutlinedTextField(
                        value,
                        { if (index == 0) current = it else next = it },
                        Modifier.fillMaxWidth(),
                        label = { Text(label) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                    )
                }
            }
        },
        confirmButton = {
            TextButton({ onChange(current, next, onDismiss) }, enabled = !busy && current.isNotEmpty() && next.isNotEmpty()) {
                // The confirm click passes the text exactly as typed, untrimmed, to onChange.
                Text("Shrani geslo")
            }
        },
        dismissButton = { TextButton(onDismiss) { Text("Prekliči") } },
    )
}
