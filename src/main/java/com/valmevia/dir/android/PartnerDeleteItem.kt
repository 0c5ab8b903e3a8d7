/*
 * Renders a delete button in the theme's error color that runs the supplied callback and is
 * disabled while busy.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class PartnerDeleteItem(private val onDelete: () -> Unit, private val busy: Boolean) {
    @Composable
    fun LazyItemScope.invoke() {
        // The content lambda runs in the button's row scope, which is passed on to
        // PartnerDeleteLabel.
        TextButton(onClick = onDelete, enabled = !busy, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { PartnerDeleteLabel(this) }
    }
}
