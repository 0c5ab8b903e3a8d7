/*
 * Renders one full-width outlined button per statement entry in a lazy list, labelled from that
 * entry. Its click handler shares the busy, detail, error, context-recovery and pending step-up
 * states with the caller, and every button is disabled while busy is true.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class StatementButtonsItem(
    private val items: List<JSONObject>,
    private val coroutineScope: CoroutineScope,
    private val api: DirApi,
    private val session: Session,
    private val busy: MutableState<Boolean>,
    private val detail: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
    private val contextRecovery: MutableState<Boolean>,
    private val pending: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The handler is rebuilt only when the scope, API, session or entry changes, so
        // recompositions reuse the same instance.
        val action = remember(coroutineScope, api, session, item) {
            StatementsRowOpenAction(item, api, session, detail, coroutineScope, busy, error, contextRecovery, pending)
        }
        OutlinedButton(action, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, content = { StatementsRowTitle(item)(this) })
    }
}
