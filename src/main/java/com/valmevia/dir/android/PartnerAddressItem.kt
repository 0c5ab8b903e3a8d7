/*
 * Shows the partner's address in an EditField that is disabled while busy; each edit swaps the
 * state for a copy with only the address replaced.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PartnerAddressItem(private val busy: Boolean, private val p: MutableState<Partner>) {
    @Composable
    fun LazyItemScope.invoke() = EditField("Naslov", p.value.address, enabled = !busy) { p.value = p.value.copy(address = it) }
}
