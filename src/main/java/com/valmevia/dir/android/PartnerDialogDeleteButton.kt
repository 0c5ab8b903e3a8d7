/*
 * Draws one list-item text button from the delete callback and busy flag given at construction,
 * and passes clicks to onDelete unchanged.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Sitno composable: gumb za brisanje u formi PartnerDialog, u boji greške teme.
 */
internal class PartnerDialogDeleteButton(
    private val onDelete: () -> Unit,
    private val busy: Boolean,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The button is enabled only when busy is false, so taps do not reach onDelete while busy
        // is set.
        TextButton(onClick = onDelete, enabled = !busy, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error), content = { Text("Izbriši") })
    }
}
