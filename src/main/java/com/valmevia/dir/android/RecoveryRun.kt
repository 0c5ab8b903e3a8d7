/*
 * Asks the server to recover a pending statement intake. Only when it reports the state committed
 * does the code clear the local upload draft, reload the statement list and open the committed
 * statement. Any other state sets only a message in error and leaves the draft untouched.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun runRecovery(
    api: DirApi,
    session: Session,
    recovery: MutableState<String?>,
    content: MutableState<String?>,
    filename: MutableState<String>,
    rows: MutableState<List<JSONObject>>,
    detail: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    val result = api.recoverIntake(session, true)
    recovery.value = result.text("state")
    // An early return here means a not_in_recent_page or conflict result keeps content, filename
    // and the saved draft, so the user can inspect or retry.
    if (recovery.value != "committed") {
        error.value = when (recovery.value) {
            "not_in_recent_page" -> "Hash ni med zadnjimi 100 izpiski; to ne dokazuje odsotnosti. Izrecna ponovitev istih bajtov je zaščitena s strežniškim hashom."
            "conflict" -> "Ista datoteka ima drugo oznako obdobja; preglejte shranjeni izpisek."
            else -> "Uvoz je potrjen."
        }
        return
    }
    // Filename is reset to an empty string rather than null, while content becomes null.
    content.value = null
    filename.value = ""
    api.saveIntakeDraft(session, "statement", null)
    statementsContentListing(api, session, rows)
    // The list is reloaded before the statement named by statementId is opened into detail.
    statementsContentOpen(api, session, detail, result.long("statementId"))
    error.value = when (recovery.value) {
        "not_in_recent_page" -> "Hash ni med zadnjimi 100 izpiski; to ne dokazuje odsotnosti. Izrecna ponovitev istih bajtov je zaščitena s strežniškim hashom."
        "conflict" -> "Ista datoteka ima drugo oznako obdobja; preglejte shranjeni izpisek."
        else -> "Uvoz je potrjen."
    }
}
