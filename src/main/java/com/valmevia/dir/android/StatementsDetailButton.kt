/*
 * Shows the detail of the selected statement: filename, account IBAN, period range and kind label,
 * source, and the total entry count from totals. Below it is a close button that is disabled while
 * busy.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class StatementsDetailButton(
    private val selected: JSONObject?,
    private val totals: JSONObject,
    private val detailState: MutableState<JSONObject?>,
    private val busyState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
            // Although selected is declared nullable, it is asserted non-null, so this item may be
            // built only while a statement is selected.
            Text(
                selected!!.text("filename") + "\n${selected!!.text("accountIban")}" +
                    "\n${selected!!.text("periodFrom")} → ${selected!!.text("periodTo")} · " +
                    IntakeContract.periodLabel(selected!!.text("periodKind")) +
                    "\nVir: ${selected!!.text("source")} · postavke: ${totals.text("total")}",
            )
            OutlinedButton(
                remember {
                    {
                        // Closing sets detailState back to null. The remembered lambda has no
                        // keys, so it keeps the detailState captured on first composition.
                        setStatementsDetail(
                            detailState, null,
                        )
                    }
                },
                enabled = !statementsBusy(busyState),
                content = statementsCloseLabel,
            )
    }
}
