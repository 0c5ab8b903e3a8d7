/*
 * Saves the open document, clears doc, then reruns receivedContentListing. The listing gets the
 * search, filter, date range, sort and page-size states plus the applied query, page and cursor
 * holders.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Persists the open document, closes it and reloads the listing.
class ReceivedContentPersistAndList(
    private val doc: MutableState<JSONObject?>,
    private val api: DirApi,
    private val session: Session,
    private val baseline: MutableState<Long>,
    private val categories: MutableState<List<String>>,
    private val note: MutableState<String>,
    private val expenseGroup: MutableState<String>,
    private val error: MutableState<String>,
    private val search: MutableState<String>,
    private val filter: MutableState<String>,
    private val dateFrom: MutableState<String>,
    private val dateTo: MutableState<String>,
    private val sort: MutableState<String>,
    private val pageSize: MutableState<String>,
    private val appliedQuery: MutableState<JSONObject>,
    private val page: MutableState<JSONObject?>,
    private val cursor: MutableState<String?>
) {
    /**
     * persistReceivedContent is given doc, so doc is nulled only after it returns. If it throws,
     * doc stays set and the listing is not reloaded.
     */
    suspend operator fun invoke() { persistReceivedContent(doc, api, session, baseline, categories, note, expenseGroup, error); doc.value = null; receivedContentListing(api, session, search, filter, dateFrom, dateTo, sort, pageSize, appliedQuery, page, cursor) }
}
