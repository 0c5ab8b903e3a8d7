/*
 * Renders one lazy-list item where the user picks the statement period kind, with the file picker
 * controls and the chosen filename below it. The class holds the shared MutableState values for
 * period, busy flag, loaded file content, filename and confirmation, so the selector and the
 * picker content work on the same state. A period change first updates the period state. Only when
 * file content is already loaded does it then save the statement draft under the new period.
 */
package com.valmevia.dir.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal class StatementsPeriodItem(
    private val api: DirApi,
    private val session: Session,
    private val periodState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val contentState: MutableState<String?>,
    private val filenameState: MutableState<String>,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val confirmState: MutableState<Boolean>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(p1: LazyItemScope) {
            // Options are the value and label pairs from IntakeContract.periods. The selector is
            // disabled while statementsBusy reports the busy state.
            ReportSelect(
                "Vrsta obdobja",
                statementsPeriod(periodState),
                IntakeContract.periods.map { (value, label) -> ReportChoice(value, label) },
                !statementsBusy(busyState),
            ) { value ->
                setStatementsPeriod(periodState, value)
                // With no loaded content, nothing is saved. Choosing a period before picking a
                // file only changes the selector, and the period is read back after being set, so
                // the draft carries the new value.
                statementsFileContent(contentState)?.let { content ->
                    api.saveIntakeDraft(
                        session,
                        "statement",
                        IntakeContract.statement(
                            content,
                            statementsFilename(filenameState),
                            statementsPeriod(periodState),
                        ),
                    )
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                with(StatementsImportButtons(
                    picker,
                    busyState,
                    confirmState,
                    contentState,
                )) { Buttons() }
            }
            Text(statementsFilename(filenameState))
    }
}
