/*
 * Renders one received item in a lazy list as plain text: a header with its revision and creation
 * time, then its line classifications turned into labels by receivedLineLabel and joined, then its
 * note.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

class ReceivedItemText(
    private val items: List<JSONObject>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val revision = "Različica ${item.text("revision")} · ${item.text("created_at")}"
        val classes = item.getJSONArray("line_classifications").strings()
            .joinToString(transform = { receivedLineLabel(it) })
        Text("$revision\n$classes\n${item.text("note")}")
    }
}
