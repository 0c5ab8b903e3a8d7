/*
 * Renders the recovery panel for an intake classification whose outcome is not yet confirmed, as
 * content of a lazy list item. The check button calls api.recoverIntake and stores the returned
 * state in recovery. That value then picks the extra buttons: resend for "unchanged", discard for
 * "conflict". Network actions go through run with the shared busy, error, conflict,
 * contextRecovery and pending holders, and buttons stay disabled while busy is true.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The state holders are shared by reference, so writes from the button lambdas reach every
 * composable that reads the same MutableState objects.
 */
internal class IntakeContentItem(
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val session: Session,
    private val writable: Boolean,
    private val recovery: MutableState<String>,
    private val doc: MutableState<JSONObject?>,
    private val baseline: MutableState<Long>,
    private val categories: MutableState<List<String>>,
    private val note: MutableState<String>,
    private val expenseGroup: MutableState<String>,
    private val conflict: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val contextRecovery: MutableState<Boolean>,
    private val pending: MutableState<JSONObject?>,
    private val discard: MutableState<Boolean>,
) {

    @Composable
    fun LazyItemScope.Content() {
        Text("Izid razvrstitve še ni potrjen. Shranjeni poskus in vnos sta ohranjena.")
        // The lambda is remembered only against scope, api and session, yet it stays current
        // because it reads the MutableState holders when clicked.
        val onRetry: () -> Unit = remember(scope, api, session) {
            {
                receivedContentRun(scope, busy, error, api, session, conflict, contextRecovery, pending) {
                    val response = api.recoverIntake(session, false)
                    // The state is stored before the branches, so both the message and the visible
                    // buttons follow this response.
                    recovery.value = response.text("state")
                    // Only a committed recovery carries the stored invoice to rebind.
                    if (recovery.value == "committed") {
                        // The saved draft is cleared before the invoice is rebound.
                        api.saveIntakeDraft(session, "classification", null)
                        val invoice = response.getJSONObject("invoice")
                        bindReceivedContent(doc, baseline, categories, note, expenseGroup, recovery, conflict, invoice)
                    }
                    // Any state other than unchanged or conflict, committed included, gets the
                    // confirmed message.
                    error.value = when (recovery.value) {
                        "unchanged" -> "Sprememba še ni vidna. Dovoljen je izrecen ponovni poskus iste različice."
                        "conflict" -> "Različica se je spremenila; primerjajte vnos in zgodovino. Samodejna ponovitev je blokirana."
                        else -> "Shranjeno stanje je potrjeno."
                    }
                }
            }
        }
        Button(onClick = onRetry, enabled = !busy.value) { Text("Preveri stanje") }
        // Recomposition hides this button once recovery leaves "unchanged".
        if (recovery.value == "unchanged") {
            val onSave: () -> Unit = remember(scope, api, session) {
                {
                    receivedContentRun(scope, busy, error, api, session, conflict, contextRecovery, pending) {
                        // This resends the pending write for the same version and binds the result
                        // before clearing the draft, the reverse of the order in the check path.
                        val invoice = api.intakeWrite(session, false, pending.value!!, true).getJSONObject("invoice")
                        bindReceivedContent(doc, baseline, categories, note, expenseGroup, recovery, conflict, invoice)
                        api.saveIntakeDraft(session, "classification", null)
                    }
                }
            }
            OutlinedButton(onClick = onSave, enabled = !busy.value && writable) { Text("Shrani to isto različico") }
        }
        if (recovery.value == "conflict") {
            // This only sets the discard flag; no request is made here.
            val onDiscard: () -> Unit = remember {
                { discard.value = true }
            }
            OutlinedButton(onClick = onDiscard, enabled = !busy.value) { Text("Zavrzi shranjeni vnos") }
        }
    }
}
