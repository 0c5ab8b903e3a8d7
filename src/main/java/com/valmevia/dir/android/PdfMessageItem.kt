/*
 * Shows one message line in the theme's error colour.
 */
package com.valmevia.dir.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun PdfMessageItem(message: String) {
    Text(message, color = MaterialTheme.colorScheme.error)
}
