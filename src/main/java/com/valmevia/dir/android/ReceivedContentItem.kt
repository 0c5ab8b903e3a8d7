/*
 * Shows the current error message as a list item in the theme's error color. It reads error.value,
 * so the item recomposes when the message changes.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.ReceivedContentItem(
    error: MutableState<String>
) {
    Text(
        text = error.value,
        color = MaterialTheme.colorScheme.error
    )
}
