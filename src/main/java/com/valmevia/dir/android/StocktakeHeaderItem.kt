/*
 * Shows the top of the stocktake list: a title, a fixed line about drafts and posting, a
 * full-width progress bar while the caller's busy flag is true, and any error text in the theme's
 * error colour.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.StocktakeHeaderItem(
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    val busy by busyState
    val error by errorState
    Text("Inventura", style = MaterialTheme.typography.headlineSmall)
    Text("\u0160tetje in vrednotenje se shranita v osnutek. Knji\u017eenje je lo\u010dena dokon\u010dna potrditev.")
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    // A null error renders nothing, so the error row takes no space.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
