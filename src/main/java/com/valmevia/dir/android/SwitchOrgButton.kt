/*
 * Renders one button that switches the session's organization inside run, which shares busy,
 * error, contextRecovery and pending with the other controls.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

class SwitchOrgButton(
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val session: Session,
    private val rights: MutableState<Set<String>>,
    private val rows: MutableState<List<JSONObject>>,
    private val contextRecovery: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val pending: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Inside this plain lambda, this is the SwitchOrgButton, so this.scope is the
        // CoroutineScope property and not the LazyItemScope parameter.
        OutlinedButton(
            onClick = {
                statementsContentRun(this.scope, busy, error, api, session, contextRecovery, pending) {
                    val switched = api.switchOrg(session.org.id, session)
                    api.bindCompany(switched.org.id)
                    rights.value = switched.capabilities
                    statementsContentListing(api, session, rows)
                    // Because this is the last step, an exception in switchOrg, bindCompany or
                    // listing skips it, and contextRecovery stays true.
                    contextRecovery.value = false
                }
            },
            enabled = !busy.value
        ) { Text("Preklopi organizacijo") }
    }
}
