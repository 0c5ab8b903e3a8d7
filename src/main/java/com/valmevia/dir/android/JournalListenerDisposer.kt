/*
 * Serves as a DisposableEffect result that, on disposal, hands its stored preference-change
 * listener to the journal's unlisten.
 */
package com.valmevia.dir.android

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class JournalListenerDisposer(
    private val journal: PortalWriteJournal,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        journal.unlisten(listener)
    }
}
