/*
 * Shows a large title in a lazy-list item, choosing one of two fixed texts by whether the
 * restaurant flag is set.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HospitalityTitle(restaurant: Boolean) {
    Text(
        if (restaurant) "Jedilnik in pijača" else "Hitra izbira",
        style = MaterialTheme.typography.titleLarge,
    )
}
