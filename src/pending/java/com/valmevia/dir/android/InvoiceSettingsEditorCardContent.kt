/*
 * Wraps the invoice settings editor in a full-width elevated card and passes every constructor
 * value unchanged to InvoiceSettingsEditorCardSections. The states for value, dueText, vatText and
 * rawDirty belong to the caller, so any writes the sections make are seen by the caller too. The
 * save callback takes the InvoiceSettings that the sections hand it.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

private class InvoiceSettingsEditorCardContent(
    private val description: String,
    private val value: MutableState<InvoiceSettings>,
    private val location: String,
    private val enabled: Boolean,
    private val due: Int?,
    private val vat: Int?,
    private val save: (InvoiceSettings) -> Unit,
    private val title: String,
    private val dueText: MutableState<String>,
    private val rawDirty: MutableState<Boolean>,
    private val vatText: MutableState<String>,
    private val buttonLabel: String,
) {
    @Composable
    fun Content() {
        // fillMaxWidth makes the card as wide as its parent, whatever content the sections draw.
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            // The sections run inside the card's content lambda, so the card's surface holds their
            // whole layout.
            InvoiceSettingsEditorCardSections(
                description = description,
                value = value,
                location = location,
                enabled = enabled,
                due = due,
                vat = vat,
                save = save,
                title = title,
                dueText = dueText,
                rawDirty = rawDirty,
                vatText = vatText,
                buttonLabel = buttonLabel,
            )
        }
    }
}
