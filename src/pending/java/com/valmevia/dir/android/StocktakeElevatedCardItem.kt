/*
 * Draws one stocktake line as a full-width elevated card. The card holds a bold heading with the
 * completion mark, code and description, and a small units line for the stocktake's category.
 * While the stocktake is writable, it also shows the discrepancy and the count field. The list
 * index picks the line from items, and the shared states are kept next to the data.
 */
package com.valmevia.dir.android

import android.view.View
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// One card per stocktake line; the count controls are shown only while the stocktake is writable.
private class StocktakeElevatedCardItem(
    private val items: List<StocktakeLine>,
    private val writable: Boolean,
    private val current: Stocktake,
    private val draftState: MutableState<StocktakeDraft?>,
    private val view: View,
    private val busyState: MutableState<Boolean>,
    private val savedState: MutableState<Stocktake?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be a valid position in items, and this line feeds every child below.
        val line = items[index]
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(14.dp)) {
                // Both arguments build the same text: the completion mark, the code, two spaces,
                // then the description.
                Text(langText(completionMark(line) + "${line.code}  ${line.description}",
                    "${completionMark(line)}${line.code}  ${line.description}"), fontWeight = FontWeight.SemiBold)
                // The units text depends on the stocktake's category as well as on the line and
                // the language.
                Text(via(unitsText(language, line, current.category)), style = MaterialTheme.typography.bodySmall)
                if (writable) {
                    Discrepancy(line)
                    // The view is handed on to the count field together with the line.
                    CountNumberField(line, view)
                }
            }
        }
    }
}
