/*
 * Lazy list item showing one message in a status card; the card's second argument is always true.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TaxiStatusItem(
    private val message: String,
) {
    @Composable
    fun LazyItemScope.Content() { TaxiStatusCard(message, true) }
}
