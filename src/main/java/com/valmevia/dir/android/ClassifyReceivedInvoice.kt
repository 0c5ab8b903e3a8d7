/*
 * Saves a classification as a chain of suspend steps: build the proposal, write it, rebind screen
 * state from the returned invoice, drop the draft, then reload history. A step runs only if the
 * one before it returned without throwing.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Writes the chosen classification, rebinds the returned invoice, clears the saved draft
// and reloads the classification history.
class ClassifyReceivedInvoice(
    private val document: JSONObject,
    private val api: DirApi,
    private val session: Session,
    private val categories: MutableState<List<String>>,
    private val note: MutableState<String>,
    private val expenseGroup: MutableState<String>,
    private val doc: MutableState<JSONObject?>,
    private val baseline: MutableState<Long>,
    private val recovery: MutableState<String>,
    private val conflict: MutableState<Boolean>,
    private val history: MutableState<List<JSONObject>>
) {
    suspend operator fun invoke() {
        // The proposal is built from the current categories, note and expense group state values.
        val proposal = IntakeContract.classify(document, categories.value, note.value, expenseGroup.value)
        val data = api.intakeWrite(session, false, proposal)
        // State is rebound from the invoice the server returns, not from the local edits.
        bindReceivedContent(doc, baseline, categories, note, expenseGroup, recovery, conflict, data.getJSONObject("invoice"))
        // The draft is cleared only after the write and rebind succeed, so a failed write keeps
        // it.
        api.saveIntakeDraft(session, "classification", null)
        // This is the same public_id-keyed request that ReceivedContentLoadHistory makes.
        history.value = api.intakeRead(session, false, "receivedClassificationHistory", JSONObject().put("id", document.text("public_id"))).getJSONArray("items").objects()
    }
}
