/*
 * Captures the store and UI states so callers pass edit just an id.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

class InvoiceScanEditRef5(private val store: InvoiceScanStore, private val selected: MutableState<String>,private val dataText: MutableState<String>, private val error: MutableState<String> ) : Function1<String, Unit> {
    /**
     * Forwards the id with the fixed captured arguments.
     */
    override fun invoke(id: String) = edit(store, selected, dataText, error, id)
    }
