/*
 * Shows one error message as text in the theme's error color, as an item inside a lazy list.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PartnerErrorItem(private val error: String) {
    @Composable
    fun LazyItemScope.invoke() { Text(error, color = MaterialTheme.colorScheme.error) }
}
