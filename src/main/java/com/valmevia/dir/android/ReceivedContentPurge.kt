/*
 * Drops the pending intake and the classification draft, then reloads the open document without a
 * local draft.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun receivedContentPurge(
    api: DirApi,
    session: Session,
    pending: MutableState<JSONObject?>,
    doc: MutableState<JSONObject?>,
    baseline: MutableState<Long>,
    categories: MutableState<List<String>>,
    note: MutableState<String>,
    expenseGroup: MutableState<String>,
    recovery: MutableState<String>,
    conflict: MutableState<Boolean>,
    error: MutableState<String>,
    history: MutableState<List<JSONObject>>,
    supplier: MutableState<String>
) {
    // The intake is discarded only when one is pending.
    if (pending.value != null) api.discardIntakeAfterReview(session, false)
    api.saveIntakeDraft(session, "classification", null)
    // With no open document or no public_id, the cleanup still happens but no reload follows. The
    // reload uses public_id, not id.
    val reference = doc.value?.let { o -> o.text("public_id") } ?: return
    receivedContentLoad(
        api,
        session,
        doc,
        baseline,
        categories,
        note,
        expenseGroup,
        recovery,
        conflict,
        error,
        history,
        supplier,
        reference
    )
}
