/*
 * Wraps one received-document row and the screen's shared state holders into a no-argument
 * function object, so it can be passed straight to a button's onClick. Each call hands run-level
 * state to receivedContentRun and the row-specific state to a new ReceivedContentRunHandler.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Stores only references to the caller's MutableState holders, so writes made through them reach
 * every composable that reads the same holders.
 */
internal class ReceivedContentRunAction(
    private val row: JSONObject,
    private val api: DirApi,
    private val session: Session,
    private val doc: MutableState<JSONObject?>,
    private val baseline: MutableState<Long>,
    private val categories: MutableState<List<String>>,
    private val note: MutableState<String>,
    private val expenseGroup: MutableState<String>,
    private val recovery: MutableState<String>,
    private val conflict: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val history: MutableState<List<JSONObject>>,
    private val supplier: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val contextRecovery: MutableState<Boolean>,
    private val pending: MutableState<JSONObject?>,
) : () -> Unit {
    /**
     * A new handler is built on every call, so no handler state carries over between clicks;
     * conflict, error, api and session go to both the run and the handler.
     */
    override fun invoke() {
        receivedContentRun(
            scope = scope,
            busy = busy,
            error = error,
            api = api,
            session = session,
            conflict = conflict,
            contextRecovery = contextRecovery,
            pending = pending,
            handler = ReceivedContentRunHandler(
                row = row,
                api = api,
                session = session,
                doc = doc,
                baseline = baseline,
                categories = categories,
                note = note,
                expenseGroup = expenseGroup,
                recovery = recovery,
                conflict = conflict,
                error = error,
                history = history,
                supplier = supplier,
            ),
        )
    }
}
