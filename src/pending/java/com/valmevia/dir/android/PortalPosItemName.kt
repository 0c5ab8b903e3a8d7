/*
 * Renders one item's name as full-width, padded text inside a button row.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class PortalPosItemName(private val item: JSONObject) {
    /** Button content showing the item's name. */
    @Composable
    fun RowScope.Content() {
        // Content is a RowScope extension, so it can only be called from a row content slot such
        // as a button's content lambda.
        Text(item.text("name"), modifier = Modifier.fillMaxWidth().padding(8.dp))
    }
}
