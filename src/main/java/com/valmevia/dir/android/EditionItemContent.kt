/*
 * Renders the item at an index as an EditionCard, passing whether it equals currentEdition. The
 * cast throws if that item is not a DirEdition.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EditionItemContent(
    private val items: List<Any>,
    private val currentEdition: DirEdition?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val edition = items[index] as DirEdition
        EditionCard(edition, currentEdition == edition)
    }
}
