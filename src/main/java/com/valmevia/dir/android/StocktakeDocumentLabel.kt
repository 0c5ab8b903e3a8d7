/*
 * Builds a one-line label for a stocktake document: the id with an INV- prefix, the count date and
 * its status, where any status other than posted reads as a draft.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun RowScope.StocktakeDocumentLabel(item: JSONObject) {
    Text(
        "INV-${item.long("id")} · ${item.text("countedOn")} · " +
            if (item.text("status") == "posted") "Knji\u017eeno" else "Osnutek",
    )
}
