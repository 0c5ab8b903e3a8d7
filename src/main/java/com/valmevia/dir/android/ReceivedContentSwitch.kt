/*
 * Switches the session into its organization and then refreshes received content in that context.
 * Depending on whether a target id is found, it reloads one document or relists the filtered page,
 * writing results into the caller's state holders.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun receivedContentSwitch(api: DirApi, session: Session, rights: MutableState<Set<String>>,
    doc: MutableState<JSONObject?>, pending: MutableState<JSONObject?>, baseline: MutableState<Long>, categories: MutableState<List<String>>,
    note: MutableState<String>, expenseGroup: MutableState<String>, recovery: MutableState<String>, conflict: MutableState<Boolean>,
    error: MutableState<String>, history: MutableState<List<JSONObject>>, supplier: MutableState<String>,
    search: MutableState<String>, filter: MutableState<String>, dateFrom: MutableState<String>, dateTo: MutableState<String>,
    sort: MutableState<String>, pageSize: MutableState<String>, appliedQuery: MutableState<JSONObject>,
    page: MutableState<JSONObject?>, cursor: MutableState<String?>, contextRecovery: MutableState<Boolean>
) {
    // The company is bound to the org id that switchOrg returns, and the rights come from that
    // same context, so later loads see the new capabilities.
    val context = api.switchOrg(session.org.id, session); api.bindCompany(context.org.id)
    setReceivedContentRights(rights, context.capabilities)
    // An active classification draft outranks any open document or pending entry when choosing
    // what to reload.
    val activeDraft = api.intakeDraft(session, "classification")
    // An open document decides by its public id alone; otherwise the pending entry is used
    val targetId = activeDraft?.text("id")
        ?: doc.value.let { if (it != null) it.text("public_id") else pending.value?.text("id") }
    // A null or blank id falls back to listing, using the current search, filter, date, sort and
    // page-size values.
    if (targetId.isNullOrBlank()) receivedContentListing(api, session, search, filter, dateFrom, dateTo, sort, pageSize, appliedQuery, page, cursor)
    else receivedContentLoad(api, session, doc, baseline, categories, note, expenseGroup, recovery, conflict, error, history, supplier, targetId, activeDraft)
    // This line is reached only if the switch and refresh did not throw, so a failure leaves the
    // context-recovery flag as it was.
    setReceivedContentContextRecovery(contextRecovery, false)
}
