/*
 * Shows one access pass as a full-width elevated card in a lazy list. Clicking it runs an
 * AccessControlPassSelect, but only while enabled is true. The card body is drawn by
 * AccessControlPassContent, which shares the same selected state.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class AccessControlPassItem(
    private val items: List<AccessPass>,
    private val enabled: Boolean,
    private val selected: MutableState<AccessPass?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val pass: AccessPass =
            items[i]

        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = enabled,
                    onClick = remember<AccessControlPassSelect>(pass) {
                        // Keyed on the pass, so the handler is rebuilt only when a different pass
                        // sits at this index.
                        AccessControlPassSelect(
                            pass,
                            selected
                        )
                    }
                )
        ) { AccessControlPassContent(pass, selected)(this) }
    }
}
