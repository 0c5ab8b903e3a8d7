/*
 * Draws only the header toggle of the line-items section, showing an arrow that reflects
 * Args.expandedLines and the number of lines.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@JvmInline
value class InvoiceScanItemLines(val Args: InvoiceScanUiArgs) : InvoiceScanSectionItems {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // An absent "lines" array counts as 0.
        val count = Args.data.optJSONArray("lines")?.length() ?: 0
        TextButton(onClick = { Args.expandedLines.value = !Args.expandedLines.value }) {
            Text("${if (Args.expandedLines.value) "▾" else "▸"} Postavke ($count)")
        }
    }
}
