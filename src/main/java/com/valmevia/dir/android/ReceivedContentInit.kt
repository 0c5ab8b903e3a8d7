/*
 * Loads the received-content listing, then chooses one document to open and loads it with any
 * matching local draft. The listing always runs first with the filter, sort and paging state. The
 * target id comes from the first available of four sources: a pending intake, the caller's id, the
 * classification draft, then the pending state.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun receivedContentInit(
    api: DirApi,
    session: Session,
    initialDocumentId: String?,
    search: MutableState<String>,
    filter: MutableState<String>,
    dateFrom: MutableState<String>,
    dateTo: MutableState<String>,
    sort: MutableState<String>,
    pageSize: MutableState<String>,
    appliedQuery: MutableState<JSONObject>,
    page: MutableState<JSONObject?>,
    cursor: MutableState<String?>,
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
    receivedContentListing(
        api,
        session,
        search,
        filter,
        dateFrom,
        dateTo,
        sort,
        pageSize,
        appliedQuery,
        page,
        cursor
    )
    val draft = api.intakeDraft(session, "classification")
    val intake = api.pendingIntake(session, "received-workflow")
    // The order decides which wins. For example, with no intake and no initialDocumentId but a
    // draft with an id, the draft's document opens.
    val target = intake?.let { o -> o.text("id") } ?: initialDocumentId ?: draft?.let { o -> o.text("id") }
        ?: pending.value?.let { o -> o.text("id") }
    // A null or blank target leaves the listing loaded but opens no document.
    if (target.isNullOrBlank()) return
    // The draft is passed only when it belongs to the target, so a draft for another document is
    // never applied.
    val localDraft = if (draft != null && draft.text("id") == target) draft else null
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
        target,
        localDraft
    )
}
