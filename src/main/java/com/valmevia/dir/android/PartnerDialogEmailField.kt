/*
 * Binds the partner email entry to the shared partner state, showing its email and writing each
 * edit back.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

/**
 * Sitno composable: jedno polje forme PartnerDialog.
 */
internal class PartnerDialogEmailField(
    private val busy: Boolean,
    private val partnerState: MutableState<Partner>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The text is stored exactly as typed; KeyboardType.Email only picks the soft keyboard and
        // does no validation.
        EditField("E-naslov", partnerState.value.email, !busy, keyboardType = KeyboardType.Email, onChange = { s -> partnerState.value = partnerState.value.copy(email = s) })
    }
}
