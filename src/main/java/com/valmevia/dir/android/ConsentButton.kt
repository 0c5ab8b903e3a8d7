/*
 * Renders an agreement button that records consent for the current mode in the store and then
 * calls read with the previously requested action held in consentFor, along with the shared screen
 * state. consentFor is copied and cleared before the store is touched, so the request is used once
 * even when saving fails.
 */
package com.valmevia.dir.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ConsentButton(
    private val store: InvoiceScanStore,
    private val mode: String,
    private val scope: CoroutineScope,
    private val state: DirState,
    private val api: DirApi,
    private val session: Session?,
    private val central: MutableState<Boolean>,
    private val templateId: MutableState<String>,
    private val selected: MutableState<String>,
    private val dataText: MutableState<String>,
    private val consentFor: MutableState<String>,
    private val rows: MutableState<List<JSONObject>>,
    private val relayRecovery: MutableState<String>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            val pending = consentFor.value
            consentFor.value = ""
            try {
                store.setConsent(mode, true)
                read(store, api, session, state, central, rows, templateId, relayRecovery, selected, dataText, error, scope, busy, pending)
            } catch (_: Exception) {
                // Any exception from setConsent or from read's synchronous work ends here as a
                // user-facing error, and the cleared pending request is not restored.
                error.value = "Soglasja ni mogoče shraniti."
            }
        }) { Text("Strinjam se") }
    }
}
