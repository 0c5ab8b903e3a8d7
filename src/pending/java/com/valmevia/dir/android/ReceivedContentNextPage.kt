/*
 * Fetches the next page of the received-document listing by calling receivedContentListing with
 * the same filter and paging holders as a reload. The only difference is the given cursor.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * next is forwarded as cursorOverride, so the fetch starts from that cursor instead of whatever
 * the cursor holder currently holds.
 */
private suspend fun receivedContentNextPage(
    next: String,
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
    cursorOverride = next,
)
