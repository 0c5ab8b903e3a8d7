/*
 * Renders one Text inside a RowScope, so Content must be called from a Row-based slot such as a
 * button body.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Button label showing the original file's name.
class ReceivedContentOriginalLabel(private val original: JSONObject) {
    @Composable
    fun RowScope.Content() {
        // The filename comes through text(), not a direct JSON lookup.
        Text("Izvirnik: ${original.text("filename")}")
    }
}
