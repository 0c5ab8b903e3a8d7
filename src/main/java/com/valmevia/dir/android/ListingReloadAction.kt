/*
 * Wraps a listing reload as a suspend function object, so callers can hold it and invoke it like a
 * suspend lambda. Each call passes the search, filter, date range, sort and page-size holders to
 * listing, along with the appliedQuery, page and cursor holders.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ListingReloadAction(
    private val api: DirApi,
    private val session: Session,
    private val search: MutableState<String>,
    private val filter: MutableState<String>,
    private val dateFrom: MutableState<String>,
    private val dateTo: MutableState<String>,
    private val sort: MutableState<String>,
    private val pageSize: MutableState<String>,
    private val appliedQuery: MutableState<JSONObject>,
    private val page: MutableState<JSONObject?>,
    private val cursor: MutableState<String?>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        receivedContentListing(api, session, search, filter, dateFrom, dateTo, sort, pageSize, appliedQuery, page, cursor)
    }
}
