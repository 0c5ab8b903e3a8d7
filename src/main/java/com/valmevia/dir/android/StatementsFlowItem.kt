/*
 * Renders a row of two outlined buttons for one statement. One reopens the given statement and the
 * other opens the page after it, and both write their result into the shared detail state. Each
 * click hands its suspend action to run along with the busy, error, contextRecovery and pending
 * states, so both buttons stay disabled while busy is true.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

class StatementsFlowItem(
    private val page: JSONObject,
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val session: Session,
    private val statement: JSONObject,
    private val detail: MutableState<JSONObject?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val contextRecovery: MutableState<Boolean>,
    private val pending: MutableState<JSONObject?>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // JSONObject.isNull is true both for a missing key and for JSON null, so next is null
        // whenever the page has no following cursor.
        val next = if (page.isNull("nextAfterId")) null else page.long("nextAfterId")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { statementsContentRun(this@StatementsFlowItem.scope, busy, error, api, session, contextRecovery, pending) { statementsContentOpenDetail(statement, api, session, detail) } },
                enabled = !busy.value
            ) { Text("Ponovno odpri") }
            // A null next leaves this button disabled, so openNextStatement is never reached
            // without a cursor.
            OutlinedButton(
                onClick = { statementsContentRun(this@StatementsFlowItem.scope, busy, error, api, session, contextRecovery, pending) { statementsContentOpenNext(statement, next, api, session, detail) } },
                enabled = !busy.value && next != null
            ) { Text("Naslednja stran") }
        }
    }
}
