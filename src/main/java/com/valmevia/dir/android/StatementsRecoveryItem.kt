/*
 * Renders the recovery controls for a list item when an earlier statement intake is still awaiting
 * review, and locks out a new file and re-import. Each button hands a suspend block to
 * statementsContentRun, together with the shared scope, busy, error, api, session, contextRecovery
 * and pending state. Each block performs its server action first. It then clears the in-memory
 * content and filename, stores a null "statement" intake draft, and reloads the rows with
 * statementsContentListing. Which extra button appears depends on the string in recovery.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Keeps no state of its own: every MutableState is owned and passed in by the caller, so writes
 * here are seen wherever those holders are read.
 */
internal class StatementsRecoveryItem(
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val session: Session,
    private val recovery: MutableState<String?>,
    private val content: MutableState<String?>,
    private val filename: MutableState<String>,
    private val rows: MutableState<List<JSONObject>>,
    private val detail: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val contextRecovery: MutableState<Boolean>,
    private val pending: MutableState<JSONObject?>,
    private val rights: MutableState<Set<String>>,
) {
    @Composable
    fun LazyItemScope.Content() {
                        Text("Prejšnji uvoz čaka na preverjanje. Nova datoteka in ponovni uvoz sta zaklenjena.")
                        // This button is always shown and is disabled only while busy. Its block
                        // discards the recovered intake through statementsRecoverDiscard before
                        // any local reset.
                        OutlinedButton(enabled = !busy.value, onClick = { 
                                    statementsContentRun(scope, busy, error, api, session, contextRecovery, pending) {
                                        statementsRecoverDiscard(api, session)
                                        // Both the in-memory file and the saved draft are emptied,
                                        // so the listing reload runs with no leftover statement
                                        // input.
                                        content.value = null
                                        filename.value = ""
                                        api.saveIntakeDraft(session, "statement", null)
                                        statementsContentListing(
                                            api,
                                            session,
                                            rows
                                        )
                                    }
                                 })
                         { Text("Preveri in zavrzi") }
                        // This button appears only when recovery is "not_in_recent_page". It also
                        // needs "bank.write" among the rights, so a user without that right sees
                        // it disabled.
                        if (recovery.value == "not_in_recent_page") OutlinedButton(enabled = !busy.value && rights.value.contains("bank.write"), onClick = {
                                    statementsContentRun(scope, busy, error, api, session, contextRecovery, pending) {
                                        // The block requires pending to be non-null when clicked,
                                        // because the !! throws otherwise. The returned object
                                        // supplies the new statement id.
                                        val written = api.intakeWrite(session, true, pending.value!!, true)
                                        content.value = null
                                        filename.value = ""
                                        api.saveIntakeDraft(session, "statement", null)
                                        statementsContentListing(
                                            api,
                                            session,
                                            rows
                                        )
                                        // The detail is opened only after the listing reload,
                                        // using the "statementId" field of the write result.
                                        statementsContentOpen(
                                            api,
                                            session,
                                            detail,
                                            written.long("statementId")
                                        )
                                    }
                                 }) { Text("Odpri ustvarjen uvoz") }
                        // Because recovery is compared against different strings, this button and
                        // the "not_in_recent_page" one never show together.
                        if (recovery.value == "conflict") OutlinedButton(enabled = !busy.value, onClick = {
                                    statementsContentRun(scope, busy, error, api, session, contextRecovery, pending) {
                                        // Unlike the first button, this discards through
                                        // discardIntakeAfterReview with true rather than
                                        // statementsRecoverDiscard.
                                        api.discardIntakeAfterReview(session, true)
                                        content.value = null
                                        filename.value = ""
                                        api.saveIntakeDraft(session, "statement", null)
                                        statementsContentListing(
                                            api,
                                            session,
                                            rows
                                        )
                                    }
                                 }) { Text("Osveži in ponovno preveri") }
    }
}
