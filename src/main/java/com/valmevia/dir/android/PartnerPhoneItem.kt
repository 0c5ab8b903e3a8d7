/*
 * Shows the partner's phone in an EditField with a phone keyboard, disabled while busy.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

private class PartnerPhoneItem(private val busy: Boolean, private val p: MutableState<Partner>) {
    @Composable
    fun LazyItemScope.invoke() = EditField("Telefon", p.value.phone, enabled = !busy, keyboard = KeyboardType.Phone) { p.value = p.value.copy(phone = it) }
}
