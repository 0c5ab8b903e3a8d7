/*
 * Fills the statement form and list: when api.intakeDraft returns a statement draft, its content,
 * filename and period go into the form fields, and statementsListing then fills rows in every
 * case.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadStatements(
    api: DirApi,
    session: Session,
    content: MutableState<String?>,
    filename: MutableState<String>,
    period: MutableState<String>,
    rows: MutableState<List<JSONObject>>,
) {
    api.intakeDraft(session, "statement")?.let { draft ->
        content.value = draft.getString("content")
        filename.value = draft.getString("filename")
        period.value = draft.getString("statementPeriod")
    }
    statementsContentListing(api, session, rows)
}
