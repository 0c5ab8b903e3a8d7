package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Loads the document behind the given row by its public id. */
private suspend fun reloadReceivedContent(
    row: JSONObject,
    api: DirApi,
    session: Session,
    doc: MutableState<JSONObject?>,
    baseline: MutableState<Long>,
    categories: MutableState<List<String>>,
    note: MutableState<String>,
    expenseGroup: MutableState<String>,
    recovery: MutableState<String?>,
    conflict: MutableState<Boolean>,
    error: MutableState<String?>,
    history: MutableState<List<JSONObject>>,
    supplier: MutableState<String>,
) = receivedContentLoad(
    api, session, doc, baseline, categories, note, expenseGroup, recovery, conflict, error,
    history, supplier, row.getString("public_id"),
)
