/*
 * Binds the partner phone entry to the shared partner state, showing its phone and writing each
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
internal class PartnerDialogPhoneField(
    private val busy: Boolean,
    private val partnerState: MutableState<Partner>,
) {
    /**
     * Because this is a LazyItemScope extension, it can only be called inside a lazy list item's
     * content.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        EditField("Telefon", partnerState.value.phone, !busy, keyboardType = KeyboardType.Phone, onChange = { s -> partnerState.value = partnerState.value.copy(phone = s) })
    }
}
