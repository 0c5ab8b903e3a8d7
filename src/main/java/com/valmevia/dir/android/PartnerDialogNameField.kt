/*
 * Binds the partner name text entry to the shared partner state, reading its name and writing each
 * edit back.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Sitno composable: jedno polje forme PartnerDialog.
 */
internal class PartnerDialogNameField(
    private val busy: Boolean,
    private val partnerState: MutableState<Partner>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // copy changes only the name, so edits that other fields made on the same state are kept.
        EditField("Naziv / ime", partnerState.value.name, !busy, onChange = { s -> partnerState.value = partnerState.value.copy(name = s) })
    }
}
