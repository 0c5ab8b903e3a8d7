/*
 * Shows an error message in the theme's error colour as one item of a lazy list.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.ItemDialogErrorText(error: String) {
    Text(error, color = MaterialTheme.colorScheme.error)
}
