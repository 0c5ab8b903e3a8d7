/*
 * Shows an indeterminate linear progress bar, because no progress value is passed, stretched to
 * the full width of a lazy list item; the scope goes unused.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object PartnerBusyIndicator {
    @Composable operator fun invoke(scope: LazyItemScope) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}
