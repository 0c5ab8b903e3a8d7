/*
 * Click action for a statements row that opens the row's detail through statementsContentRun. That
 * runner shares the busy, error, recovery and pending states with the refresh button.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class StatementsRowOpenAction(
    private val row: JSONObject,
    private val api: DirApi,
    private val session: Session,
    private val detailState: MutableState<JSONObject?>,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val recoveryState: MutableState<Boolean>,
    private val pendingState: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        // The row id is read with long when the row is clicked. statementsContentOpen receives
        // detailState to show the result.
        statementsContentRun(
            scope,
            busyState,
            errorState,
            api,
            session,
            recoveryState,
            pendingState,
        ) { statementsContentOpen(api, session, detailState, row.long("id")) }
    }
}
