/*
 * Shows an error message as a list entry in the theme's error colour.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ItemDialogErrorItem(error: String) {
    Text(error, color = MaterialTheme.colorScheme.error)
}
