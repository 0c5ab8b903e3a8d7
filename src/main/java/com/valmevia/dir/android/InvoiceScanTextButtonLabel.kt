/*
 * Renders a disclosure-style label whose leading triangle shows whether showMore is set.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class InvoiceScanTextButtonLabel(
    private val showMore: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading showMore.value here makes the label recompose whenever the flag flips.
        val prefix = if (showMore.value) "▾ " else "▸ "
        Text("$prefix" + "Več možnosti")
    }
}
