/*
 * Shows the partner's email in an EditField with an email keyboard, disabled while busy.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

private class PartnerEmailItem(private val busy: Boolean, private val p: MutableState<Partner>) {
    @Composable
    fun LazyItemScope.invoke() = EditField("E-naslov", p.value.email, enabled = !busy, keyboard = KeyboardType.Email) { p.value = p.value.copy(email = it) }
}
