/*
 * Renders a confirm button that saves the pending statement. A click first closes the
 * confirmation, then runs a job through statementsContentRun with the shared busy, error, recovery
 * and pending state. The job builds a statement from content, filename and period, writes it, and
 * clears the draft. It then reloads rows and opens the new statement in detail.
 */
package com.valmevia.dir.android

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Confirm button: writes the pending statement, reloads the list and opens the new statement. */
internal class StatementsContentAction(
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val session: Session,
    private val confirm: MutableState<Boolean>,
    private val content: MutableState<String?>,
    private val filename: MutableState<String>,
    private val period: MutableState<String>,
    private val rows: MutableState<List<JSONObject>>,
    private val detail: MutableState<JSONObject?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val contextRecovery: MutableState<Boolean>,
    private val pending: MutableState<JSONObject?>,
) {
  @Composable
  operator fun invoke() {
    // The handler is kept across recompositions for the same scope, api and session, and reads the
    // state values only when it is clicked.
    val action: () -> Unit = remember(scope, api, session) {
      {
                // The confirmation closes before the write starts, so it stays closed even if the
                // write fails.
                confirm.value = false
                statementsContentRun(scope, busy, error, api, session, contextRecovery, pending) {
                    // requireNotNull throws here if content is null.
                    val statement = IntakeContract.statement(requireNotNull(content.value), filename.value, period.value)
                    val written = api.intakeWrite(session, true, statement)
                    // Clearing happens only after intakeWrite returns, so a failed write keeps
                    // content and filename for another try; period is kept either way.
                    content.value = null
                    filename.value = ""
                    api.saveIntakeDraft(session, "statement", null)
                    statementsContentListing(api, session, rows)
                    // The id is read from the write result's "statementId", so the statement
                    // opened is the one just written.
                    statementsContentOpen(api, session, detail, written.long("statementId"))
                }
      }
    }
    TextButton(action,
      content = importStatementLabel)
  }
}
