/*
 * Shows the partner's name in an EditField that is disabled while busy; each edit swaps the state
 * for a copy with only the name replaced.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PartnerNameItem(private val busy: Boolean, private val p: MutableState<Partner>) {
    @Composable
    fun LazyItemScope.invoke() = EditField("Naziv / ime", p.value.name, enabled = !busy) { p.value = p.value.copy(name = it) }
}
