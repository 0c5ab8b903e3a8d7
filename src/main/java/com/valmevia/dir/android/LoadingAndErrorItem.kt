/*
 * Draws the stocktake screen header as one lazy-list item: a title, a fixed note on draft saving
 * and separate posting, and then the busy and error feedback.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.LoadingAndErrorItem(busy: MutableState<Boolean>, error: MutableState<String?>) = run {
    Text("Inventura", style = MaterialTheme.typography.headlineSmall)
    Text("Štetje in vrednotenje se shranita v osnutek. Knjiženje je ločena dokončna potrditev.")
    // The progress bar shows only while busy reads true, and the error line only when a message is
    // set.
    if (readBusy(busy)) LinearProgressIndicator(Modifier.fillMaxWidth())
    readError(error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
