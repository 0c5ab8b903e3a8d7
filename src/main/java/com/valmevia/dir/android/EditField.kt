/*
 * The labelled text field of the editors and dialogs. Callers pass the change handler under
 * several names (a trailing lambda, onValueChange, onChange or onValue) and the keyboard as
 * keyboardType or keyboard; each form lands here.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun EditField(
    label: String,
    value: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    keyboard: KeyboardType = keyboardType,
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    onValue: ((String) -> Unit)? = null,
    onChange: ((String) -> Unit)? = null,
    onValueChange: ((String) -> Unit)? = null,
) {
    OutlinedTextField(
        value,
        onValueChange ?: onChange ?: onValue ?: {},
        modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
    )
}
