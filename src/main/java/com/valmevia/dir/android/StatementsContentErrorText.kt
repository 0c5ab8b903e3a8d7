/*
 * Shows the current error message as a lazy-list item in the theme's error colour.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StatementsContentErrorText(
    private val error: MutableState<String?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // Reading error.value here redraws the text whenever the message changes.
    Text(error.value.orEmpty(),
      color = MaterialTheme.colorScheme.error)
  }
}
