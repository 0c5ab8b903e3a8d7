/*
 * Edits the partner's default payment days as text with a number keyboard, disabled while busy.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

private class PartnerPaymentDaysItem(private val busy: Boolean, private val p: MutableState<Partner>) {
    @Composable
    fun LazyItemScope.invoke() = EditField("Rok pla\u010dila (dni)", p.value.defaultPaymentDays.toString(), enabled = !busy, keyboard = KeyboardType.Number) { p.value = p.value.copy(defaultPaymentDays = it.toIntOrNull() ?: 0) }
}
