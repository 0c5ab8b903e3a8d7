/*
 * Shows a single-line keyword field inside a lazy list item, bound to search state that the caller
 * owns, and writes every edit straight back so that anything reading that state sees the current
 * query.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

private class SearchField(
    private val search: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Text is stored exactly as typed, with no trimming or filtering, and an empty string is
        // kept as well.
        val s by search; OutlinedTextField(value = s, onValueChange = { search.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("关键词") }, singleLine = true)
    }
}
