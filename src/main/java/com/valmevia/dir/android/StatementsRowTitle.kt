/*
 * Builds a statements row title, with the filename on the first line. The second line shows the
 * period range, IntakeContract's label for periodKind and the entry count.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class StatementsRowTitle(
    private val row: JSONObject,
) {
    @Composable
    operator fun invoke(p1: RowScope) {
            Text(
                row.text("filename") +
                    "\n${row.text("periodFrom")} → ${row.text("periodTo")} · " +
                    IntakeContract.periodLabel(row.text("periodKind")) +
                    " · postavke: ${row.text("entryCount")}",
            )
    }
}
