/*
 * Shows a delete text button in the theme's error colour that passes clicks to onDelete; it is
 * disabled while busy, and no confirmation happens here.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/* Izbriši */
@Composable
internal fun LazyItemScope.ItemDialogDeleteButton(
    onDelete: () -> Unit,
    busy: Boolean,
) {
    TextButton(
        onClick = onDelete,
        enabled = !busy,
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) { Text("Izbriši") }
}
