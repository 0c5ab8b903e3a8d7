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

/*
 * Reloads the received-document listing from the current search, filter, date range, sort and page
 * size by delegating to receivedContentListing, which updates the applied query, page and cursor
 * holders.
 */
/**
 * Passes no cursorOverride, so the listing uses its own default cursor handling.
 */
private suspend fun receivedContentReload(
    api: DirApi,
    session: Session,
    search: MutableState<String>,
    filter: MutableState<String>,
    dateFrom: MutableState<String>,
    dateTo: MutableState<String>,
    sort: MutableState<String>,
    pageSize: MutableState<String>,
    appliedQuery: MutableState<JSONObject?>,
    page: MutableState<JSONObject?>,
    cursor: MutableState<String?>,
) = receivedContentListing(
    api = api,
    session = session,
    search = search,
    filter = filter,
    dateFrom = dateFrom,
    dateTo = dateTo,
    sort = sort,
    pageSize = pageSize,
    appliedQuery = appliedQuery,
    page = page,
    cursor = cursor,
)
