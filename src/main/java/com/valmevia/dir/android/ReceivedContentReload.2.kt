/*
 * Reloads the received-document listing from the current search, filter, date range, sort and page
 * size by delegating to receivedContentListing, which updates the applied query, page and cursor
 * holders.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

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
