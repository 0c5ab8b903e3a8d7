/*
 * Renders a delete button that only sets the shared remove flag to true, leaving the removal to
 * code observing that state; the button is disabled unless editable.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class InvoiceScanDeleteItem(
    private val editable: Boolean,
    private val remove: MutableState<Boolean>,
) {
    @Composable
operator fun invoke(itemScope: LazyItemScope) {
                        TextButton(onClick = { remove.value = true }, enabled = editable, content = Delete)
    }
}
