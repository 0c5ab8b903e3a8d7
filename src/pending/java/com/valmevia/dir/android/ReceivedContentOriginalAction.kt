/*
 * Turns a received-document action into a parameterless click callback. On each call it hands its
 * state holders and a new ReceivedContentRunBody to runReceivedContent, in the given coroutine
 * scope.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Click handler that runs the received document's action through the shared busy/error/conflict runner.
class ReceivedContentOriginalAction(
    private val api: DirApi,
    private val session: Session,
    private val document: JSONObject,
    private val original: JSONObject,
    private val context: Context,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val conflict: MutableState<Boolean>,
    private val contextRecovery: MutableState<Boolean>,
    private val pending: MutableState<JSONObject?>
) : () -> Unit {
    /**
     * A fresh ReceivedContentRunBody is built on every click from the same document, original and
     * context passed to this handler.
     */
    override fun invoke() { runReceivedContent(scope, busy, error, api, session, conflict, contextRecovery, pending, ReceivedContentRunBody(api, session, document, original, context)) }
}
