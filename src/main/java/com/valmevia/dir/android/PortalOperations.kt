/*
 * Builds a draft from PortalWriteJournal for the current organisation, email, market, endpoint and
 * action, and keeps it current while it is composed.
 */
package com.valmevia.dir.android

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

/**
 * A transport can be injected here. It defaults to null.
 */
val LocalPortalTransport = staticCompositionLocalOf<((String, JSONObject) -> JSONObject)?> { null }

@Composable
fun portalDraft(state: DirState, endpoint: String, action: String): JSONObject? {
    val context = LocalContext.current
    val journal = remember(context) { PortalWriteJournal(context) }
    // A change to any key rebuilds the state from the journal.
    val draft = remember(
        state.session?.org?.id,
        state.session?.email,
        state.market,
        endpoint,
        action
    ) { mutableStateOf(journal.draft(state.session, state.market.countryCode, endpoint, action)) }

    DisposableEffect(
        state.session?.org?.id,
        state.session?.email,
        state.market,
        endpoint,
        action
    ) {
        // Every preference change reloads the draft, whichever key changed. The same keys
        // re-register the listener, and onDispose removes it.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            draft.value = journal.draft(state.session, state.market.countryCode, endpoint, action)
        }
        journal.listen(listener)
        JournalListenerDisposer(journal, listener)
    }

    return draft.value
}
