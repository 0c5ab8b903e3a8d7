/*
 * Provides the lazy-list item that holds the button for reloading the statements listing. A click
 * passes the listing call to statementsContentRun together with the busy, error, recovery and
 * pending states. The reload therefore goes through the same runner that opening a row uses, and
 * the listing helper gets rowsState to fill.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class StatementsRefreshButton(
    private val coroutineScope: CoroutineScope,
    private val api: DirApi,
    private val session: Session,
    private val rowsState: MutableState<List<JSONObject>>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val recoveryState: MutableState<Boolean>,
    private val pendingState: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
            OutlinedButton(
                onClick = remember(coroutineScope, api, session) {
                    {
                        statementsContentRun(
                            coroutineScope,
                            busyState,
                            errorState,
                            api,
                            session,
                            recoveryState,
                            pendingState,
                        ) { statementsContentListing(api, session, rowsState) }
                    }
                },
                enabled = !statementsBusy(busyState),
                content = statementsRefreshLabel,
            )
    }
}
