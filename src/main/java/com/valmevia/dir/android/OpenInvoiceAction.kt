/*
 * Wraps one row and the shared screen state in a no-argument callback, so it can be passed
 * directly wherever a () -> Unit handler is expected.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Opens the given row unless a scan is still running.
internal class OpenInvoiceAction(
    private val row: JSONObject,
    private val busy: MutableState<Boolean>,
    private val store: InvoiceScanStore,
    private val selected: MutableState<String>,
    private val dataText: MutableState<String>,
    private val errorState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Busy is read at click time, not at construction, so a click made during a scan is
        // dropped rather than queued.
        if (!busy.value) open(store, selected, dataText, errorState, row)
    }
}
