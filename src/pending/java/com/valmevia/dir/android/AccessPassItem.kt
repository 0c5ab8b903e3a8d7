/*
 * Draws one lazy-list row as a full-width elevated card for the pass at that index; the click
 * handler and card body are built from the pass and the shared selected state.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

private class AccessPassItem(
    private val items: List<AccessPass>,
    private val enabled: Boolean,
    private val selected: MutableState<AccessPass?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, item: Int) {
        // The row index must lie within items, or the lookup throws.
        val pass = items[item]
        ElevatedCard(
            Modifier.fillMaxWidth().clickable(
                onClick = accessPassClick(pass, selected),
                enabled = enabled,
            ),
            content = accessPassCardContent(pass, selected),
        )
    }
}
